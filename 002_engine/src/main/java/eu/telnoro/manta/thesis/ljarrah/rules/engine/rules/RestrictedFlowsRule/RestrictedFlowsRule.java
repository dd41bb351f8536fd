/*
 * Finds data flows that leave a permitted region of the lineage graph and reports them. evaluate
 * handles each restricted input in turn: its start paths become start nodes, its permitted and
 * rejected paths become a set of allowed nodes, and a Cypher query then finds, for each flow from
 * a valid start node, the last allowed node and the first node past it that is not allowed. Start
 * nodes outside the allowed set are not traversed; they are reported together as one separate
 * result with a description. createRuleReport turns the collected results into text, using the
 * graph operation repository to print each node's path. All queries run on the session
 * repository's active transaction.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.RestrictedFlowsRule;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.NodePath;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.RuleOutput;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.RuleReport;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.GraphOperationRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.SessionRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.Rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.neo4j.driver.Result;
import org.neo4j.driver.Values;
import org.neo4j.driver.types.Entity;
import org.neo4j.driver.types.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Restricted Flows rule.
 */
public class RestrictedFlowsRule implements Rule<RestrictedFlowsRuleParameters, RestrictedFlowResult> {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestrictedFlowsRule.class);
    private final SessionRepository sessionRepository;
    /**
     * Resolves paths to nodes, expands subtrees, loads nodes by id and prints node paths, both
     * during evaluation and during report creation.
     */
    private final GraphOperationRepository<Node> graphOperationRepository;

    /**
     * Creates instance of Restricted Flows Rule.
     * @param sessionRepository repository of neo4j session
     * @param graphOperationRepository repository of performing graph operations with manta graph
     */
    public RestrictedFlowsRule(SessionRepository sessionRepository, GraphOperationRepository<Node> graphOperationRepository) {
        Validate.notNull(sessionRepository, "'sessionRepository' must not be null");
        Validate.notNull(graphOperationRepository, "'graphOperationRepository' must not be null");
        this.sessionRepository = sessionRepository;
        this.graphOperationRepository = graphOperationRepository;
    }

    /**
    * Evaluates restricted flows based on given parameters. Works with evaluation of the rule
    * separately on each restricted input (which consists of list of restricted starting paths 
    * and allowed and rejected paths).
    * @param parameters parameters including list of restricted input, revision interval, edge labels and report mode
    * @return rule output containing a list of all restricted flows with restricted starting nodes
    */
   @Override
    public RuleOutput<RestrictedFlowResult> evaluate(RestrictedFlowsRuleParameters parameters) {
        Validate.notNull(parameters, "'parameters' must not be null");
        List<RestrictedFlowResult> resultFlows = new ArrayList<>();
        // Each restricted input is evaluated on its own, and the results are simply appended in
        // input order, so one flow found by two inputs appears twice.
        for (RestrictedInput restrictedInput : parameters.getRestrictedInputs()) {
            resultFlows.addAll(evaluateSingleRestrictedInput(restrictedInput, parameters));
        }
        return new RuleOutput<>(resultFlows);
    }

    /**
     * Creates rule report from rule output by printing all restricted flows with list of restricted
     * starting nodes which are affected by the restricted flow.
     * @param ruleOutput output of the Restricted flow rule
     * @return rule report containing all restricted flows 
     */
    @Override
    public RuleReport createRuleReport(RuleOutput<RestrictedFlowResult> ruleOutput) {
        Validate.notNull(ruleOutput, "'ruleOutput' must not be null");
        List<RestrictedFlowResult> results = ruleOutput.getResults();
        StringBuilder sb = new StringBuilder();
        // An empty result list gets a fixed message instead of a zero count and an empty section.
        if (results.isEmpty()) {
            sb.append(System.lineSeparator());
            sb.append("There are no restricted flows in the lineage.");
        } else {
            sb.append(System.lineSeparator());
            sb.append("Number of restricted flows: ").append(results.size());
            sb.append(getAllRestrictedFlowsString(results));
        }
        return new RuleReport(sb.toString());
    }

    private String getAllRestrictedFlowsString(List<RestrictedFlowResult> results) {
        StringBuilder sb = new StringBuilder();
        sb.append(System.lineSeparator());
        sb.append("All restricted flows:");
        // Each result gets an optional description line, then a From/To block if it has a rejected
        // flow, then its affected start nodes. A result for ignored start nodes therefore shows
        // only the description and the node list.
        results.stream().forEach(result -> {
            sb.append(System.lineSeparator());
            String description = result.getDescription();
            if (description != null) {
                sb.append("Description: ").append(description);
            }
            if (result.getRejectedFlow() != null) {
                Node permittedLast = result.getRejectedFlow().getStartNode();
                Node restrictedFirst = result.getRejectedFlow().getEndNode();

                // From is the last allowed node of the flow and To is the first node outside the
                // allowed set, which is why the local names read "permittedLast" and
                // "restrictedFirst".
                String restrictedFlowString = String.format("Restricted flow:%s|- From: %s (id: %d)%s|- To:   %s (id: %d)",
                        System.lineSeparator(),
                        graphOperationRepository.getNodePathString(permittedLast),
                        permittedLast.id(),
                        System.lineSeparator(),
                        graphOperationRepository.getNodePathString(restrictedFirst),
                        restrictedFirst.id());

                sb.append(restrictedFlowString);
            }
            sb.append(System.lineSeparator());
            sb.append("|- Affected start nodes: ");

            result.getStartNodes().stream()
                    .map(node -> String.format("%s|-- %s (id: %d)", System.lineSeparator(),
                            graphOperationRepository.getNodePathString(node), node.id()))
                    .forEach(sb::append);
        });
        return sb.toString();
    }

    /**
     * Evaluates one restricted input. It collects all start nodes from the restricted input paths
     * and all allowed nodes from allowed and rejected paths of the restricted input.
     * 
     * @param restrictedInput input consisting of restricted start paths, allowed paths, rejected
     *            paths
     * @param parameters parameters of the rule
     * @return result for one restricted input
     */
    private List<RestrictedFlowResult> evaluateSingleRestrictedInput(RestrictedInput restrictedInput,
            RestrictedFlowsRuleParameters parameters) {
        Validate.notNull(restrictedInput, "'restrictedInput' must not be null");
        // Both helpers check the revision interval for null, so a missing interval fails here
        // before any flow query runs.
        List<Node> inputStartNodes = getStartNodes(restrictedInput, parameters.getRevisionInterval());
        Set<Node> allowedNodes = getAllowedNodes(restrictedInput, parameters.getRevisionInterval());
        return evaluateSingleRestrictedInput(inputStartNodes, allowedNodes, parameters);
    }

    /**
     * Start paths are turned into NodePath objects, resolved to nodes within the revision
     * interval, and then replaced by the nodes that getLeavesInSubtreeOfNodes returns for them, so
     * flows are searched from those nodes rather than from the path nodes themselves.
     */
    private List<Node> getStartNodes(RestrictedInput restrictedInput, RevisionInterval revisionInterval) {
        Validate.notNull(revisionInterval, "'revisionInterval' must not be null");

        List<NodePath> inputPaths = restrictedInput.getStartPaths().stream()
                .map(NodePath::new)
                .collect(Collectors.toList());

        List<Node> inputNodes = graphOperationRepository.getNodesFromPaths(inputPaths, revisionInterval);

        return graphOperationRepository.getLeavesInSubtreeOfNodes(inputNodes, revisionInterval);
    }

    /**
     * Permitted and rejected paths are each resolved and expanded to their whole subtrees, so
     * rejecting a parent also rejects everything under it. filterAllowedNodes then takes the
     * rejected subtree away from the permitted one.
     */
    private Set<Node> getAllowedNodes(RestrictedInput restrictedInput, RevisionInterval revisionInterval) {
        Validate.notNull(revisionInterval, "'revisionInterval' must not be null");

        List<NodePath> permittedPaths = restrictedInput.getPermittedPaths().stream()
                .map(NodePath::new)
                .collect(Collectors.toList());

        List<NodePath> rejectedPaths = restrictedInput.getRejectedPaths().stream()
                .map(NodePath::new)
                .collect(Collectors.toList());

        List<Node> permittedNodes = graphOperationRepository.getNodesFromPaths(permittedPaths, revisionInterval);
        List<Node> rejectedNodes = graphOperationRepository.getNodesFromPaths(rejectedPaths, revisionInterval);

        List<Node> allPermittedNodes = graphOperationRepository.getWholeSubtreeOfNodes(permittedNodes, revisionInterval);
        List<Node> allRejectedNodes = graphOperationRepository.getWholeSubtreeOfNodes(rejectedNodes, revisionInterval);

        Set<Node> allowedNodes = filterAllowedNodes(allPermittedNodes, allRejectedNodes);

        // Logs, at trace level, each permitted node that is missing from the allowed set; a
        // permitted node ends up missing only because it also lies in a rejected subtree, so
        // rejection wins.
        allPermittedNodes.forEach(node -> {
            if (!allowedNodes.contains(node)) {
                LOGGER.trace("Node is present in both permitted and rejected paths, so it will be treated as rejected: " +
                        "id={}, path={}", node.id(), graphOperationRepository.getNodePathString(node));
            }
        });

        return allowedNodes;
    }

    /**
     * Filters permitted nodes which are presented in rejected set of nodes. If both permitted nodes and rejected nodes
     * are empty, it returns all nodes.
     * 
     * @param permittedNodes List of permitted nodes
     * @param rejectedNodes List of rejected nodes
     * @return all allowed nodes from the permitted nodes
     */
    public Set<Node> filterAllowedNodes(List<Node> permittedNodes, List<Node> rejectedNodes) {
        Validate.notNull(permittedNodes, "'permittedNodes' must not be null");
        Validate.notNull(rejectedNodes, "'rejectedNodes' must not be null");

        List<Long> permittedIds = permittedNodes.stream().map(Entity::id).collect(Collectors.toList());
        List<Long> rejectedIds = rejectedNodes.stream().map(Entity::id).collect(Collectors.toList());

        // With nothing permitted and nothing rejected there is no restriction, so every node in
        // the graph counts as allowed.
        if (permittedIds.isEmpty() && rejectedIds.isEmpty()) {
            LOGGER.debug("All nodes are allowed");
            return Set.copyOf(graphOperationRepository.getAllNodes());
        }

        // Each flag turns off its condition when its id list is empty. For example, with permitted
        // ids empty and rejected ids [5], the query returns every node except id 5; with permitted
        // [1, 2] and rejected empty, it returns only nodes 1 and 2.
        String query = """

                MATCH (n)\s
                WHERE ($rejectedIdsDisabled = TRUE OR NOT id(n) IN $rejectedIds)\s
                AND ($permittedIdsDisabled = TRUE OR id(n) IN $permittedIds)\s
                RETURN n""";

        // Requires an active transaction on the session repository; the matched nodes come back as
        // a set, so each node appears once.
        return sessionRepository.getActiveTransaction()
                .run(query, Values.parameters(
                        "rejectedIdsDisabled", rejectedIds.isEmpty(), "rejectedIds", rejectedIds,
                        "permittedIdsDisabled", permittedIds.isEmpty(), "permittedIds", permittedIds))
                .stream()
                .map(record -> record.get(0).asNode())
                .collect(Collectors.toSet());
    }

    /**
     * Evaluates rule from given start nodes and allowed nodes.
     * It checks if given start nodes are presented in allowed nodes and they are ignored if they are not allowed.
     * Then various reporting mode is used for obtaining restricted flows.
     * 
     * @param startNodes List of start nodes (which should be affected by restricted flows)
     * @param allowedNodes All allowed nodes (all nodes which should not be in the result of the query for restricted flows)
     * @param parameters parameters of the rule
     * @return list of restricted flows for the given start nodes
     */
    public List<RestrictedFlowResult> evaluateSingleRestrictedInput(List<Node> startNodes, Set<Node> allowedNodes,
            RestrictedFlowsRuleParameters parameters) {
        // Ids are collected into sets, so a start node listed twice is checked and reported only
        // once.
        Set<Long> startIds = startNodes.stream().map(Entity::id).collect(Collectors.toSet());
        Set<Long> allowedIds = allowedNodes.stream().map(Entity::id).collect(Collectors.toSet());

        List<Long> startIdsIgnored = new ArrayList<>();
        List<Long> startIdsValid = new ArrayList<>();
        for (Long startId : startIds) {
            if (allowedIds.contains(startId)) {
                startIdsValid.add(startId);
            } else {
                startIdsIgnored.add(startId);
                // Each ignored start node costs an extra lookup by id to print its path in the
                // warning.
                LOGGER.warn("Start node is not in allowed nodes - id: {}, path: {}", startId,
                        graphOperationRepository.getNodePathString(graphOperationRepository.getNodeById(startId)));
            }
        }
        int maxFlowDepth = parameters.getMaxFlowDepth();
        // With a depth of 0 the queries would format the variable-length range as *0..-1, so only
        // the ignored start nodes are returned and no flow is searched.
        if (maxFlowDepth == 0) {
            LOGGER.info("Parameter maxFlowDepth=0, no flow will be traversed");
            return collectResult(null, startIdsIgnored);
        }

        Result result;
        // The report mode picks between reporting flows as column-level nodes or as their parents;
        // any other mode throws.
        switch (parameters.getReportMode()) {
            case REPORT_COLUMN:
                result = runQueryColumnMode(startIdsValid, allowedIds, parameters);
                break;
            case REPORT_TABLE:
                result = runQueryTableMode(startIdsValid, allowedIds, parameters);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported mode: " + parameters.getReportMode());
        }
        return collectResult(result, startIdsIgnored);
    }

    /**
     * Finds flows whose allowed part has at most maxFlowDepth - 1 relationships and whose next
     * relationship leaves the allowed set, so the whole flow is at most maxFlowDepth relationships
     * long. For example, with maxFlowDepth = 3 the pattern s->x->l uses 2 hops and l->e is the
     * third.
     */
    private Result runQueryColumnMode(List<Long> startIds, Set<Long> allowedIds,
            RestrictedFlowsRuleParameters parameters) {
        RevisionInterval revisionInterval = parameters.getRevisionInterval();
        int maxFlowDepth = parameters.getMaxFlowDepth();

        List<String> flowTypes = parameters.getEdgeLabels().stream()
           .map(DatabaseStructure.EdgeLabel::t)
           .collect(Collectors.toList());

        // Every node on allowedPath must be allowed, so only the first crossing out of the allowed
        // set is found and flows are not followed past it. Every relationship, including the
        // rejected one, must have a type from flowTypes and a revision range overlapping the
        // interval: revisionStart <= end and revisionEnd >= start. The aggregation groups rows by
        // (l, e), so each crossing yields one row with all distinct start nodes that reach it.
        String query = String.format("""

                MATCH allowedPath=(s)-[r*0..%d]->(l)\s
                MATCH (l)-[rejectedRel]->(e)\s
                WHERE id(s) IN $startIds\s
                AND id(l) IN $allowedIds\s
                AND NOT id(e) IN $allowedIds\s
                AND all (n IN NODES(allowedPath) WHERE id(n) IN $allowedIds)\s
                AND type(rejectedRel) IN $flowTypes\s
                AND rejectedRel.revisionStart <= $revisionEnd AND rejectedRel.revisionEnd >= $revisionStart\s
                AND all (relationship IN r\s
                   WHERE type(relationship) IN $flowTypes\s
                   AND relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart)\s
                RETURN l AS startNode, e AS endNode, collect(DISTINCT(s)) AS startNodes""",
                maxFlowDepth - 1);

        return sessionRepository.getActiveTransaction().run(query, Values.parameters(
                "startIds", startIds,
                "allowedIds", allowedIds,
                "flowTypes", flowTypes,
                "revisionStart", revisionInterval.getStart(),
                "revisionEnd", revisionInterval.getEnd()));
    }

    /**
     * Runs the same flow search as column mode, then lifts the start, last allowed and first
     * rejected nodes to their hasParent targets and groups by those parents.
     */
    private Result runQueryTableMode(List<Long> startIds, Set<Long> allowedIds, RestrictedFlowsRuleParameters parameters) {
        RevisionInterval revisionInterval = parameters.getRevisionInterval();
        int maxFlowDepth = parameters.getMaxFlowDepth();

        List<String> flowTypes = parameters.getEdgeLabels().stream()
                .map(DatabaseStructure.EdgeLabel::t)
                .collect(Collectors.toList());

        // The hasParent matches are required, so a row whose s, l or e has no hasParent
        // relationship is dropped. Several column-level crossings between the same two parents
        // merge into one row, with their distinct start parents collected together.
        String query = String.format("""

                MATCH allowedPath=(s)-[r*0..%d]->(l)\s
                MATCH (l)-[rejectedRel]->(e)\s
                WHERE id(s) IN $startIds\s
                AND id(l) IN $allowedIds\s
                AND NOT id(e) IN $allowedIds\s
                AND all (n IN NODES(allowedPath) WHERE id(n) IN $allowedIds)\s
                AND type(rejectedRel) IN $flowTypes\s
                AND rejectedRel.revisionStart <= $revisionEnd AND rejectedRel.revisionEnd >= $revisionStart\s
                AND all (relationship IN r\s
                   WHERE type(relationship) IN $flowTypes\s
                   AND relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart)\s
                MATCH (s)-[:hasParent]->(sParent)\s
                MATCH (l)-[:hasParent]->(lParent)\s
                MATCH (e)-[:hasParent]->(eParent)\s
                RETURN lParent AS startNode, eParent AS endNode, collect(DISTINCT(sParent)) AS startNodes""",
                maxFlowDepth - 1);

        return sessionRepository.getActiveTransaction().run(query, Values.parameters(
                "startIds", startIds,
                "allowedIds", allowedIds,
                "flowTypes", flowTypes,
                "revisionStart", revisionInterval.getStart(),
                "revisionEnd", revisionInterval.getEnd()));
    }

    /**
     * A null query result is accepted and means that only the ignored start nodes are reported.
     */
    private List<RestrictedFlowResult> collectResult(Result queryResult, Collection<Long> startIdsIgnored) {
        Validate.notNull(startIdsIgnored, "'startIdsIgnored' must not be null");
        List<RestrictedFlowResult> restrictedFlowResults = new ArrayList<>();

        // All ignored start nodes form a single result that carries a description and no rejected
        // flow, and it always comes before the flow results.
        if (!startIdsIgnored.isEmpty()) {
            restrictedFlowResults.add(new RestrictedFlowResult(
                    startIdsIgnored.stream().map(graphOperationRepository::getNodeById).collect(Collectors.toList()),
                    "Start nodes which are not in allowed nodes"));
        }

        if (queryResult != null && queryResult.hasNext()) {

            // Each row becomes one result: the collected start nodes are cast to Node, and the
            // startNode/endNode columns become the rejected flow's two ends.
            restrictedFlowResults.addAll(queryResult.stream()
                    .map(restrictedFlow -> new RestrictedFlowResult(
                            restrictedFlow.get("startNodes").asList().stream()
                                    .map(node -> (Node) node)
                                    .collect(Collectors.toList()),
                            new RestrictedFlowResult.RejectedFlow(
                                    restrictedFlow.get("startNode").asNode(),
                                    restrictedFlow.get("endNode").asNode())))
                    .collect(Collectors.toList()));
        }
        return restrictedFlowResults;
    }
}
