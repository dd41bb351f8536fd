/*
 * Tests the isolated-objects rule against small Neo4j graphs built by fixture methods inherited
 * from GraphTestRuleRepository. Each test first builds a graph, then evaluates one shared rule
 * instance with parameters from a common default builder, and finally looks nodes up by their name
 * property to compare them with the returned results. The graph must exist before evaluate is
 * called, since the rule reads the graph through the same inherited repositories. Parameter
 * variants cover isolation mode, node types, revision interval and ignored paths.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.NodeType;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IsolatedObjectsRule.IsolatedObjectResult;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IsolatedObjectsRule.IsolatedObjectsRule;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IsolatedObjectsRule.IsolatedObjectsRuleParameters;

import java.util.List;
import java.util.stream.Collectors;

import org.hamcrest.Matcher;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.neo4j.driver.types.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A test class for the rule 'IsolatedObjectsRule'
 */
public class IsolatedObjectsRuleTest extends GraphTestRuleRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(IsolatedObjectsRuleTest.class);

    /**
     * Built once when the class loads and shared by every test. The repositories it receives are
     * inherited from GraphTestRuleRepository, and since a static initializer uses them they must
     * be static fields there.
     */
    private static final IsolatedObjectsRule rule = new IsolatedObjectsRule(sessionRepository,
            graphOperationRepository);

    /**
     * @return A default rule parameters builder
     */
    private IsolatedObjectsRuleParameters.IsolatedObjectsRuleParametersBuilder defaultParametersBuilder() {
        // Defaults are NO_INGOING mode, DIRECT and FILTER edges, an interval opened with the
        // single revision REVISION_1_000000, TABLE nodes only and no ignored paths. The builder is
        // returned unbuilt so each test can override one field before build; the tests rely on a
        // later setter call replacing the default value.
        return IsolatedObjectsRuleParameters.builder()
                .isolatedMode(IsolatedObjectsRuleParameters.IsolatedMode.NO_INGOING)
                .edgeLabels(List.of(DatabaseStructure.EdgeLabel.DIRECT, DatabaseStructure.EdgeLabel.FILTER))
                .revisionInterval(new RevisionInterval(REVISION_1_000000))
                .nodeTypes(List.of(NodeType.TABLE))
                .ignoredPaths(List.of());
    }

    /**
     * Test the correct behaviour of the rule in a simple graph, a basic test
     */
    @Test
    public void testIsolatedObjectsBasicGraph() {
        // Each test builds its own fixture graph before evaluating, so the rule sees only the
        // nodes that fixture creates.
        createBasicGraph();

        IsolatedObjectsRuleParameters parameters = defaultParametersBuilder().build();

        List<IsolatedObjectResult> results = rule.evaluate(parameters).getResults();

        // The size is checked first so that the get(0) calls below cannot fail on an empty list
        // and the single expected node is the only match.
        MatcherAssert.assertThat("The list of results should have 1 record", results, Matchers.hasSize(1));

        // The lookup by name assumes node names are unique in the test graph.
        Node table1 = graphOperationRepository.getSingleNodeByProperty("name", "table1");

        // Node equality is used here, so the result must hold the same graph node as the one
        // fetched by name, not merely a node with the same name.
        Assertions.assertEquals(table1, results.get(0).getNode(), "The record should be 'table1'");
        Assertions.assertEquals(NodeType.TABLE, results.get(0).getType(), "The type should be 'Table'");
    }

    /**
     * Test the correct behaviour of the rule in a simple graph, no-outgoing mode is used
     */
    @Test
    public void testIsolatedObjectsBasicGraphOutgoingMode() {
        createBasicGraph();

        // Only the mode differs from the first test, and on the same graph the single result moves
        // from table1 to table2.
        IsolatedObjectsRuleParameters parameters = defaultParametersBuilder()
                .isolatedMode(IsolatedObjectsRuleParameters.IsolatedMode.NO_OUTGOING)
                .build();

        List<IsolatedObjectResult> results = rule.evaluate(parameters).getResults();

        MatcherAssert.assertThat("The list of results should have 1 record", results, Matchers.hasSize(1));

        Node table2 = graphOperationRepository.getSingleNodeByProperty("name", "table2");

        Assertions.assertEquals(table2, results.get(0).getNode(), "The result should be 'table2'");
    }

    /**
     * Test the correct behaviour of the rule in a simple graph, columns are searched instead of the default tables
     */
    @Test
    public void testIsolatedObjectsBasicGraphLeafType() {
        createBasicGraph();

        // Switching the searched type to COLUMN on the same graph yields t1c1 as the only isolated
        // column.
        IsolatedObjectsRuleParameters parameters = defaultParametersBuilder().nodeTypes(List.of(NodeType.COLUMN)).build();

        List<IsolatedObjectResult> results = rule.evaluate(parameters).getResults();

        MatcherAssert.assertThat("The list of results should have 1 record", results, Matchers.hasSize(1));

        Node t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");

        Assertions.assertEquals(t1c1, results.get(0).getNode(), "The record should be 't1c1'");
    }

    /**
     * Test the correct behaviour of the rule for an empty 'nodeTypes' rule parameter
     */
    @Test
    public void testIsolatedObjectsEmptyTypes() {
        createBasicGraph();

        // An empty type list is expected to select nothing rather than every type.
        IsolatedObjectsRuleParameters parameters = defaultParametersBuilder().nodeTypes(List.of()).build();
        // The parameters are logged because this case relies on an empty list being passed through
        // unchanged.
        LOGGER.debug("Rule parameters: {}", parameters.toString());

        List<IsolatedObjectResult> results = rule.evaluate(parameters).getResults();

        MatcherAssert.assertThat("The list of results should be empty", results, Matchers.empty());
    }

    /**
     * Test the correct behaviour of the rule in a extended graph, in this graph the revision is included
     */
    @Test
    public void testIsolatedObjectsExtendedGraphRevisions() {
        createExtendedGraph();

        IsolatedObjectsRuleParameters parameters =
                defaultParametersBuilder().isolatedMode(IsolatedObjectsRuleParameters.IsolatedMode.NO_OUTGOING).build();

        // With the default single-revision interval, the extended graph still gives table2 as the
        // only node without outgoing edges.
        List<IsolatedObjectResult> resultsRevision1 = rule.evaluate(parameters).getResults();

        MatcherAssert.assertThat("The list of resultsRevision1 should have 1 record", resultsRevision1, Matchers.hasSize(1));

        Node table2 = graphOperationRepository.getSingleNodeByProperty("name", "table2");

        Assertions.assertEquals(table2, resultsRevision1.get(0).getNode(), "The result should be 'table2'");

        // Widening the interval to REVISION_1_000000 through REVISION_2_999999 changes the single
        // result from table2 to table3. This means the later revision data gives table2 outgoing
        // edges and leaves table3 without any.
        IsolatedObjectsRuleParameters parametersExtended = defaultParametersBuilder()
                .isolatedMode(IsolatedObjectsRuleParameters.IsolatedMode.NO_OUTGOING)
                .revisionInterval(new RevisionInterval(REVISION_1_000000, REVISION_2_999999))
                .build();

        LOGGER.debug("Rule parameters: {}", parametersExtended.toString());

        List<IsolatedObjectResult> resultsRevision2 = rule.evaluate(parametersExtended).getResults();

        MatcherAssert.assertThat("The list of resultsRevision2 should have 1 record", resultsRevision2, Matchers.hasSize(1));

        Node table3 = graphOperationRepository.getSingleNodeByProperty("name", "table3");

        Assertions.assertEquals(table3, resultsRevision2.get(0).getNode(), "The result should be 'table3'");
    }

    /**
     * Test the correct behaviour of the rule in a multi-resource graph, basic case
     */
    @Test
    public void testIsolatedObjectsMultiResourceGraph() {
        createMultiResourceGraph();

        IsolatedObjectsRuleParameters parameters = defaultParametersBuilder().build();

        List<IsolatedObjectResult> results = rule.evaluate(parameters).getResults();

        MatcherAssert.assertThat("The list of results should have 2 records", results, Matchers.hasSize(2));

        // Results are reduced to their nodes and checked with hasItem, so the test does not depend
        // on the order in which the rule returns them.
        List<Node> resultNodes = results.stream().map(IsolatedObjectResult::getNode).collect(Collectors.toList());

        Node res1db1t1 = graphOperationRepository.getSingleNodeByProperty("name", "res1db1t1");
        Node res4d1d1t1 = graphOperationRepository.getSingleNodeByProperty("name", "res4d1d1t1");

        MatcherAssert.assertThat("Result nodes should contain 'res1db1t1'", resultNodes, Matchers.hasItem(res1db1t1));
        MatcherAssert.assertThat("Result nodes should contain 'res4d1d1t1'", resultNodes, Matchers.hasItem(res4d1d1t1));
    }

    /**
     * Test the correct behaviour of the rule in a multi-resource graph, more than one node type is searched and the type test
     */
    @Test
    public void testIsolatedObjectsMultiResourceGraphMoreTypes() {
        createMultiResourceGraph();

        // Several types are searched in one evaluation, and each result must report the type under
        // which it matched.
        IsolatedObjectsRuleParameters parameters =
                defaultParametersBuilder().nodeTypes(List.of(NodeType.DATABASE, NodeType.DIRECTORY)).build();

        List<IsolatedObjectResult> results = rule.evaluate(parameters).getResults();

        // The three expected results span both types: one DATABASE node and two DIRECTORY nodes,
        // one nested under the other by name.
        MatcherAssert.assertThat("The list of results should have 3 records", results, Matchers.hasSize(3));

        Node res1db1 = graphOperationRepository.getSingleNodeByProperty("name", "res1db1");
        Node res4d1 = graphOperationRepository.getSingleNodeByProperty("name", "res4d1");
        Node res4d1d1 = graphOperationRepository.getSingleNodeByProperty("name", "res4d1d1");

        // hasProperty reads the JavaBean getters getNode and getType, so both conditions must hold
        // on the same result object for allOf to match.
        Matcher<IsolatedObjectResult> res1db1Matcher = Matchers.allOf(
                Matchers.hasProperty("node", Matchers.equalTo(res1db1)),
                Matchers.hasProperty("type", Matchers.equalTo(NodeType.DATABASE)));

        Matcher<IsolatedObjectResult> res4d1Matcher = Matchers.allOf(
                Matchers.hasProperty("node", Matchers.equalTo(res4d1)),
                Matchers.hasProperty("type", Matchers.equalTo(NodeType.DIRECTORY)));

        Matcher<IsolatedObjectResult> res4d1d1Matcher = Matchers.allOf(
                Matchers.hasProperty("node", Matchers.equalTo(res4d1d1)),
                Matchers.hasProperty("type", Matchers.equalTo(NodeType.DIRECTORY)));

        MatcherAssert.assertThat("Result nodes should contain 'res1db1' having 'Database' type", results, Matchers.hasItem(res1db1Matcher));
        MatcherAssert.assertThat("Result nodes should contain 'res4d1' having 'Directory' type", results, Matchers.hasItem(res4d1Matcher));
        MatcherAssert.assertThat("Result nodes should contain 'res4d1d1' having 'Directory' type", results, Matchers.hasItem(res4d1d1Matcher));
    }

    /**
     * Test the correct behaviour of the rule in a multi-resource graph, the ignored paths parameter feature is tested
     */
    @Test
    public void testIsolatedObjectsMultiResourceGraphIgnoredPaths() {
        createMultiResourceGraph();

        // Ignoring the path prefix "/res1" removes res1db1t1 from the two default multi-resource
        // results, which leaves only res4d1d1t1.
        IsolatedObjectsRuleParameters parameters = defaultParametersBuilder()
                .ignoredPaths(List.of("/res1")).build();

        List<IsolatedObjectResult> results = rule.evaluate(parameters).getResults();

        MatcherAssert.assertThat("The list of results should have 1 record", results, Matchers.hasSize(1));

        Node res4d1d1t1 = graphOperationRepository.getSingleNodeByProperty("name", "res4d1d1t1");

        Assertions.assertEquals(res4d1d1t1, results.get(0).getNode(), "The result should be 'res4d1d1t1'");
    }

    /**
     * Test the correct behaviour of the rule in a multi-resource graph, the no-ingoing/outgoing mode is tested
     */
    @Test
    public void testIsolatedObjectsMultiResourceCompleteMode() {
        createMultiResourceGraph();

        // COMPLETE mode is combined with COLUMN nodes. The two columns it returns differ from the
        // table results of the default mode on this same graph.
        IsolatedObjectsRuleParameters parameters = defaultParametersBuilder()
                .isolatedMode(IsolatedObjectsRuleParameters.IsolatedMode.COMPLETE).nodeTypes(List.of(NodeType.COLUMN)).build();

        List<IsolatedObjectResult> results = rule.evaluate(parameters).getResults();

        MatcherAssert.assertThat("The list of results should have 2 records", results, Matchers.hasSize(2));

        // As above, only membership of the two expected columns is checked, not their order.
        List<Node> resultNodes = results.stream().map(IsolatedObjectResult::getNode).collect(Collectors.toList());

        Node res3db1t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "res3db1t1c2");
        Node res4d1d1t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "res4d1d1t1c1");

        MatcherAssert.assertThat("Result nodes should contain 'res3db1t1c2'", resultNodes, Matchers.hasItem(res3db1t1c2));
        MatcherAssert.assertThat("Result nodes should contain 'res4d1d1t1c1'", resultNodes, Matchers.hasItem(res4d1d1t1c1));
    }
}
