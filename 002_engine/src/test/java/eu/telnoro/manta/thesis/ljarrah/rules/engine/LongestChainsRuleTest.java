/*
 * Checks the longest-chains rule against small test graphs built by helpers in the base class.
 * Each test creates a graph and builds parameters from one shared default builder with a few
 * overrides. It then evaluates the rule once and compares the returned chains with nodes looked up
 * by name. The assertions expect results ordered by descending length, with length counted in
 * edges, so a chain of four nodes has length 3. Where two chains share a length, the test collects
 * them into a set and checks membership rather than position. Tests differ in graph shape,
 * revision interval, edge labels, resource mode, cycle mode, minimal length and ignored paths.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure.EdgeLabel;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.LongestChainsRule.LongestChainsResult;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.LongestChainsRule.LongestChainsRule;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.LongestChainsRule.LongestChainsRuleParameters;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.LongestChainsRule.LongestChainsRuleParameters.LongestChainsRuleParametersBuilder;

import java.util.List;
import java.util.Set;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.neo4j.driver.types.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each test builds its own graph with a create...Graph helper from the base class. It then looks
 * nodes up by their "name" property, so each name must be unique within a graph.
 */
public class LongestChainsRuleTest extends GraphTestRuleRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(LongestChainsRuleTest.class);

    /**
     * One rule instance is shared by all tests. It is built from the inherited static session and
     * graph repositories, so each evaluation reads whatever graph the current test has just
     * created.
     */
    private static final LongestChainsRule rule = new LongestChainsRule(sessionRepository, graphOperationRepository);

    /**
     * Returns a fresh builder so each test can override single settings, and a later setter
     * replaces the default, as minimalLength(3) does after minimalLength(2). The defaults follow
     * DIRECT and FILTER edges at revision 1 only, allow chains across several resources, walk
     * through cycles and keep chains of at least length 2. They also collect up to 10 results, a
     * cap no test here reaches, since the largest expected count is 4.
     */
    private LongestChainsRuleParametersBuilder defaultParametersBuilder() {
        return LongestChainsRuleParameters.builder()
                .edgeLabels(List.of(EdgeLabel.DIRECT, EdgeLabel.FILTER))
                .revisionInterval(new RevisionInterval(REVISION_1_000000))
                .resourceMode(LongestChainsRuleParameters.ResourceMode.MULTI_RESOURCE)
                .cycleDetection(LongestChainsRuleParameters.CycleMode.CYCLE_TRAVERSE)
                .minimalLength(2)
                .numOfItemsToCollect(10)
                .ignoredPaths(List.of());
    }

    @Test
    public void testLongestChainsBasicGraph() {
        createBasicGraph();

        LongestChainsRuleParameters parameters = defaultParametersBuilder().build();

        List<LongestChainsResult> results = rule.evaluate(parameters).getResults();

        // The default minimal length of 2 admits both the length-3 chain and the length-2 chain
        // t1c1, t2c1, t2c2. Raising the minimum to 3, as the next test does, drops the shorter
        // chain.
        assertThat("The list of results should have 2 records", results, hasSize(2));

        Node t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        Node t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "t1c2");
        Node t2c1 = graphOperationRepository.getSingleNodeByProperty("name", "t2c1");
        Node t2c2 = graphOperationRepository.getSingleNodeByProperty("name", "t2c2");

        LongestChainsResult firstLongestChain = results.get(0);
        // Four traversed nodes give length 3, because the length counts the edges between
        // consecutive nodes.
        assertEquals(3l, firstLongestChain.getLength(), "The first longest chain should have length=3");
        // Traversed nodes are compared as an ordered list, so they must appear in chain direction,
        // starting from the first node.
        assertEquals(List.of(t1c1, t1c2, t2c1, t2c2), firstLongestChain.getTraversedNodes(),
                "Traversed nodes order should be t1c1, t1c2, t2c1, t2c2");

        LongestChainsResult secondLongestChain = results.get(1);
        // This chain starts at t1c1 but skips t1c2, so it has length 2 and sorts after the
        // length-3 chain.
        assertEquals(List.of(t1c1, t2c1, t2c2), secondLongestChain.getTraversedNodes(),
                "Traversed nodes order should be t1c1, t2c1, t2c2");
    }

    @Test
    public void testLongestChainsBasicGraphMinimalLength3() {
        createBasicGraph();

        // Only the minimal length changes here. With a minimum of 3, the chain t1c1, t2c1, t2c2 of
        // length 2 falls below the limit and one result is left.
        LongestChainsRuleParameters parameters = defaultParametersBuilder().minimalLength(3).build();

        List<LongestChainsResult> results = rule.evaluate(parameters).getResults();

        assertThat("The list of results should have 1 record", results, hasSize(1));

        Node t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        Node t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "t1c2");
        Node t2c1 = graphOperationRepository.getSingleNodeByProperty("name", "t2c1");
        Node t2c2 = graphOperationRepository.getSingleNodeByProperty("name", "t2c2");

        LongestChainsResult firstLongestChain = results.get(0);
        assertEquals(List.of(t1c1, t1c2, t2c1, t2c2), firstLongestChain.getTraversedNodes(),
                "Traversed nodes order should be t1c1, t1c2, t2c1, t2c2");
    }

    @Test
    public void testLongestChainsBasicGraphIgnorePath() {
        createBasicGraph();

        // Ignoring the path of t1c2 removes the chain that passes through it, so the length-3
        // chain disappears and only t1c1, t2c1, t2c2 remains. The node t1c2 still exists in the
        // graph and is looked up below.
        LongestChainsRuleParameters parameters = defaultParametersBuilder()
                .ignoredPaths(List.of("/Teradata/db/table1/t1c2"))
                .build();

        List<LongestChainsResult> results = rule.evaluate(parameters).getResults();

        assertThat("The list of results should have 1 record", results, hasSize(1));

        Node t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        Node t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "t1c2");
        Node t2c1 = graphOperationRepository.getSingleNodeByProperty("name", "t2c1");
        Node t2c2 = graphOperationRepository.getSingleNodeByProperty("name", "t2c2");

        LongestChainsResult longestChain = results.get(0);
        assertEquals(List.of(t1c1, t2c1, t2c2), longestChain.getTraversedNodes(),
                "Traversed nodes order should be t1c1, t2c1, t2c2");
    }

    @Test
    public void testLongestChainsExtendedGraphRevisions1() {
        createExtendedGraph();

        // With the default interval covering revision 1 only, the assertions expect exactly the
        // same two chains as the basic graph. The t3 nodes appear only once the interval reaches
        // revision 2, as the next test shows.
        LongestChainsRuleParameters parameters = defaultParametersBuilder().build();

        List<LongestChainsResult> results = rule.evaluate(parameters).getResults();

        assertThat("The list of results should have 2 records", results, hasSize(2));

        Node t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        Node t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "t1c2");
        Node t2c1 = graphOperationRepository.getSingleNodeByProperty("name", "t2c1");
        Node t2c2 = graphOperationRepository.getSingleNodeByProperty("name", "t2c2");

        LongestChainsResult firstLongestChain = results.get(0);
        assertEquals(List.of(t1c1, t1c2, t2c1, t2c2), firstLongestChain.getTraversedNodes(),
                "Traversed nodes order should be t1c1, t1c2, t2c1, t2c2");

        LongestChainsResult secondLongestChain = results.get(1);
        assertEquals(List.of(t1c1, t2c1, t2c2), secondLongestChain.getTraversedNodes(),
                "Traversed nodes order should be t1c1, t2c1, t2c2");
    }

    @Test
    public void testLongestChainsExtendedGraphRevisions2() {
        createExtendedGraph();

        // Widening the interval up to revision 2 brings in t3c1 and t3c2. The test then expects
        // four chains: one of length 4, two of length 3 and one of length 2.
        LongestChainsRuleParameters parameters = defaultParametersBuilder()
                .revisionInterval(new RevisionInterval(REVISION_1_000000,
                        REVISION_2_999999))
                .build();

        List<LongestChainsResult> results = rule.evaluate(parameters).getResults();

        assertThat("The list of results should have 4 records", results, hasSize(4));

        Node t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        Node t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "t1c2");
        Node t2c1 = graphOperationRepository.getSingleNodeByProperty("name", "t2c1");
        Node t2c2 = graphOperationRepository.getSingleNodeByProperty("name", "t2c2");
        Node t3c1 = graphOperationRepository.getSingleNodeByProperty("name", "t3c1");
        Node t3c2 = graphOperationRepository.getSingleNodeByProperty("name", "t3c2");

        LongestChainsResult firstLongestChain = results.get(0);
        assertEquals(List.of(t1c1, t1c2, t2c1, t3c1, t3c2), firstLongestChain.getTraversedNodes(),
                "Traversed nodes order should be t1c1, t1c2, t2c1, t3c1, t3c2");

        // The second and third chains both have length 3, so their relative order is not fixed and
        // they are checked as members of a set.
        Set<List<Node>> secondAndThirdLongestChains = Set.of(results.get(1).getTraversedNodes(),
                results.get(2).getTraversedNodes());
        assertThat("Traversed nodes order should be t1c1, t1c2, t2c1, t2c2", secondAndThirdLongestChains,
                hasItem(List.of(t1c1, t1c2, t2c1, t2c2)));
        assertThat("Traversed nodes order should be t1c1, t2c1, t3c1, t3c2", secondAndThirdLongestChains,
                hasItem(List.of(t1c1, t2c1, t3c1, t3c2)));

        // The length-2 chain t1c1, t2c1, t2c2 is still expected last, as at revision 1 alone.
        LongestChainsResult fourthLongestChain = results.get(3);
        assertEquals(List.of(t1c1, t2c1, t2c2), fourthLongestChain.getTraversedNodes(),
                "Traversed nodes order should be t1c1, t2c1, t2c2");
    }

    @Test
    public void testLongestChainsExtendedGraphWithCycleTraverseMultiResource() {
        createExtendedGraph();

        // The nodes are fetched before the cycle edge is added, because createRelationship needs
        // t2c2 and t2c1 as its endpoints.
        Node t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        Node t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "t1c2");
        Node t2c1 = graphOperationRepository.getSingleNodeByProperty("name", "t2c1");
        Node t2c2 = graphOperationRepository.getSingleNodeByProperty("name", "t2c2");
        Node t3c1 = graphOperationRepository.getSingleNodeByProperty("name", "t3c1");

        // Add reversed edge to t2c1 to create cycle
        createRelationship(sessionRepository.getActiveTransaction(), t2c2, t2c1, EdgeLabel.DIRECT,
                new RevisionInterval(REVISION_1_000000, REVISION_1_000000));

        // Only DIRECT edges are followed here. The added edge from t2c2 to t2c1 exists at revision
        // 1, which lies inside the interval, so it closes the loop t2c1, t2c2, t2c1.
        LongestChainsRuleParameters parameters = defaultParametersBuilder()
                .revisionInterval(new RevisionInterval(REVISION_1_000000,
                        REVISION_2_999999))
                .edgeLabels(List.of(EdgeLabel.DIRECT))
                .build();

        List<LongestChainsResult> results = rule.evaluate(parameters).getResults();

        assertThat("The list of results should have 2 records", results, hasSize(2));

        LongestChainsResult firstLongestChain = results.get(0);
        // With CYCLE_TRAVERSE a node may appear twice: the chain goes from t2c1 to t2c2, back to
        // t2c1, and then leaves for t3c1. That gives six entries and a length of 5.
        assertEquals(List.of(t1c1, t1c2, t2c1, t2c2, t2c1, t3c1), firstLongestChain.getTraversedNodes(),
                "Traversed nodes order should be t1c1, t1c2, t2c1, t2c2, t2c1, t3c1");

        LongestChainsResult secondLongestChain = results.get(1);
        assertEquals(List.of(t1c1, t1c2, t2c1, t3c1), secondLongestChain.getTraversedNodes(),
                "Traversed nodes order should be t1c1, t1c2, t2c1, t3c1");
    }

    @Test
    public void testLongestChainsExtendedGraphWithCycleTraverseSingleResource() {
        createExtendedGraph();

        Node t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        Node t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "t1c2");
        Node t2c1 = graphOperationRepository.getSingleNodeByProperty("name", "t2c1");
        Node t2c2 = graphOperationRepository.getSingleNodeByProperty("name", "t2c2");
        Node t3c1 = graphOperationRepository.getSingleNodeByProperty("name", "t3c1");

        // Add reversed edge to t2c1 to create cycle
        createRelationship(sessionRepository.getActiveTransaction(), t2c2, t2c1, EdgeLabel.DIRECT,
                new RevisionInterval(REVISION_1_000000, REVISION_1_000000));

        LongestChainsRuleParameters parameters = defaultParametersBuilder()
                .revisionInterval(new RevisionInterval(REVISION_1_000000,
                        REVISION_2_999999))
                .edgeLabels(List.of(EdgeLabel.DIRECT))
                .resourceMode(LongestChainsRuleParameters.ResourceMode.SINGLE_RESOURCE)
                .build();

        List<LongestChainsResult> results = rule.evaluate(parameters).getResults();

        assertThat("The list of results should have 2 records", results, hasSize(2));

        LongestChainsResult firstLongestChain = results.get(0);
        assertEquals(List.of(t1c1, t1c2, t2c1, t2c2, t2c1, t3c1), firstLongestChain.getTraversedNodes(),
                "Traversed nodes order should be t1c1, t1c2, t2c1, t2c2, t2c1, t3c1");

        LongestChainsResult secondLongestChain = results.get(1);
        assertEquals(List.of(t1c1, t1c2, t2c1, t3c1), secondLongestChain.getTraversedNodes(),
                "Traversed nodes order should be t1c1, t1c2, t2c1, t3c1");
    }

    /**
     * With CYCLE_AVOID no node may repeat, so the detour t2c1, t2c2, t2c1 is not taken: the chain
     * into the cycle stops at t2c2, beside the chain t1c1, t1c2, t2c1, t3c1.
     */
    @Test
    public void testLongestChainsExtendedGraphWithCycleAvoidMultiResource() {
        createExtendedGraph();

        Node t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        Node t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "t1c2");
        Node t2c1 = graphOperationRepository.getSingleNodeByProperty("name", "t2c1");
        Node t2c2 = graphOperationRepository.getSingleNodeByProperty("name", "t2c2");
        Node t3c1 = graphOperationRepository.getSingleNodeByProperty("name", "t3c1");

        // Add reversed edge to t2c1 to create cycle
        createRelationship(sessionRepository.getActiveTransaction(), t2c2, t2c1, EdgeLabel.DIRECT,
                new RevisionInterval(REVISION_1_000000, REVISION_1_000000));

        // Setting CYCLE_AVOID is the only change from the multi-resource traverse test.
        LongestChainsRuleParameters parameters = defaultParametersBuilder()
                .revisionInterval(new RevisionInterval(REVISION_1_000000,
                        REVISION_2_999999))
                .edgeLabels(List.of(EdgeLabel.DIRECT))
                .cycleDetection(LongestChainsRuleParameters.CycleMode.CYCLE_AVOID)
                .build();

        List<LongestChainsResult> results = rule.evaluate(parameters).getResults();

        // Two results are expected again, but now both of length 3, where CYCLE_TRAVERSE gave
        // lengths 5 and 3.
        assertThat("The list of results should have 2 records", results, hasSize(2));

        // Both chains have length 3, and their order is not asserted.
        Set<List<Node>> chains = Set.of(results.get(0).getTraversedNodes(), results.get(1).getTraversedNodes());
        assertThat("Traversed nodes order should be t1c1, t1c2, t2c1, t3c1", chains, hasItem(List.of(t1c1, t1c2, t2c1, t3c1)));
        assertThat("Traversed nodes order should be t1c1, t1c2, t2c1, t2c2", chains, hasItem(List.of(t1c1, t1c2, t2c1, t2c2)));
    }

    /**
     * Single-resource mode changes nothing here. The expected chains are the same as in the
     * multi-resource CYCLE_AVOID test.
     */
    @Test
    public void testLongestChainsExtendedGraphWithCycleAvoidSingleResource() {
        createExtendedGraph();

        Node t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        Node t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "t1c2");
        Node t2c1 = graphOperationRepository.getSingleNodeByProperty("name", "t2c1");
        Node t2c2 = graphOperationRepository.getSingleNodeByProperty("name", "t2c2");
        Node t3c1 = graphOperationRepository.getSingleNodeByProperty("name", "t3c1");

        // Add reversed edge to t2c1 to create cycle
        createRelationship(sessionRepository.getActiveTransaction(), t2c2, t2c1, EdgeLabel.DIRECT,
                new RevisionInterval(REVISION_1_000000, REVISION_1_000000));

        LongestChainsRuleParameters parameters = defaultParametersBuilder()
                .revisionInterval(new RevisionInterval(REVISION_1_000000,
                        REVISION_2_999999))
                .edgeLabels(List.of(EdgeLabel.DIRECT))
                .cycleDetection(LongestChainsRuleParameters.CycleMode.CYCLE_AVOID)
                .resourceMode(LongestChainsRuleParameters.ResourceMode.SINGLE_RESOURCE)
                .build();

        List<LongestChainsResult> results = rule.evaluate(parameters).getResults();

        assertThat("The list of results should have 2 records", results, hasSize(2));

        // Both chains have length 3, and their order is not asserted.
        Set<List<Node>> chains = Set.of(results.get(0).getTraversedNodes(), results.get(1).getTraversedNodes());
        assertThat("Traversed nodes order should be t1c1, t1c2, t2c1, t3c1", chains, hasItem(List.of(t1c1, t1c2, t2c1, t3c1)));
        assertThat("Traversed nodes order should be t1c1, t1c2, t2c1, t2c2", chains, hasItem(List.of(t1c1, t1c2, t2c1, t2c2)));
    }

    @Test
    public void testLongestChainsMultiResourceGraphMultiResourceMode() {
        createMultiResourceGraph();

        // With default MULTI_RESOURCE parameters, the expected chains run from the res1db1 nodes
        // through res2pr1par1 and on to res3db1t1c1. The longest of them has six nodes and length
        // 5.
        LongestChainsRuleParameters parameters = defaultParametersBuilder().build();

        List<LongestChainsResult> results = rule.evaluate(parameters).getResults();

        // The four expected results have lengths 5, 4, 4 and 3, in that order.
        assertThat("The list of results should have 4 records", results, hasSize(4));

        Node res1db1t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "res1db1t1c1");
        Node res1db1t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "res1db1t1c2");
        Node res1db1t2c1 = graphOperationRepository.getSingleNodeByProperty("name", "res1db1t2c1");
        Node res1db1t2c2 = graphOperationRepository.getSingleNodeByProperty("name", "res1db1t2c2");
        Node res2pr1par1 = graphOperationRepository.getSingleNodeByProperty("name", "res2pr1par1");
        Node res3db1t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "res3db1t1c1");

        LongestChainsResult firstLongestChain = results.get(0);
        assertEquals(List.of(res1db1t1c1, res1db1t1c2, res1db1t2c1, res1db1t2c2, res2pr1par1, res3db1t1c1),
                firstLongestChain.getTraversedNodes(),
                "Traversed nodes order should be res1db1t1c1, res1db1t1c2, res1db1t2c1, res2pr1par1, res2pr1par1, res3db1t1c1");

        // The second and third chains tie at length 4, so they are checked as set members rather
        // than by position.
        Set<List<Node>> secondAndThirdLongestChains = Set.of(results.get(1).getTraversedNodes(),
                results.get(2).getTraversedNodes());
        assertThat("Traversed nodes order should be res1db1t1c1, res1db1t1c2, res1db1t2c1, res1db1t2c2, res3db1t1c1",
                secondAndThirdLongestChains, hasItem(List.of(res1db1t1c1, res1db1t1c2, res1db1t2c1, res1db1t2c2, res3db1t1c1)));
        assertThat("Traversed nodes order should be res1db1t1c1, res1db1t2c1, res1db1t2c2, res2pr1par1, res3db1t1c1",
                secondAndThirdLongestChains, hasItem(List.of(res1db1t1c1, res1db1t2c1, res1db1t2c2, res2pr1par1, res3db1t1c1)));

        LongestChainsResult fourthLongestChain = results.get(3);
        assertEquals(List.of(res1db1t1c1, res1db1t2c1, res1db1t2c2, res3db1t1c1), fourthLongestChain.getTraversedNodes(),
                "Traversed nodes order should be res1db1t1c1, res1db1t2c1, res1db1t2c2, res3db1t1c1");
    }

    @Test
    public void testLongestChainsMultiResourceGraphSingleResourceMode() {
        createMultiResourceGraph();

        // SINGLE_RESOURCE is the only change from the previous test.
        LongestChainsRuleParameters parameters = defaultParametersBuilder()
                .resourceMode(LongestChainsRuleParameters.ResourceMode.SINGLE_RESOURCE).build();

        List<LongestChainsResult> results = rule.evaluate(parameters).getResults();

        // Only two chains are expected, both ending at res2pr1par1. Neither contains res3db1t1c1,
        // which appears in every chain of the multi-resource test.
        assertThat("The list of results should have 2 records", results, hasSize(2));

        Node res1db1t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "res1db1t1c1");
        Node res1db1t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "res1db1t1c2");
        Node res1db1t2c1 = graphOperationRepository.getSingleNodeByProperty("name", "res1db1t2c1");
        Node res1db1t2c2 = graphOperationRepository.getSingleNodeByProperty("name", "res1db1t2c2");
        Node res2pr1par1 = graphOperationRepository.getSingleNodeByProperty("name", "res2pr1par1");

        LongestChainsResult firstLongestChain = results.get(0);
        assertEquals(List.of(res1db1t1c1, res1db1t1c2, res1db1t2c1, res1db1t2c2, res2pr1par1),
                firstLongestChain.getTraversedNodes(),
                "Traversed nodes order should be res1db1t1c1, res1db1t1c2, res1db1t2c1, res2pr1par1, res2pr1par1");

        LongestChainsResult secondLongestChain = results.get(1);
        assertEquals(List.of(res1db1t1c1, res1db1t2c1, res1db1t2c2, res2pr1par1),
                secondLongestChain.getTraversedNodes(),
                "Traversed nodes order should be res1db1t1c1, res1db1t2c1, res1db1t2c2, res2pr1par1");
    }
}
