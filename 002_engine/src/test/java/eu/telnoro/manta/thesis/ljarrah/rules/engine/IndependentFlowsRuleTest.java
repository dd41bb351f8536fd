/*
 * Runs IndependentFlowsRule end to end against a graph that each test builds with the inherited
 * createBasicEtlGraph or createExtendedEtlGraph helper, then checks the rule's results. Every test
 * starts from defaultParametersBuilder and changes one or more settings: dependency mode,
 * hierarchy level, revision interval, ignored paths or job node types. It passes the built
 * parameters to the one shared rule instance. Expected jobs are looked up by their name property
 * through graphOperationRepository, and where result order is not fixed, start and dependent jobs
 * are gathered from all results and matched in any order.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.NodeType;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IndependentFlowsRule.IndependentFlowsResult;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IndependentFlowsRule.IndependentFlowsRule;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IndependentFlowsRule.IndependentFlowsRuleParameters;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasSize;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.neo4j.driver.types.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a test class of a rule that finds independent jobs of a specific type in relation to the provided node paths.
 * Independent job is considered a job that is not dependent on any provided job in based on the provided dependency mode of the rule.
 * <p>
 * Following dependency modes are defined:
 * <p> PROCESS_DEPENDENCY - is considered as a dependency basing on data lineage of a job that computes value of some entity later used in a second job
 * <p> READ_DEPENDENCY - is considered as a dependency basing on two jobs reading the same entity (not necessarily reading the same value)
 * <p> WRITE_DEPENDENCY - is considered as a dependency basing on two jobs writing values to the same entity
 * <p> NO_DEPENDENCY - is considered as no relevant relation between two jobs
 */
public class IndependentFlowsRuleTest extends GraphTestRuleRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(IndependentFlowsRuleTest.class);
    /**
     * All tests share this one rule object, and each evaluate call gets freshly built parameters.
     * Because this static initializer uses sessionRepository and graphOperationRepository, both
     * must be static members inherited from GraphTestRuleRepository.
     */
    private static final IndependentFlowsRule rule = new IndependentFlowsRule(sessionRepository, graphOperationRepository);

    /**
     * Returns a new builder with the values most tests share: only DIRECT edges, the single
     * revision REVISION_1_000000, TALEND_JOB as the only job type, hierarchy level 1 and no
     * ignored paths. dependencyMode is never set here, so every test adds it before build(). Since
     * each call returns a new builder, one test's overrides cannot reach another.
     */
    private IndependentFlowsRuleParameters.IndependentFlowsRuleParametersBuilder defaultParametersBuilder() {
        return IndependentFlowsRuleParameters.IndependentFlowsRuleParametersBuilder.builder()
                .edgeLabels(List.of(DatabaseStructure.EdgeLabel.DIRECT))
                .revisionInterval(new RevisionInterval(REVISION_1_000000))
                .jobNodeTypes(List.of(NodeType.TALEND_JOB))
                .dependencyHierarchyLevel(1)
                .ignoredPaths(List.of());
    }

    @Test
    public void testIndependentFlowsProcessDependency() {
        createBasicEtlGraph();
        var parameters = defaultParametersBuilder().dependencyMode(IndependentFlowsRuleParameters.DependencyMode.PROCESS_DEPENDENCY).build();
        List<IndependentFlowsResult> results = rule.evaluate(parameters).getResults();
        // Each result pairs one start job with the list of jobs found dependent on it, plus the
        // mode that linked them. On the basic graph only the job2 to job3 process link is
        // expected.
        assertThat("The list of results should have 1 record", results, hasSize(1));

        Node job2 = graphOperationRepository.getSingleNodeByProperty("name", "job2");
        Node job3 = graphOperationRepository.getSingleNodeByProperty("name", "job3");

        Assertions.assertEquals(job2, results.get(0).getStartJobNode(), "Should return 'job2'");
        Assertions.assertEquals(List.of(job3), results.get(0).getDependentJobNodes(), "Should return 'job3'");
        Assertions.assertEquals(IndependentFlowsRuleParameters.DependencyMode.PROCESS_DEPENDENCY, results.get(0).getDependencyMode(),
                "Should have 'PROCESS_DEPENDENCY'");
    }

    @Test
    public void testIndependentFlowsReadDependency() {
        createBasicEtlGraph();
        var parameters = defaultParametersBuilder().dependencyMode(IndependentFlowsRuleParameters.DependencyMode.READ_DEPENDENCY).build();
        List<IndependentFlowsResult> results = rule.evaluate(parameters).getResults();
        // An empty list means the rule finds no pair of basic-graph jobs that read the same entity
        // at the default revision.
        assertThat("The list of results should be empty", results, empty());
    }

    @Test
    public void testIndependentFlowsWriteDependency() {
        createBasicEtlGraph();
        var parameters = defaultParametersBuilder().dependencyMode(IndependentFlowsRuleParameters.DependencyMode.WRITE_DEPENDENCY).build();
        List<IndependentFlowsResult> results = rule.evaluate(parameters).getResults();
        // Likewise, no two basic-graph jobs write to the same entity at the default revision, so
        // no result is expected.
        assertThat("The list of results should be empty", results, empty());
    }

    @Test
    public void testIndependentFlowsNoDependency() {
        createBasicEtlGraph();
        var parameters = defaultParametersBuilder().dependencyMode(IndependentFlowsRuleParameters.DependencyMode.NO_DEPENDENCY).build();
        List<IndependentFlowsResult> results = rule.evaluate(parameters).getResults();
        // With NO_DEPENDENCY a result lists a job that has no dependents, so its dependent list
        // must be empty. At level 1, job1 is expected to be the only such job.
        assertThat("The list of results should have 1 record", results, hasSize(1));

        Node job1 = graphOperationRepository.getSingleNodeByProperty("name", "job1");

        Assertions.assertEquals(job1, results.get(0).getStartJobNode(), "Should return 'job1'");
        assertThat("The list of dependent jobs should be empty", results.get(0).getDependentJobNodes(), empty());
        Assertions.assertEquals(IndependentFlowsRuleParameters.DependencyMode.NO_DEPENDENCY, results.get(0).getDependencyMode(),
                "Should have 'NO_DEPENDENCY'");
    }

    @Test
    public void testIndependentFlowsAnyDependency() {
        createBasicEtlGraph();
        var parameters = defaultParametersBuilder().dependencyMode(IndependentFlowsRuleParameters.DependencyMode.ANY_DEPENDENCY).build();
        List<IndependentFlowsResult> results = rule.evaluate(parameters).getResults();
        // ANY_DEPENDENCY is expected to give the same single job2 to job3 result as the process
        // test, which fits read and write finding nothing on this graph.
        assertThat("The list of results should have 1 record", results, hasSize(1));

        Node job2 = graphOperationRepository.getSingleNodeByProperty("name", "job2");
        Node job3 = graphOperationRepository.getSingleNodeByProperty("name", "job3");

        Assertions.assertEquals(job2, results.get(0).getStartJobNode(), "Should return 'job2'");
        Assertions.assertEquals(List.of(job3), results.get(0).getDependentJobNodes(), "Should return 'job3'");
        // The result carries the concrete mode that matched, PROCESS_DEPENDENCY, not the
        // ANY_DEPENDENCY that was requested.
        Assertions.assertEquals(IndependentFlowsRuleParameters.DependencyMode.PROCESS_DEPENDENCY, results.get(0).getDependencyMode(),
                "Should have 'PROCESS_DEPENDENCY'");
    }

    @Test
    public void testIndependentFlowsNoDependencyJobWithTwoResourceEdges() {
        createBasicEtlGraph();
        // job1 is fetched first because the extra HAS_RESOURCE edge is drawn from it to the node
        // named tal. That edge's interval starts and ends at REVISION_1_000000, the revision the
        // default parameters query.
        Node job1 = graphOperationRepository.getSingleNodeByProperty("name", "job1");
        // A second valid hasResource edge of job1 must not report it twice
        createRelationship(sessionRepository.getActiveTransaction(), job1, graphOperationRepository.getSingleNodeByProperty("name", "tal"),
                DatabaseStructure.EdgeLabel.HAS_RESOURCE, new RevisionInterval(REVISION_1_000000, REVISION_1_000000));
        var parameters = defaultParametersBuilder().dependencyMode(IndependentFlowsRuleParameters.DependencyMode.NO_DEPENDENCY).build();
        List<IndependentFlowsResult> results = rule.evaluate(parameters).getResults();
        // Still exactly one result: the two resource edges of job1 must be merged, not turned into
        // one row per edge.
        assertThat("The list of results should have 1 record", results, hasSize(1));
        Assertions.assertEquals(job1, results.get(0).getStartJobNode(), "Should return 'job1'");
    }

    @Test
    public void testIndependentFlowsNoDependencyZeroHierarchyLevel() {
        createBasicEtlGraph();
        // At hierarchy level 0 all three basic-graph jobs are expected as independent, each with
        // no dependents. So the job2 to job3 process link found at level 1 is not counted at level
        // 0.
        var parameters = defaultParametersBuilder().dependencyMode(IndependentFlowsRuleParameters.DependencyMode.NO_DEPENDENCY)
                .dependencyHierarchyLevel(0)
                .build();
        List<IndependentFlowsResult> results = rule.evaluate(parameters).getResults();
        assertThat("The list of results should have 3 records", results, hasSize(3));

        Node job1 = graphOperationRepository.getSingleNodeByProperty("name", "job1");
        Node job2 = graphOperationRepository.getSingleNodeByProperty("name", "job2");
        Node job3 = graphOperationRepository.getSingleNodeByProperty("name", "job3");

        // Start and dependent jobs are flattened across all results because their order is not
        // asserted. containsInAnyOrder also fails on extra or missing entries, so the counts are
        // checked too.
        var startJobs = results.stream().map(IndependentFlowsResult::getStartJobNode).collect(Collectors.toList());
        var dependentJobs = results.stream()
                .map(IndependentFlowsResult::getDependentJobNodes)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        assertThat("The list of independent jobs should contain job1, job2, job3", startJobs, containsInAnyOrder(job1, job2, job3));
        assertThat("The list of all dependent jobs should be empty", dependentJobs, empty());
    }

    @Test
    public void testIndependentFlowsAnyDependencyZeroHierarchyLevel() {
        createBasicEtlGraph();
        var parameters = defaultParametersBuilder().dependencyMode(IndependentFlowsRuleParameters.DependencyMode.ANY_DEPENDENCY)
                .dependencyHierarchyLevel(0)
                .build();
        List<IndependentFlowsResult> results = rule.evaluate(parameters).getResults();
        // The counterpart of the previous test: at level 0 no dependency of any kind is found, so
        // ANY_DEPENDENCY yields nothing.
        assertThat("The list of results should be empty", results, empty());
    }

    @Test
    public void testIndependentFlowsExtendedWriteDependency() {
        createExtendedEtlGraph();
        var parameters = defaultParametersBuilder().dependencyMode(IndependentFlowsRuleParameters.DependencyMode.WRITE_DEPENDENCY).build();
        List<IndependentFlowsResult> results = rule.evaluate(parameters).getResults();
        // On the extended graph job1 and job2 write to a shared entity. The write link is reported
        // from both sides, so each job appears once as a start job and once as a dependent.
        assertThat("The list of results should have 2 records", results, hasSize(2));

        Node job1 = graphOperationRepository.getSingleNodeByProperty("name", "job1");
        Node job2 = graphOperationRepository.getSingleNodeByProperty("name", "job2");

        var startJobs = results.stream().map(IndependentFlowsResult::getStartJobNode).collect(Collectors.toList());
        var dependentJobs = results.stream()
                .map(IndependentFlowsResult::getDependentJobNodes)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        assertThat("The list of start jobs should contain job1 and job2", startJobs, containsInAnyOrder(job1, job2));
        assertThat("The list of dependent jobs should contain  job1 and job2", dependentJobs, containsInAnyOrder(job1, job2));
    }

    @Test
    public void testIndependentFlowsExtendedReadDependencyRev1() {
        createExtendedEtlGraph();
        var parameters = defaultParametersBuilder().dependencyMode(IndependentFlowsRuleParameters.DependencyMode.READ_DEPENDENCY).build();
        List<IndependentFlowsResult> results = rule.evaluate(parameters).getResults();
        // At the default single revision the extended graph holds no shared-read pair.
        assertThat("The list of results in revision 1.0 should be empty", results, empty());
    }

    @Test
    public void testIndependentFlowsExtendedReadDependencyRev2() {
        createExtendedEtlGraph();
        // Widening the interval from REVISION_1_000000 to REVISION_2_999999 brings in graph
        // content from the second revision. A shared read between job3 and job4 is then expected,
        // reported from both sides like the write case.
        var parameters = defaultParametersBuilder().dependencyMode(IndependentFlowsRuleParameters.DependencyMode.READ_DEPENDENCY)
                .revisionInterval(new RevisionInterval(REVISION_1_000000, REVISION_2_999999))
                .build();
        List<IndependentFlowsResult> results = rule.evaluate(parameters).getResults();
        assertThat("The list of results in revision 2.0 should have 2 records", results, hasSize(2));

        Node job3 = graphOperationRepository.getSingleNodeByProperty("name", "job3");
        Node job4 = graphOperationRepository.getSingleNodeByProperty("name", "job4");

        var startJobs = results.stream().map(IndependentFlowsResult::getStartJobNode).collect(Collectors.toList());
        var dependentJobs = results.stream()
                .map(IndependentFlowsResult::getDependentJobNodes)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        assertThat("The list of start jobs should contain job3 and job4", startJobs, containsInAnyOrder(job3, job4));
        assertThat("The list of dependent jobs should contain  job3 and job4", dependentJobs, containsInAnyOrder(job3, job4));
    }

    @Test
    public void testIndependentFlowsExtendedIgnoredPaths() {
        createExtendedEtlGraph();
        // Ignoring the path "/tal/job1" drops job1 from the search. The job1 and job2 write pair
        // from the extended write test should therefore vanish, leaving only the job2 to job3
        // process link.
        var parameters = defaultParametersBuilder().dependencyMode(IndependentFlowsRuleParameters.DependencyMode.ANY_DEPENDENCY)
                .ignoredPaths(List.of("/tal/job1"))
                .build();
        List<IndependentFlowsResult> results = rule.evaluate(parameters).getResults();
        assertThat("The list of results should have 1 record", results, hasSize(1));

        Node job2 = graphOperationRepository.getSingleNodeByProperty("name", "job2");
        Node job3 = graphOperationRepository.getSingleNodeByProperty("name", "job3");

        Assertions.assertEquals(job2, results.get(0).getStartJobNode(), "Should return 'job2'");
        Assertions.assertEquals(List.of(job3), results.get(0).getDependentJobNodes(), "Should return 'job3'");
        Assertions.assertEquals(IndependentFlowsRuleParameters.DependencyMode.PROCESS_DEPENDENCY, results.get(0).getDependencyMode(),
                "Should have 'PROCESS_DEPENDENCY'");
    }

    @Test
    public void testIndependentFlowsExtendedNoDependencyIgnoredPaths() {
        createExtendedEtlGraph();
        var parameters = defaultParametersBuilder().dependencyMode(IndependentFlowsRuleParameters.DependencyMode.NO_DEPENDENCY)
                .ignoredPaths(List.of("/tal/job1", "/tal/job2"))
                .build();
        List<IndependentFlowsResult> results = rule.evaluate(parameters).getResults();
        // With job1 and job2 both ignored, job3 is expected to be the only remaining job without
        // dependents. Compare the next test, where no job qualifies.
        assertThat("The list of results should have 1 record", results, hasSize(1));

        Node job3 = graphOperationRepository.getSingleNodeByProperty("name", "job3");

        Assertions.assertEquals(job3, results.get(0).getStartJobNode(), "Should return 'job3'");
    }

    @Test
    public void testIndependentFlowsExtendedNoDependencyEmpty() {
        createExtendedEtlGraph();
        var parameters = defaultParametersBuilder().dependencyMode(IndependentFlowsRuleParameters.DependencyMode.NO_DEPENDENCY).build();
        List<IndependentFlowsResult> results = rule.evaluate(parameters).getResults();
        // Without ignored paths every Talend job in the extended graph is expected to have at
        // least one dependent, so NO_DEPENDENCY yields nothing.
        assertThat("The list of results should be empty", results, empty());
    }

    // Test when no node of 'jobNodeTypes' exist in the graph
    @Test
    public void testIndependentFlowsNoJobs() {
        createBasicEtlGraph();
        var parameters = defaultParametersBuilder().dependencyMode(IndependentFlowsRuleParameters.DependencyMode.ANY_DEPENDENCY)
                .jobNodeTypes(List.of(NodeType.DATASTAGE_SERVER_JOB))
                .build();
        List<IndependentFlowsResult> results = rule.evaluate(parameters).getResults();
        // An empty candidate set must give an empty result list rather than an error.
        assertThat("The list of results should be empty", results, empty());
    }
}
