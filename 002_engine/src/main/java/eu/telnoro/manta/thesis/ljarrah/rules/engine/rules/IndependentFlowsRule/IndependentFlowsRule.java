/*
 * Finds pairs of job nodes in a Neo4j graph whose data flows meet at nodes under a common
 * ancestor, and renders the findings as text. evaluate picks one or more Cypher queries by
 * dependency mode. Each query runs in the caller's active transaction, and its records are turned
 * into IndependentFlowsResult objects straight away and gathered into a RuleOutput. For
 * NO_DEPENDENCY the logic is inverted: the query collects every job taking part in any such pair
 * and returns the remaining jobs. createRuleReport then prints the results, looking up node paths
 * through the graph repository.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IndependentFlowsRule;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.NodePath;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.RuleOutput;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.RuleReport;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.NodeType;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.GraphOperationRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.SessionRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IndependentFlowsRule.IndependentFlowsRuleParameters.DependencyMode;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.Rule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.neo4j.driver.Result;
import org.neo4j.driver.Values;
import org.neo4j.driver.types.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndependentFlowsRule implements Rule<IndependentFlowsRuleParameters, IndependentFlowsResult> {
    private static final Logger LOGGER = LoggerFactory.getLogger(IndependentFlowsRule.class);
    private final SessionRepository sessionRepository;
    private final GraphOperationRepository<Node> graphOperationRepository;

    public IndependentFlowsRule(SessionRepository sessionRepository,
                                GraphOperationRepository<Node> graphOperationRepository) {
        Validate.notNull(sessionRepository, "'sessionRepository' must not be null");
        Validate.notNull(graphOperationRepository, "'graphOperationRepository' must not be null");

        this.sessionRepository = sessionRepository;
        this.graphOperationRepository = graphOperationRepository;
    }

    @Override
    public RuleOutput<IndependentFlowsResult> evaluate(IndependentFlowsRuleParameters parameters) {
        Validate.notNull(parameters, "'parameters' must not be null");

        List<IndependentFlowsResult> results = new ArrayList<>();

        // ANY_DEPENDENCY runs the three directed queries one after another and concatenates their
        // lists, so one start job can appear up to three times, once per mode, each entry tagged
        // with the mode that found it.
        switch (parameters.getDependencyMode()) {
            case WRITE_DEPENDENCY :
                results.addAll(evaluateByDependencyMode(DependencyMode.WRITE_DEPENDENCY, parameters));
                break;
            case READ_DEPENDENCY :
                results.addAll(evaluateByDependencyMode(DependencyMode.READ_DEPENDENCY, parameters));
                break;
            case PROCESS_DEPENDENCY :
                results.addAll(evaluateByDependencyMode(DependencyMode.PROCESS_DEPENDENCY, parameters));
                break;
            case ANY_DEPENDENCY :
                results.addAll(evaluateByDependencyMode(DependencyMode.WRITE_DEPENDENCY, parameters));
                results.addAll(evaluateByDependencyMode(DependencyMode.READ_DEPENDENCY, parameters));
                results.addAll(evaluateByDependencyMode(DependencyMode.PROCESS_DEPENDENCY, parameters));
                break;
            case NO_DEPENDENCY :
                results.addAll(evaluateNoDependencyMode(parameters));
                break;
            // Reached only by a constant added to DependencyMode without a case here.
            default :
                throw new UnsupportedOperationException("Unsupported mode: " + parameters.getDependencyMode());
        }

        return new RuleOutput<>(results);
    }

    @Override
    public RuleReport createRuleReport(RuleOutput<IndependentFlowsResult> ruleOutput) {
        Validate.notNull(ruleOutput, "'ruleOutput' must not be null");
        List<IndependentFlowsResult> results = ruleOutput.getResults();
        StringBuilder sb = new StringBuilder();

        // An empty output still yields a report, holding a single message line.
        if(results.isEmpty()){
            sb.append(System.lineSeparator());
            sb.append("No flows have been found");
        }
        else {
            // Example for one WRITE_DEPENDENCY result with two dependents: a line break, then
            // WRITE_DEPENDENCY, then '|- Job: <path> (id: 7)', then two '|-- Dependent job: ...'
            // lines, each preceded by its own line separator.
            results.stream().forEach(result -> {
                sb.append(System.lineSeparator());
                sb.append(result.getDependencyMode());
                sb.append(System.lineSeparator());
                sb.append(String.format("|- Job: %s (id: %d)",graphOperationRepository.getNodePathString(result.getStartJobNode()), result.getStartJobNode().id()));
                result.getDependentJobNodes().stream()
                        .map(dependentNode -> String.format("%s|-- Dependent job: %s (id: %d)"
                                ,System.lineSeparator(),graphOperationRepository.getNodePathString(dependentNode),dependentNode.id()))
                        .forEach(sb::append);
            });
        }
        return new RuleReport(sb.toString());
    }

    /**
     * Shared path for the three directed modes: it builds and runs the query, then maps its
     * records while the same transaction is still active.
     */
    private List<IndependentFlowsResult> evaluateByDependencyMode(
            DependencyMode dependencyMode,
            IndependentFlowsRuleParameters parameters) {
        LOGGER.debug("Run query with dependencyMode={}", dependencyMode);
        Result result = runQuery(dependencyMode, parameters);
        return collectResult(dependencyMode, result);
    }

    /**
     * Kept separate because the no-dependency query returns single jobs rather than groups of one
     * job and its linked jobs.
     */
    private List<IndependentFlowsResult> evaluateNoDependencyMode(
            IndependentFlowsRuleParameters parameters) {
        LOGGER.debug("Run query with dependencyMode={}", DependencyMode.NO_DEPENDENCY);
        Result result = runQueryNoDependency(parameters);
        return collectNoDependencyResult(result);
    }

    private Result runQuery(DependencyMode dependencyMode,
                            IndependentFlowsRuleParameters parameters) {
        // Only the three directed modes are accepted, since the arrow choices below are defined
        // only for them; the other modes are handled separately in evaluate.
        Validate.isTrue(DependencyMode.WRITE_DEPENDENCY.equals(dependencyMode)
                || DependencyMode.READ_DEPENDENCY.equals(dependencyMode)
                || DependencyMode.PROCESS_DEPENDENCY.equals(dependencyMode),"This method doesn't support mode=" + dependencyMode);
        RevisionInterval revisionInterval = parameters.getRevisionInterval();
        // The level is written into the variable-length hasParent patterns by String.format rather
        // than passed as a query parameter; the builder keeps it non-negative.
        int dependencyHierarchyLevel = parameters.getDependencyHierarchyLevel();
        // Ignored paths are resolved to nodes over the same revision interval, and only those
        // nodes' ids reach the query, where they are compared against the job ends jobS and jobE,
        // not against the flow nodes.
        List<NodePath> ignoredNodePaths = parameters.getIgnoredPaths().stream().map(NodePath::new).collect(Collectors.toList());
        // Reduced to strings because the query compares them with type(relationship) and with the
        // node type property.
        List<String> flowTypes = parameters.getEdgeLabels().stream().map(DatabaseStructure.EdgeLabel::t).collect(Collectors.toList());
        // jobS and jobE are ancestors of s and e at least one hasParent step up, their type
        // property must be among these ids, and the two must be different nodes.
        List<String> jobTypes = parameters.getJobNodeTypes().stream().map(NodeType::getId).collect(Collectors.toList());
        List<Long> ignoredIds = graphOperationRepository.getWholeSubtreeFromPaths(ignoredNodePaths, revisionInterval)
                .stream()
                .map(Node::id)
                .collect(Collectors.toList());

        // The direction of the flow edges on both sides depends on the dependency mode
        String query=
             String.format("""

                MATCH (cs)-[:hasParent*%d]->(cp)<-[:hasParent*%d]-(ce)\s
                MATCH p_s_cs = (s)%s-[]-%s(cs)
                MATCH p_e_ce = (e)%s-[]-%s(ce)
                MATCH p_s_jobS = (s)-[:hasParent*]->(jobS:Node)
                MATCH p_e_jobE = (e)-[:hasParent*]->(jobE:Node)
                WHERE jobS.type IN $jobTypes
                AND jobE.type IN $jobTypes
                AND NOT id(jobS) IN $ignoredIds
                AND NOT id(jobE) IN $ignoredIds
                AND NOT jobS = jobE
                AND all (relationship IN relationships(p_s_cs)
                  WHERE relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart
                  AND type(relationship) IN $flowTypes
                )
                AND all (relationship IN relationships(p_e_ce)
                  WHERE relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart
                  AND type(relationship) IN $flowTypes
                )
                AND all (relationship IN relationships(p_s_jobS)
                  WHERE relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart
                )
                AND all (relationship IN relationships(p_e_jobE)
                  WHERE relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart
                )
                RETURN jobS, COLLECT(distinct(jobE)) AS jobsElist"""
                    ,dependencyHierarchyLevel
                    , dependencyHierarchyLevel
                    ,DependencyMode.READ_DEPENDENCY.equals(dependencyMode)?"<":""
                    ,DependencyMode.READ_DEPENDENCY.equals(dependencyMode)?"":">"
                    ,DependencyMode.WRITE_DEPENDENCY.equals(dependencyMode)?"":"<"
                    ,DependencyMode.WRITE_DEPENDENCY.equals(dependencyMode)?">":"");

        // s has a flow edge to cs and e has one to ce, where cs and ce each climb exactly
        // dependencyHierarchyLevel hasParent steps to a shared cp (0 makes them one node).
        // Directions: WRITE gives s->cs and e->ce, READ gives cs->s and ce->e, PROCESS gives s->cs
        // and ce->e. Every edge on these paths must overlap the revision interval; for example,
        // interval 5..8 admits an edge valid 3..6 but not one valid 9..12. Flow edges must also
        // carry a listed type. Rows are grouped by jobS with a distinct list of jobE.
        return sessionRepository.getActiveTransaction().run(query, Values.parameters(
                "jobTypes", jobTypes,
                "flowTypes", flowTypes,
                "ignoredIds", ignoredIds,
                "revisionStart", revisionInterval.getStart(),
                "revisionEnd", revisionInterval.getEnd()
        ));
    }

    /**
     * Each record becomes one result, with jobS as the start node and jobsElist as the dependents;
     * the list is distinct and never empty, because every grouped row has a matched jobE.
     */
    private List<IndependentFlowsResult> collectResult(DependencyMode dependencyMode,
                                                                                Result result) {
        Validate.notNull(result,"'result' must not be null");

        return result.stream()
                .map(record -> new IndependentFlowsResult(
                        dependencyMode,
                        record.get("jobS").asNode(),
                        record.get("jobsElist").asList(Values.ofNode())))
                .collect(Collectors.toList());
    }

    /**
     * Prepares parameters the same way as runQuery, but the query matches flow edges in either
     * direction, so a job counts as dependent if it takes part in any direction combination.
     */
    private Result runQueryNoDependency(IndependentFlowsRuleParameters parameters) {
        RevisionInterval revisionInterval = parameters.getRevisionInterval();
        int dependencyHierarchyLevel = parameters.getDependencyHierarchyLevel();
        List<NodePath> ignoredNodePaths = parameters.getIgnoredPaths().stream().map(NodePath::new).collect(Collectors.toList());
        List<String> flowTypes = parameters.getEdgeLabels().stream().map(DatabaseStructure.EdgeLabel::t).collect(Collectors.toList());
        List<String> jobTypes = parameters.getJobNodeTypes().stream().map(NodeType::getId).collect(Collectors.toList());
        List<Long> ignoredIds = graphOperationRepository.getWholeSubtreeFromPaths(ignoredNodePaths, revisionInterval)
                .stream()
                .map(Node::id)
                .collect(Collectors.toList());

        // The CASE keeps the UNWIND from producing no rows when no dependent jobs exist
        String query=
                String.format("""
                
                MATCH (cs)-[:hasParent*%d]->(cp)<-[:hasParent*%d]-(ce)
                MATCH p_s_cs = (s)-[]-(cs)
                MATCH p_e_ce = (e)-[]-(ce)
                MATCH p_s_jobS = (s)-[:hasParent*]->(jobS:Node)
                MATCH p_e_jobE = (e)-[:hasParent*]->(jobE:Node)
                WHERE jobS.type IN $jobTypes
                AND jobE.type IN $jobTypes
                AND NOT id(jobS) IN $ignoredIds
                AND NOT id(jobE) IN $ignoredIds
                AND NOT jobS = jobE
                AND all (relationship IN relationships(p_s_cs)
                  WHERE relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart
                  AND type(relationship) IN $flowTypes
                )
                AND all (relationship IN relationships(p_e_ce)
                  WHERE relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart
                  AND type(relationship) IN $flowTypes
                )
                AND all (relationship IN relationships(p_s_jobS)
                  WHERE relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart
                )
                AND all (relationship IN relationships(p_e_jobE)
                  WHERE relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart
                )
                WITH (COLLECT(jobS) + COLLECT(jobE)) AS jobsSE
                UNWIND (CASE jobsSE WHEN [] then [null] else jobsSE end) as jobSE
                WITH COLLECT(DISTINCT(id(jobSE))) AS jobsDependentIds
                MATCH (jobAll:Node)-[r:hasParent|hasResource]->()
                WHERE jobAll.type IN $jobTypes
                AND NOT id(jobAll) IN $ignoredIds
                AND NOT id(jobAll) IN jobsDependentIds
                AND r.revisionStart <= $revisionEnd AND r.revisionEnd >= $revisionStart
                RETURN DISTINCT jobAll AS jobIndependent
                """
                        ,dependencyHierarchyLevel
                        ,dependencyHierarchyLevel);

        // After gathering every job seen on either side of a pair, the query matches each
        // job-typed node with an outgoing hasParent or hasResource edge valid in the interval. It
        // keeps those that are neither ignored nor in that set, and DISTINCT removes repeats for
        // jobs with several such edges. When no pairs exist, id(null) is null and COLLECT drops
        // it, so the set is empty and every remaining job is returned; an empty flow type list has
        // the same effect.
        return sessionRepository.getActiveTransaction().run(query, Values.parameters(
                "jobTypes", jobTypes,
                "flowTypes", flowTypes,
                "ignoredIds", ignoredIds,
                "revisionStart", revisionInterval.getStart(),
                "revisionEnd", revisionInterval.getEnd()
        ));
    }

    /**
     * Independent jobs have no partners, so each one gets an empty dependent list.
     */
    private List<IndependentFlowsResult> collectNoDependencyResult(Result result) {
        Validate.notNull(result, "'result' must not be null");
        return result.stream()
                .map(record -> record.get("jobIndependent").asNode())
                .map(node -> new IndependentFlowsResult(DependencyMode.NO_DEPENDENCY,node,List.of()))
                .collect(Collectors.toList());
    }
}
