/*
 * Tests CentroidsRule against small sample graphs held in the in-process Neo4j inherited from
 * GraphTestRuleRepository. Each test writes one sample graph into the active transaction, takes a
 * shared baseline of parameters, overrides one or two fields, evaluates the rule and checks which
 * node comes first in the results and its count. The database is emptied before each test and the
 * transaction closed after it, so no test sees another's data.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.Direction;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.CentroidsRule.CentroidResult;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.CentroidsRule.CentroidsRule;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.CentroidsRule.CentroidsRuleParameters;

import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.neo4j.driver.types.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentroidsRuleTest extends GraphTestRuleRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(CentroidsRuleTest.class);
    /**
     * One rule instance for all tests, built on the static session and operation repositories of
     * the base class.
     */
    private static final CentroidsRule rule = new CentroidsRule(sessionRepository, graphOperationRepository);

    /**
     * Baseline: DIRECT and FILTER edges in both directions at revision 1.0, counting children
     * tables, an item count of 11 and no ignored paths; each test changes only the fields it
     * checks and then calls build.
     */
    private CentroidsRuleParameters.CentroidsRuleParametersBuilder defaultParametersBuilder() {
        return CentroidsRuleParameters.builder()
                .edgeLabels(List.of(DatabaseStructure.EdgeLabel.DIRECT, DatabaseStructure.EdgeLabel.FILTER))
                .edgeDirection(Direction.BOTH)
                .revisionInterval(new RevisionInterval(REVISION_1_000000))
                .countMode(CentroidsRuleParameters.CountMode.CHILDREN_TABLE)
                .numOfItemsToCollect(11)
                .ignoredPaths(List.of());
    }

    @Test
    public void testCentroidsBasicGraphTableMode() {
        createBasicGraph();

        // Only outgoing edges are followed here, so table1 is expected to be the single centroid.
        CentroidsRuleParameters parameters = defaultParametersBuilder().edgeDirection(Direction.OUTGOING).build();
        List<CentroidResult> results = rule.evaluate(parameters).getResults();

        // Check that there is only one centroid
        MatcherAssert.assertThat("The list of results should have 1 centroid", results, Matchers.hasSize(1));

        // Check if table1 is the only centroid
        Node table1 = graphOperationRepository.getSingleNodeByProperty("name", "table1");

        Assertions.assertEquals(table1, results.get(0).getNode(), "Should return 'table1'");
        Assertions.assertEquals(1L, results.get(0).getCount(), "'table1' should have outgoing direct and filter relationships to 1 other table");
    }

    @Test
    public void testCentroidsBasicGraphColumnMode() {
        createBasicGraph();

        // Same graph and direction as the table-mode test, but counting children columns raises
        // table1's count from 1 to 2.
        CentroidsRuleParameters parameters = defaultParametersBuilder()
                .edgeDirection(Direction.OUTGOING)
                .countMode(CentroidsRuleParameters.CountMode.CHILDREN_COLUMN)
                .build();
        List<CentroidResult> results = rule.evaluate(parameters).getResults();

        // Check that there is only one centroid
        MatcherAssert.assertThat("The list of results should have 1 centroid", results, Matchers.hasSize(1));

        // Check if table1 is the only centroid
        Node table1 = graphOperationRepository.getSingleNodeByProperty("name", "table1");
        Assertions.assertEquals(table1, results.get(0).getNode(), "Should return 'table1'");
        Assertions.assertEquals(2L, results.get(0).getCount(), "'table1' should have 2 outgoing direct and filter relationships to other tables");
    }


    @Test
    public void testCentroidsBasicGraphIgnoreAll() {
        createBasicGraph();
        CentroidsRuleParameters parameters = defaultParametersBuilder()
                .ignoredPaths(List.of("/Teradata/"))
                .build();
        List<CentroidResult> results = rule.evaluate(parameters).getResults();
        MatcherAssert.assertThat("The list of results should be empty", results, Matchers.empty());
    }

    @Test
    public void testCentroidsMoreResourcesGraph() {
        createMultiResourceGraph();
        // Only DIRECT edges count here, still followed in both directions as in the baseline.
        CentroidsRuleParameters parameters = defaultParametersBuilder().edgeLabels(List.of(DatabaseStructure.EdgeLabel.DIRECT)).build();
        List<CentroidResult> results = rule.evaluate(parameters).getResults();

        MatcherAssert.assertThat("The list of results should not be empty", results, Matchers.not(Matchers.empty()));
        //check that the node with most children is the first one
        Node expectedCentroid = graphOperationRepository.getSingleNodeByProperty("name", "res1db1t2");
        Assertions.assertEquals(expectedCentroid, results.get(0).getNode(), "The node with the most relationships should be 'res1db1t2'");
        Assertions.assertEquals(3L, results.get(0).getCount(), "'res1db1t2' should have 3 direct and filter relationships to other tables");
    }

}
