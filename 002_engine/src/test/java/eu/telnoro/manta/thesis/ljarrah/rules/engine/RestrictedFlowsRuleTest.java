package eu.telnoro.manta.thesis.ljarrah.rules.engine;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.RestrictedFlowsRule.RestrictedFlowResult;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.RestrictedFlowsRule.RestrictedFlowsRule;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.RestrictedFlowsRule.RestrictedFlowsRuleParameters;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.RestrictedFlowsRule.RestrictedInput;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.neo4j.driver.types.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.emptyString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Testing of {@link RestrictedFlowsRule} class.
 */
public class RestrictedFlowsRuleTest extends GraphTestRuleRepository {

    /**
     * LOGGER usable for debugging.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RestrictedFlowsRuleTest.class);

    /**
     * Rule for testing.
     */
    private static final RestrictedFlowsRule rule =
            new RestrictedFlowsRule(sessionRepository, graphOperationRepository);

    /**
     * Builds rule parameters filled with the relevant edge labels below. User only then needs to add restricted
     * inputs. Meant to not repeat the code.
     * @return The parameters builder with most of the stuff pre-initialized
     */
    private RestrictedFlowsRuleParameters.RestrictedFlowsRuleParametersBuilder defaultParametersBuilder() {
        // Returned unbuilt so each test can add restricted inputs and override any default. The
        // FILTER and table-mode tests call a setter again, and the later value replaces the one
        // set here. Defaults are DIRECT edges only, revision 1.0, column reporting and a flow
        // depth of at most 15.
        return RestrictedFlowsRuleParameters.builder()
                .edgeLabels(List.of(DatabaseStructure.EdgeLabel.DIRECT))
                .revisionInterval(new RevisionInterval(REVISION_1_000000))
                .reportMode(RestrictedFlowsRuleParameters.ReportMode.REPORT_COLUMN)
                .maxFlowDepth(15);
    }

    /**
     * Tests rule with simple input (one restricted input, report_column mode)
     */
    @Test
    public void testRestrictedFlowsBasicGraph() {

        // basic graph with columns in two tables
        createBasicGraph();

        // create minimal fitting input
        RestrictedInput restrictedInput = RestrictedInput.builder()
                .startPaths(List.of("Teradata/db/table1/"))
                .rejectedPaths(List.of("Teradata/db/table2"))
                .build();

        // The start path ends with a slash here but not in the FILTER test, and both are expected
        // to select the columns of table1.
        RestrictedFlowsRuleParameters parameters = defaultParametersBuilder()
                .restrictedInputs(List.of(restrictedInput))
                .build();

        // run rule
        List<RestrictedFlowResult> results = rule.evaluate(parameters).getResults();

        // verify findings
        assertThat("The list of results should have 1 record", results, hasSize(1));

        // get nodes
        Node t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        Node t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "t1c2");
        Node t2c1 = graphOperationRepository.getSingleNodeByProperty("name", "t2c1");

        // verify start nodes
        assertThat("The result should have 2 start nodes", results.get(0).getStartNodes(), hasSize(2));
        // In column mode the start nodes are the columns of table1, not the table node, so both
        // columns must appear.
        assertThat("Start nodes should contain 't1c1'", results.get(0).getStartNodes(), hasItem(t1c1));
        assertThat("Start nodes should contain 't1c2'", results.get(0).getStartNodes(), hasItem(t1c2));

        // verify rejected nodes
        assertEquals(t1c2, results.get(0).getRejectedFlow().getStartNode(), "Last permitted node should be 't1c2'");
        // The rejected flow is the single edge that crosses from permitted into rejected nodes.
        // Its start is the last permitted node and its end is the first rejected one. t1c1 is a
        // start node but is not on this edge.
        assertEquals(t2c1, results.get(0).getRejectedFlow().getEndNode(),
                "The first rejected node in 'table2' should be 't2c1'");
    }

    /**
     * Tests rule with simple input (one restricted input, report_column mode)
     * but multiple edge labels for flows.
     */
    @Test
    public void testRestrictedFlowsBasicGraphTwoRejectedFlows() {

        // basic graph with columns in two tables
        createBasicGraph();

        // same input, but FILTER edges are considered as well
        RestrictedInput restrictedInput1 = RestrictedInput.builder()
                .startPaths(List.of("Teradata/db/table1"))
                .rejectedPaths(List.of("Teradata/db/table2"))
                .build();

        // Calling edgeLabels again replaces the DIRECT-only default. The same input now yields 2
        // results instead of 1, so each rejected flow over an allowed edge label is reported
        // separately rather than merged per input.
        RestrictedFlowsRuleParameters parameters = defaultParametersBuilder()
                .restrictedInputs(List.of(restrictedInput1))
                .edgeLabels(List.of(DatabaseStructure.EdgeLabel.DIRECT, DatabaseStructure.EdgeLabel.FILTER))
                .build();

        // run rule
        List<RestrictedFlowResult> results = rule.evaluate(parameters).getResults();

        // there will be two results this time
        assertThat("The list of results should have 2 records", results, hasSize(2));
    }

    /**
     * Tests rule with simple input (one restricted input, report_table mode)
     */
    @Test
    public void testRestrictedFlowsBasicGraphTableMode() {

        // basic graph with columns in two tables
        createBasicGraph();

        // create minimal fitting input
        RestrictedInput restrictedInput = RestrictedInput.builder()
                .startPaths(List.of("Teradata/db/table1/"))
                .rejectedPaths(List.of("Teradata/db/table2"))
                .build();

        // for table mode we need other parameters
        RestrictedFlowsRuleParameters parameters = defaultParametersBuilder()
                .restrictedInputs(List.of(restrictedInput))
                .reportMode(RestrictedFlowsRuleParameters.ReportMode.REPORT_TABLE)
                .build();

        // run rule
        List<RestrictedFlowResult> results = rule.evaluate(parameters).getResults();

        // verify findings
        assertThat("The list of results should have 1 record", results, hasSize(1));

        // get nodes
        Node table1 = graphOperationRepository.getSingleNodeByProperty("name", "table1");
        Node table2 = graphOperationRepository.getSingleNodeByProperty("name", "table2");

        // verify start nodes
        assertThat("The result should have 1 start node", results.get(0).getStartNodes(), hasSize(1));
        // Table mode collapses the start columns into their table, so exactly one start node
        // remains: table1 itself.
        assertEquals(table1, results.get(0).getStartNodes().get(0), "The flow should start at 'table1'");

        // verify rejected nodes
        assertEquals(table1, results.get(0).getRejectedFlow().getStartNode(),
                "Last permitted node should be 'table1'");
        // In this mode both ends of the rejected flow are table nodes, table1 to table2, rather
        // than columns.
        assertEquals(table2, results.get(0).getRejectedFlow().getEndNode(),
                "The first rejected node should be 'table2'");
    }

    /**
     * Tests rule with more restricted inputs (on target and source, some paths both restricted and not restricted).
     */
    @Test
    public void testRestrictedFlowsBasicGraphMoreRestrictedInputs() {

        // basic graph with columns in two tables
        createBasicGraph();

        // several restricted inputs
        RestrictedInput restrictedInput1 = RestrictedInput.builder()
                .startPaths(List.of("Teradata/db/table1/t1c1"))
                .rejectedPaths(List.of("Teradata/db/table1/t1c2"))
                .build();

        // Start and rejected paths here point at single columns of the same table, so the crossing
        // happens inside one table.
        RestrictedInput restrictedInput2 = RestrictedInput.builder()
                .startPaths(List.of("Teradata/db/table2/t2c1"))
                .rejectedPaths(List.of("Teradata/db/table2/t2c2"))
                .build();

        // The two inputs are evaluated independently and each produces its own result, so 2 inputs
        // give 2 results.
        RestrictedFlowsRuleParameters parameters = defaultParametersBuilder()
                .restrictedInputs(List.of(restrictedInput1, restrictedInput2))
                .build();

        // run rule
        List<RestrictedFlowResult> results = rule.evaluate(parameters).getResults();

        // verify findings
        assertThat("The list of results should have 2 records", results, hasSize(2));
    }

    /**
     * Tests rule for multi-resource graphs with one restricted input.
     */
    @Test
    public void testRestrictedFlowsMultiResourceGraph() {

        // graph of several resources with databases, tables and columns, DIRECT flows across resources
        createMultiResourceGraph();

        // flows from the start table into resource res3 are rejected
        RestrictedInput restrictedInput = RestrictedInput.builder()
                .startPaths(List.of("res1/res1db1/res1db1t1"))
                .rejectedPaths(List.of("res3"))
                .build();

        // A rejected path made of just the resource name rejects every node below res3.
        RestrictedFlowsRuleParameters parameters = defaultParametersBuilder()
                .restrictedInputs(List.of(restrictedInput))
                .build();

        // run rule
        List<RestrictedFlowResult> results = rule.evaluate(parameters).getResults();

        // verify findings
        // one result for all restricted flows from one start
        assertThat("The list of results should have 1 record", results, hasSize(1));

        // get important nodes
        Node res1db1t2c2 = graphOperationRepository.getSingleNodeByProperty("name", "res1db1t2c2");
        Node res3db1t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "res3db1t1c1");

        // verify rejected nodes
        assertEquals(res1db1t2c2, results.get(0).getRejectedFlow().getStartNode(),
                "Last permitted node should be 'res1db1t2c2'");
        // The last permitted node lies in table res1db1t2, not in the start table. Permitted
        // intermediate nodes are therefore traversed before the crossing is found.
        assertEquals(res3db1t1c1, results.get(0).getRejectedFlow().getEndNode(),
                "The first rejected node in '/res3/*' should be 'res3db1t1c1'");
    }

    /**
     * Tests rules for multi-resources graph with one restricted input (more equal for multiple sources).
     */
    @Test
    public void testRestrictedFlowsMultiResourceGraph2() {

        // graph of several resources with databases, tables and columns, DIRECT flows across resources
        createMultiResourceGraph();

        // only flows staying inside res4/res4d1/res4d1d1 are permitted
        RestrictedInput restrictedInput = RestrictedInput.builder()
                .startPaths(List.of("res4/res4d1/res4d1d1/res4d1d1t1"))
                .permittedPaths(List.of("res4/res4d1/res4d1d1"))
                .build();

        // Only permittedPaths is set, so any node outside res4/res4d1/res4d1d1 counts as rejected.
        RestrictedFlowsRuleParameters parameters = defaultParametersBuilder()
                .restrictedInputs(List.of(restrictedInput))
                .build();


        // run rule
        List<RestrictedFlowResult> results = rule.evaluate(parameters).getResults();

        // verify findings
        assertThat("The list of results should have 1 record", results, hasSize(1));

        // get nodes
        Node res4d1d1t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "res4d1d1t1c2");
        // res4d1d2c1 shares the prefix res4/res4d1 but not res4/res4d1/res4d1d1, so it is rejected
        // although it sits close in the hierarchy.
        Node res4d1d2c1 = graphOperationRepository.getSingleNodeByProperty("name", "res4d1d2c1");

        // verify first node in path where is generated DIRECT flow
        assertEquals(res4d1d1t1c2, results.get(0).getStartNodes().get(0),
                "The flow should start in 'res4d1d1t1c2'");

        // verify rejected nodes
        assertEquals(res4d1d1t1c2, results.get(0).getRejectedFlow().getStartNode(),
                "Last permitted node in '/res4/res4d1/res4d1d1/*' should be 'res4d1d1t1c2'");
        // Both the first start node and the last permitted node are res4d1d1t1c2, the column the
        // flow leaves from.
        assertEquals(res4d1d2c1, results.get(0).getRejectedFlow().getEndNode(),
                "The first rejected node outside of '/res4/res4d1/res4d1d1/*' should be 'res4d1d2c1'");
    }

    /**
     * Tests restricted input with rejected path that is also source of the input (conflict in parameters)
     */
    @Test
    public void testRestrictedFlowsBasicGraphInputConflict() {

        // basic graph with columns in two tables
        createBasicGraph();

        // conflict in inputs
        RestrictedInput restrictedInput = RestrictedInput.builder()
                .startPaths(List.of("Teradata/db/table1"))
                .rejectedPaths(List.of("Teradata/db"))
                .build();

        // The rejected path Teradata/db contains the start path. The rule reports this conflict as
        // one result with no rejected flow and a non-empty description instead of failing.
        RestrictedFlowsRuleParameters parameters = defaultParametersBuilder()
                .restrictedInputs(List.of(restrictedInput))
                .build();

        // run rule
        List<RestrictedFlowResult> results = rule.evaluate(parameters).getResults();

        // verify findings
        assertThat("The list of results should have 1 record", results, hasSize(1));

        // get nodes
        Node t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        Node t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "t1c2");

        // verify start nodes
        assertThat("Start nodes should contain 't1c1'", results.get(0).getStartNodes(), hasItem(t1c1));
        // Start nodes are still resolved for a conflicting input.
        assertThat("Start nodes should contain 't1c2'", results.get(0).getStartNodes(), hasItem(t1c2));

        // verify rejected path is null
        assertNull(results.get(0).getRejectedFlow(), "There should be no rejected relationship");

        // description should have text
        assertThat("Description should not be empty", results.get(0).getDescription(), is(not(emptyString())));
    }

    /**
     * Tests filter allowed nodes function.
     */
    @Test
    public void testFilterAllowedNodes() {

        // basic graph in order to test with some real nodes
        createBasicGraph();

        // get some nodes, doesn't matter which
        Node t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        Node t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "t1c2");
        Node t2c1 = graphOperationRepository.getSingleNodeByProperty("name", "t2c1");
        Node t2c2 = graphOperationRepository.getSingleNodeByProperty("name", "t2c2");

        // try normal filtering - one node out of two is rejected
        List<Node> permitted1 = List.of(t1c1, t1c2);
        // t1c1 is listed as both permitted and rejected and is excluded, so rejection wins.
        List<Node> rejected1 = List.of(t1c1);

        Set<Node> filtered1 = rule.filterAllowedNodes(permitted1, rejected1);

        assertEquals(Set.of(t1c2), filtered1, "Filtered node should be 't1c2'");


        // redo again but with rejected nodes empty
        List<Node> permitted2 = List.of(t1c1, t1c2);
        // With nothing rejected, the permitted list comes back unchanged, as a set.
        List<Node> rejected2 = List.of();

        Set<Node> filtered2 = rule.filterAllowedNodes(permitted2, rejected2);

        assertEquals(Set.of(t1c1, t1c2), filtered2, "Filtered nodes should be 't1c1' and 't1c2'");


        // again, but with permitted empty, meaning all rest nodes are allowed
        List<Node> permitted3 = List.of();
        // An empty permitted list means every node in the graph is permitted, minus the rejected
        // ones.
        List<Node> rejected3 = List.of(t1c1);

        Set<Node> filtered3 = rule.filterAllowedNodes(permitted3, rejected3);

        // hasItems is used instead of equality because the result also holds the graph's
        // non-column nodes, such as table1 and table2.
        assertThat("Filtered nodes should be all except 't1c1'", filtered3, hasItems(t1c2, t2c1, t2c2));
        assertThat("Filtered node should not be 't1c1'", filtered3, not(hasItem(t1c1)));


        // again but with both empty, meaning all nodes are allowed again
        List<Node> permitted4 = List.of();
        // With both lists empty, every node in the graph is returned.
        List<Node> rejected4 = List.of();

        Set<Node> filtered4 = rule.filterAllowedNodes(permitted4, rejected4);

        assertThat("All nodes should be present in filtered", filtered4,
                hasItems(t1c1, t1c2, t2c1, t2c2));
    }
}
