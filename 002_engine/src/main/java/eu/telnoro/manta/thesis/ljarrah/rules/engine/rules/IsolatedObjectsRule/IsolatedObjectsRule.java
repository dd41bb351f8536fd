/*
 * Finds nodes of the requested types that no flow edge crosses into or out of, within a revision
 * interval, and formats them as a report. `evaluate` calls `runQuery`, which first resolves the
 * ignored paths to node ids and loads the candidate nodes through `getNodesByPropertyType`. It
 * then runs the main Cypher query in the session's active transaction, and `collectResult` wraps
 * each returned row. Both queries run in the transaction the `sessionRepository` currently holds,
 * so one must be open before `evaluate` is called. `createRuleReport` only reads a finished
 * `RuleOutput` and resolves display paths through the graph repository.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.IsolatedObjectsRule;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.NodePath;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.RuleOutput;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.RuleReport;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.NodeType;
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
 * Rule implementation for checking the isolated objects.
 *
 * Different modes of the isolation are handled.
 */
public class IsolatedObjectsRule implements Rule<IsolatedObjectsRuleParameters, IsolatedObjectResult> {
    private static final Logger LOGGER = LoggerFactory.getLogger(IsolatedObjectsRule.class);

    /**
     * Supplies the active transaction that every query here runs in.
     */
    private final SessionRepository sessionRepository;

    /**
     * Resolves ignored paths into subtree nodes and renders node paths for the report.
     */
    private final GraphOperationRepository<Node> graphOperationRepository;

    /**
     * Constructor.
     *
     * @param sessionRepository        the database access and operation logic.
     * @param graphOperationRepository the graph operations repository.
     */
    public IsolatedObjectsRule(
            SessionRepository sessionRepository,
            GraphOperationRepository<Node> graphOperationRepository
    ) {
        Validate.notNull(sessionRepository, "'sessionRepository' must not be null");
        Validate.notNull(graphOperationRepository, "'graphOperationRepository' must not be null");

        this.sessionRepository = sessionRepository;
        this.graphOperationRepository = graphOperationRepository;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RuleOutput<IsolatedObjectResult> evaluate(IsolatedObjectsRuleParameters parameters) {
        Validate.notNull(parameters, "'parameters' must not be null");

        // The query result is consumed only by `collectResult`, so the two calls must stay in this
        // order.
        org.neo4j.driver.Result result = this.runQuery(parameters);
        return new RuleOutput<>(this.collectResult(result));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RuleReport createRuleReport(RuleOutput<IsolatedObjectResult> ruleOutput) {
        Validate.notNull(ruleOutput, "'ruleOutput' must not be null");

        List<IsolatedObjectResult> results = ruleOutput.getResults();
        StringBuilder sb = new StringBuilder();

        // The report always starts with a line break, including the empty case.
        sb.append(System.lineSeparator());
        if (results.isEmpty()) {
            sb.append("No isolated objects found");
        } else {
            sb.append("Number of isolated objects: ").append(results.size());
            // Each entry goes on its own line, for example "-- <path> (type: <type id>, id: 42)".
            results.stream()
                    .map(result ->
                            String.format("%s-- %s (type: %s, id: %d)",
                                    System.lineSeparator(),
                                    graphOperationRepository.getNodePathString(result.getNode()),
                                    result.getType().getId(),
                                    result.getNode().id()
                            )
                    )
                    .forEach(sb::append);
        }

        return new RuleReport(sb.toString());
    }

    /**
     * Runs an evaluation DB query.
     * <p>
     * Edges with the configured labels are considered as flow edges.
     *
     * @param parameters parameters.
     * @return result.
     */
    private org.neo4j.driver.Result runQuery(IsolatedObjectsRuleParameters parameters) {
        IsolatedObjectsRuleParameters.IsolatedMode isolatedMode = parameters.getIsolatedMode();
        List<DatabaseStructure.EdgeLabel> edgeLabels = parameters.getEdgeLabels();
        RevisionInterval revisionInterval = parameters.getRevisionInterval();
        List<NodeType> nodeTypes = parameters.getNodeTypes();
        // Each ignored path string becomes a `NodePath`. An empty list gives no ignored ids, so
        // `NOT IN` excludes nothing.
        List<NodePath> ignoredNodePaths = parameters.getIgnoredPaths().stream().map(NodePath::new).collect(Collectors.toList());

        // The edge labels are turned into relationship type names, which are compared against
        // `type(r)` in the query.
        List<String> flowTypes = edgeLabels.stream().map(DatabaseStructure.EdgeLabel::t).collect(Collectors.toList());

        // Whole subtrees under the ignored paths are fetched, but the main query checks these ids
        // only against the candidate `p` itself.
        List<Node> ignoredNodes = graphOperationRepository
                .getWholeSubtreeFromPaths(ignoredNodePaths, revisionInterval);

        // Ids of the ignored nodes
        List<Long> ignoredIds = ignoredNodes.stream().map(Entity::id).collect(Collectors.toList());

        // Nodes of the desired property types
        List<String> pTypes = nodeTypes.stream().map(NodeType::getId).collect(Collectors.toList());
        // Candidates are passed to the main query as ids, so it never needs to re-match by type.
        List<Node> pNodes = this.getNodesByPropertyType(pTypes, revisionInterval);

        // Ignored nodes are filtered out using NOT IN, non isolated nodes using NOT EXISTS
        String query = String.format("""
                
                UNWIND $pIds AS pId\s
                MATCH (p)<-[:hasParent|hasResource*0..]-(e)\s
                WHERE NOT pId IN $ignoredIds\s
                AND id(p) = pId\s
                WITH p, collect(id(e)) AS eIds\s
                MATCH (p)\s
                WHERE NOT EXISTS {\s
                   (s)%s-[r]-%s(e)\s
                   WHERE type(r) IN $flowTypes\s
                   AND id(e) IN eIds\s
                   AND NOT id(s) IN eIds\s
                   AND r.revisionStart <= $revisionEnd AND r.revisionEnd >= $revisionStart\s
                }\s
                RETURN p AS node, p.type AS nodeType""",
                IsolatedObjectsRuleParameters.IsolatedMode.NO_INGOING.equals(isolatedMode) ? "" : "<",
                IsolatedObjectsRuleParameters.IsolatedMode.NO_OUTGOING.equals(isolatedMode) ? "" : ">"
        );

        // The interval test is an overlap. For example, an edge with revisions 3..5 and an
        // interval of 5..8 gives 3 <= 8 and 5 >= 5, so the edge counts.
        return sessionRepository.getActiveTransaction().run(query, Values.parameters(
                "pIds", pNodes.stream().map(Entity::id).collect(Collectors.toList()),
                "flowTypes", flowTypes,
                "ignoredIds", ignoredIds,
                "revisionStart", revisionInterval.getStart(),
                "revisionEnd", revisionInterval.getEnd()
        ));
    }

    /**
     * Runs a DB query for acquiring {@literal :Node} vertices of the given {@link NodeType} ids.
     *
     * @param types            the {@link NodeType} ids.
     * @param revisionInterval the {@link RevisionInterval} object.
     * @return the list of nodes with desired property type.
     */
    private List<Node> getNodesByPropertyType(List<String> types, RevisionInterval revisionInterval) {
        Validate.notEmpty("'types' must not be empty");
        Validate.notNull(revisionInterval, "'revisionInterval' must not be null");

        // A node qualifies only if it has an outgoing `hasParent` or `hasResource` edge that
        // overlaps the interval. The query returns one row per such edge.
        org.neo4j.driver.Result result = sessionRepository.getActiveTransaction().run(
                """
                        
                                MATCH (n:Node)-[r:hasParent|hasResource]->()\s
                                WHERE n.type IN $types\s
                                AND r.revisionStart <= $revisionEnd AND r.revisionEnd >= $revisionStart\s
                                RETURN n""",
                Values.parameters("types", types, "revisionStart", revisionInterval.getStart(),
                        "revisionEnd", revisionInterval.getEnd()));

        return result.stream().map(record -> record.get("n").asNode()).collect(Collectors.toList());
    }

    /**
     * Collects the result of the evaluation DB query.
     *
     * @param result the evaluation DB query result.
     * @return list of {@link IsolatedObjectResult} results.
     */
    private List<IsolatedObjectResult> collectResult(org.neo4j.driver.Result result) {
        Validate.notNull(result, "'result' must not be null");

        // Each row yields the node and its `type` property, which is mapped back to a `NodeType`
        // by its id string.
        return result.stream().map(
                record -> new IsolatedObjectResult(record.get("node").asNode(), NodeType.getType(record.get("nodeType").asString()))
        ).collect(Collectors.toList());
    }
}
