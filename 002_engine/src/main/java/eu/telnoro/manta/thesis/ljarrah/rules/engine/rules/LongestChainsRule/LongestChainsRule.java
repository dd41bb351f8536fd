package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.LongestChainsRule;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.NodePath;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.RuleOutput;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.RuleReport;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.GraphOperationRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.SessionRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.Rule;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.neo4j.driver.Values;
import org.neo4j.driver.types.Entity;
import org.neo4j.driver.types.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule implementation for checking the longest chains.
 *
 * Edges with the configured labels are considered as edges along the chain.
 */
public class LongestChainsRule implements Rule<LongestChainsRuleParameters, LongestChainsResult> {
    private static final Logger LOGGER = LoggerFactory.getLogger(LongestChainsRule.class);

    private final SessionRepository sessionRepository;
    private final GraphOperationRepository<Node> graphOperationRepository;

    /**
     * Constructor.
     *
     * @param sessionRepository          the database access and operation logic.
     * @param graphOperationRepository the graph operations repository.
     */
    public LongestChainsRule(SessionRepository sessionRepository,
                             GraphOperationRepository<Node> graphOperationRepository) {
        Validate.notNull(sessionRepository, "'sessionRepository' must not be null");
        Validate.notNull(graphOperationRepository, "'graphOperationRepository' must not be null");

        this.sessionRepository = sessionRepository;
        this.graphOperationRepository = graphOperationRepository;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RuleOutput<LongestChainsResult> evaluate(LongestChainsRuleParameters parameters) {
        Validate.notNull(parameters, "'parameters' must not be null");

        org.neo4j.driver.Result result;
        // Each mode has its own query. Any mode without a case here fails with
        // UnsupportedOperationException.
        switch (parameters.getResourceMode()) {
            case MULTI_RESOURCE -> result = runQueryMultiResource(parameters);
            case SINGLE_RESOURCE -> result = runQuerySingleResource(parameters);
            default -> throw new UnsupportedOperationException("Unsupported mode: " + parameters.getResourceMode());
        }

        return new RuleOutput<>(collectResult(result));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RuleReport createRuleReport(RuleOutput<LongestChainsResult> ruleOutput) {
        Validate.notNull(ruleOutput, "'ruleOutput' must not be null");

        List<LongestChainsResult> results = ruleOutput.getResults();
        StringBuilder sb = new StringBuilder();

        if (results.isEmpty()) {
            sb.append("No long chains found");
        } else {
            results.forEach(result -> {
                        long length = result.getLength();
                        List<Node> traversedNodes = result.getTraversedNodes();

                        sb.append(System.lineSeparator());
                        sb.append("Length: ").append(length);
                        sb.append(System.lineSeparator());
                        sb.append("Nodes in the chain: ");

                        // forEachOrdered keeps the nodes in chain order from start to end, each on
                        // a line like "|-- <node path> (id: 42)".
                        traversedNodes.stream()
                                .map(node ->
                                        String.format("%s|-- %s (id: %d)",
                                                System.lineSeparator(),
                                                graphOperationRepository.getNodePathString(node),
                                                node.id()
                                        )
                                )
                                .forEachOrdered(sb::append);
                    }
            );
        }

        return new RuleReport(sb.toString());
    }

    /**
     * Runs an evaluation DB query, needed if the mode is not per resource - no {@code hasResource} edges considered.
     * <p>
     * The subtree of {@code ignoredNodePaths} is excluded from search via {@code WHERE} condition and edge filtering.
     *
     * @param parameters parameters.
     * @return result.
     */
    private org.neo4j.driver.Result runQueryMultiResource(LongestChainsRuleParameters parameters) {
        List<DatabaseStructure.EdgeLabel> edgeLabels = parameters.getEdgeLabels();
        RevisionInterval revisionInterval = parameters.getRevisionInterval();
        LongestChainsRuleParameters.CycleMode cycleMode = parameters.getCycleDetection();
        int minimalLength = parameters.getMinimalLength();
        int numOfItemsToCollect = parameters.getNumOfItemsToCollect();
        List<NodePath> ignoredNodePaths = parameters.getIgnoredPaths().stream().map(NodePath::new).collect(Collectors.toList());

        // No node of the ignored subtrees may appear anywhere on a chain, including its ends.
        List<Node> ignoredNodes = graphOperationRepository.getWholeSubtreeFromPaths(ignoredNodePaths, revisionInterval);

        List<Long> ignoredIds = ignoredNodes.stream().map(Entity::id).collect(Collectors.toList());
        // minimalLength is written into the pattern text as [*N..] because Cypher does not take
        // parameters for variable-length bounds. For example, 3 matches paths of three or more
        // edges.
        List<String> flowTypes = edgeLabels.stream().map(DatabaseStructure.EdgeLabel::t).collect(Collectors.toList());

        // FILTER RELATION #1:   Excluding the whole subtree of ignoredNodePaths
        // FILTER RELATION #2:   Filtering the edges along the path
        // FILTER RELATION #3:   No incoming flow edge into the starting node
        // FILTER RELATION #4:   No outgoing flow edge from the ending node (CYCLE_AVOID: none off the path)
        // FILTER RELATION #5:   Cycle detection
        // LIMIT CONSTRAINT #6:  Limit of the returned paths
        String query = String.format("""
                
                MATCH path=(s)-[*%d..]->(e)\s
                WHERE all (node IN nodes(path)   WHERE NOT id(node) IN $ignoredIds)\s
                AND all (relationship IN relationships(path)\s
                  WHERE type(relationship) IN $flowTypes\s
                  AND relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart\s
                )\s
                AND NOT EXISTS {\s
                  ()-[r]->(s)\s
                  WHERE type(r) IN $flowTypes\s
                  AND r.revisionStart <= $revisionEnd AND r.revisionEnd >= $revisionStart\s
                }\s
                AND NOT EXISTS {\s
                  (e)-[r]->(n)\s
                  WHERE type(r) IN $flowTypes\s
                  AND r.revisionStart <= $revisionEnd AND r.revisionEnd >= $revisionStart\s
                  AND NOT ($cycleAvoid AND n IN nodes(path))\s
                }\s
                %s\s
                RETURN length(path) AS pathLength, nodes(path) AS nodes\s
                ORDER BY pathLength DESC\s
                LIMIT $limit""", minimalLength,
                LongestChainsRuleParameters.CycleMode.CYCLE_AVOID.equals(cycleMode)
                        ? "AND NOT apoc.coll.containsDuplicates(NODES(path))"
                        : ""
        );

        // Rows are sorted by length in descending order before LIMIT, so the limit keeps the
        // longest chains. The start node has no incoming flow edge in the interval and the end
        // node no outgoing one (with CYCLE_AVOID, none to a node off the path), so a sub-path of a
        // longer chain is never returned. Without CYCLE_AVOID a path may revisit a node, although
        // Cypher never reuses a relationship within one path.
        return sessionRepository.getActiveTransaction().run(query, Values.parameters(
                "flowTypes", flowTypes,
                "ignoredIds", ignoredIds,
                "revisionStart", revisionInterval.getStart(),
                "revisionEnd", revisionInterval.getEnd(),
                "cycleAvoid", LongestChainsRuleParameters.CycleMode.CYCLE_AVOID.equals(cycleMode),
                "limit", numOfItemsToCollect
        ));
    }

    /**
     * Runs an evaluation DB query, needed if the mode is per resource - {@code hasResource} edges considered.
     *
     * @param parameters parameters.
     * @return result.
     */
    private org.neo4j.driver.Result runQuerySingleResource(LongestChainsRuleParameters parameters) {
        List<DatabaseStructure.EdgeLabel> edgeLabels = parameters.getEdgeLabels();
        RevisionInterval revisionInterval = parameters.getRevisionInterval();
        LongestChainsRuleParameters.CycleMode cycleMode = parameters.getCycleDetection();
        int minimalLength = parameters.getMinimalLength();
        int numOfItemsToCollect = parameters.getNumOfItemsToCollect();
        List<NodePath> ignoredNodePaths = parameters.getIgnoredPaths().stream().map(NodePath::new).collect(Collectors.toList());

        List<Node> ignoredNodes = graphOperationRepository.getWholeSubtreeFromPaths(ignoredNodePaths, revisionInterval);

        List<Long> ignoredIds = ignoredNodes.stream().map(Entity::id).collect(Collectors.toList());
        List<String> flowTypes = edgeLabels.stream().map(DatabaseStructure.EdgeLabel::t).collect(Collectors.toList());
        // Each resource is processed separately through UNWIND on its id.
        List<Node> resources = graphOperationRepository.getResources(revisionInterval);

        // PATH CONSTRAINT #1:   Finding the vertices within each resource
        // FILTER RELATION #2:   Filtering the edges along the path
        // FILTER RELATION #3:   No incoming flow edge into the starting node
        // FILTER RELATION #4:   No outgoing flow edge from the ending node (CYCLE_AVOID: none off the path)
        // FILTER RELATION #5:   Cycle detection
        // FILTER RELATION #6:   Excluding the whole subtree of ignoredNodePaths
        // LIMIT CONSTRAINT #7:  Limit of the returned paths
        String query = String.format("""
                
                UNWIND $resIds AS resId\s
                MATCH p=(res)<-[:hasResource|hasParent*]-(sRes)\s
                WHERE id(res) = resId\s
                AND all (relationship in relationships(p)\s
                   WHERE relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart)\s
                WITH res, collect(sRes) AS sInRes\s
                MATCH path=(s)-[*%d..]->(e)\s
                WHERE all (node IN nodes(path)    WHERE node IN sInRes\s
                   AND NOT id(node) IN $ignoredIds)\s
                AND all (relationship IN relationships(path)\s
                   WHERE type(relationship) IN $flowTypes\s
                   AND relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart)\s
                AND NOT EXISTS {\s
                   (n)-[r]->(s)\s
                   WHERE type(r) IN $flowTypes\s
                   AND n in sInRes\s
                   AND r.revisionStart <= $revisionEnd AND r.revisionEnd >= $revisionStart\s
                }\s
                AND NOT EXISTS {\s
                   (e)-[r]->(n)\s
                   WHERE type(r) IN $flowTypes\s
                   AND n in sInRes\s
                   AND r.revisionStart <= $revisionEnd AND r.revisionEnd >= $revisionStart\s
                   AND NOT ($cycleAvoid AND n IN nodes(path))\s
                }\s
                %s\s
                RETURN res, length(path) AS pathLength, nodes(path) AS nodes\s
                ORDER BY pathLength DESC\s
                LIMIT $limit""", minimalLength,
                LongestChainsRuleParameters.CycleMode.CYCLE_AVOID.equals(cycleMode)
                        ? "AND NOT apoc.coll.containsDuplicates(NODES(path))"
                        : ""
        );

        // For each resource, sInRes holds every node reached below it through one or more
        // hasResource or hasParent edges valid in the interval. The resource node itself is not
        // included. A chain must lie entirely inside one such set. The start and end checks look
        // only at flow edges inside that set, so an edge from another resource does not stop a
        // node from starting a chain. ORDER BY and LIMIT apply across all resources together, so a
        // single resource can fill the whole limit.
        return sessionRepository.getActiveTransaction().run(query, Values.parameters(
                "resIds", resources.stream().map(Entity::id).collect(Collectors.toList()),
                "flowTypes", flowTypes,
                "ignoredIds", ignoredIds,
                "revisionStart", revisionInterval.getStart(),
                "revisionEnd", revisionInterval.getEnd(),
                "cycleAvoid", LongestChainsRuleParameters.CycleMode.CYCLE_AVOID.equals(cycleMode),
                "limit", numOfItemsToCollect
        ));
    }

    /**
     * Collects the result of the evaluation DB query.
     *
     * @param result the evaluation DB query result.
     * @return list of {@link LongestChainsResult} results.
     */
    private List<LongestChainsResult> collectResult(org.neo4j.driver.Result result) {
        Validate.notNull(result, "'result' must not be null");

        // The length is derived from the node count to match the LongestChainsResult check. For
        // example, 5 nodes give a length of 4.
        return result.list(record -> {
            // The list holds Node values, which are cast one by one.
            List<Object> nodes = record.get("nodes").asList();

            return new LongestChainsResult(
                    nodes.size() - 1,
                    nodes.stream().map(node -> (Node) node).collect(Collectors.toList()));
        });
    }
}
