/*
 * Evaluates the centroid-counting rule against a Neo4j graph. evaluate picks one of two Cypher
 * queries by the count mode, runs it in the transaction the session repository currently holds,
 * and turns each returned record into a CentroidResult. Before building the query text, each query
 * resolves the ignored paths to node ids and the edge labels to relationship type names.
 * createRuleReport then renders such results as text, asking the graph operation repository for
 * each node's path.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.CentroidsRule;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.Direction;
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
import org.neo4j.driver.Result;
import org.neo4j.driver.Values;
import org.neo4j.driver.types.Entity;
import org.neo4j.driver.types.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 'Counting centroids' rule used for counting centroids inside the Manta graph.
 */
public class CentroidsRule implements Rule<CentroidsRuleParameters, CentroidResult> {

    /**
     * The logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CentroidsRule.class);

    /**
     * The session repository
     */
    private final SessionRepository sessionRepository;

    /**
     * The graph operation repository
     */
    private final GraphOperationRepository<Node> graphOperationRepository;

    /**
     * Constructor.
     *
     * @param sessionRepository        the session repository, not null
     * @param graphOperationRepository the graph operation repository, not null
     */
    public CentroidsRule(SessionRepository sessionRepository, GraphOperationRepository<Node> graphOperationRepository) {
        Validate.notNull(sessionRepository, "'sessionRepository' must not be null");
        Validate.notNull(graphOperationRepository, "'graphOperationRepository' must not be null");

        this.sessionRepository = sessionRepository;
        this.graphOperationRepository = graphOperationRepository;
    }

    /**
     * Evaluates whole Centroids Rule and returns desired Rule's output
     *
     * @param parameters Parameters of the Rule
     * @return returns generic Rule Output
     */
    @Override
    public RuleOutput<CentroidResult> evaluate(CentroidsRuleParameters parameters) {
        Validate.notNull(parameters, "'parameters' must not be null");

        Result result;
        switch (parameters.getCountMode()) {
            case CHILDREN_COLUMN:
                result = runQueryChildrenColumn(parameters);
                break;
            case CHILDREN_TABLE:
                result = runQueryChildrenTable(parameters);
                break;
            // A count mode added to the enum without a case here reaches this branch, and the
            // whole evaluation fails instead of returning an empty output.
            default:
                throw new UnsupportedOperationException("Unsupported mode: " + parameters.getCountMode());
        }
        // collectResult reads the records here inside evaluate, so they are all consumed before
        // this method returns.
        return new RuleOutput<>(collectResult(result));
    }

    /**
     * Creates a Rule report from Rule output
     *
     * @param ruleOutput Rule output
     * @return Rule Report
     */
    @Override
    public RuleReport createRuleReport(RuleOutput<CentroidResult> ruleOutput) {
        Validate.notNull(ruleOutput, "'ruleOutput' must not be null");
        List<CentroidResult> results = ruleOutput.getResults();
        StringBuilder sb = new StringBuilder();
        // Both branches start the text with a line separator, so a report always begins with a
        // line break, even when nothing was found.
        if (results.isEmpty()) {
            sb.append(System.lineSeparator());
            sb.append("No centroids have been found");
        } else {
            // Each entry becomes its own line; for example, count 5 for node id 42 renders as
            // "Count: 5 -- <path> (id: 42)". forEachOrdered keeps the descending order the query
            // produced.
            results.stream()
                    .map(result -> String.format("%sCount: %d -- %s (id: %d)", System.lineSeparator(), result.getCount(),
                            graphOperationRepository.getNodePathString(result.getNode()), result.getNode().id()))
                    .forEachOrdered(sb::append);
        }

        return new RuleReport(sb.toString());
    }

    /**
     * Runs query, that creates output counting children inside tables
     *
     * @param parameters The Rule parameters
     * @return Neo4j driver Result
     */
    private Result runQueryChildrenTable(CentroidsRuleParameters parameters) {
        List<DatabaseStructure.EdgeLabel> edgeLabels = parameters.getEdgeLabels();
        Direction direction = parameters.getEdgeDirection();
        RevisionInterval revisionInterval = parameters.getRevisionInterval();
        int numOfItemsToCollect = parameters.getNumOfItemsToCollect();
        // Ignored paths are expanded to every node in their subtrees within the revision interval,
        // and these ids are compared only against s, not against nodes on the far side of an edge.
        // An empty list gives empty ignoredIds, and "NOT id(s) IN []" lets every node pass.
        List<NodePath> ignoredNodePaths = parameters.getIgnoredPaths().stream()
                .map(NodePath::new)
                .collect(Collectors.toList());
        List<Node> ignoredNodes = graphOperationRepository.getWholeSubtreeFromPaths(ignoredNodePaths, revisionInterval);
        List<Long> ignoredIds = ignoredNodes.stream()
                .map(Entity::id)
                .collect(Collectors.toList());
        // A label matches only edges whose type(r) equals its t value.
        List<String> flowTypes = edgeLabels.stream()
                .map(DatabaseStructure.EdgeLabel::t)
                .collect(Collectors.toList());

        // The two format arguments place the arrow heads: INCOMING gives ()<-[r]-(), OUTGOING
        // gives ()-[r]->(), and any other direction, such as the builder default BOTH, leaves r
        // undirected so either orientation matches. s is the parent of an edge's near endpoint and
        // e the parent of its far endpoint. COUNT(DISTINCT e) counts how many other parents s is
        // linked to, so ten edges into three tables count 3. "NOT s = e" drops edges whose
        // endpoints share a parent.
        String query = String.format(" \n" +
                "MATCH (s)<-[:hasParent]-()%s-[r]-%s()-[:hasParent]->(e) \n" +
                "WHERE NOT id(s) IN $ignoredIds \n" +
                "AND type(r) IN $flowTypes \n" +
                "AND r.revisionStart <= $revisionEnd AND r.revisionEnd >= $revisionStart \n" +
                "AND NOT s = e \n" +
                "RETURN s, COUNT (DISTINCT e) AS num \n" +
                "ORDER BY num DESC \n" +
                "LIMIT $limit", Direction.INCOMING.equals(direction) ? "<" : "",
                Direction.OUTGOING.equals(direction) ? ">" : "");

        // The revision test keeps edges whose range overlaps the requested interval; for example,
        // an edge valid from 3 to 7 passes for interval 5 to 10 because 3 <= 10 and 7 >= 5. Each
        // key here must match a $ placeholder in the query.
        return sessionRepository.getActiveTransaction().run(query, Values.parameters(
                "limit", numOfItemsToCollect,
                "ignoredIds", ignoredIds,
                "flowTypes", flowTypes,
                "revisionStart", revisionInterval.getStart(),
                "revisionEnd", revisionInterval.getEnd()));

    }

    /**
     * Runs query, that creates output counting children inside columns
     *
     * @param parameters The Rule parameters
     * @return Neo4j driver Result
     */
    private Result runQueryChildrenColumn(CentroidsRuleParameters parameters) {
        // Prepares the same ignored ids and relationship type names as runQueryChildrenTable, with
        // the same revision interval.
        List<DatabaseStructure.EdgeLabel> edgeLabels = parameters.getEdgeLabels();
        Direction direction = parameters.getEdgeDirection();
        RevisionInterval revisionInterval = parameters.getRevisionInterval();
        int numOfItemsToCollect = parameters.getNumOfItemsToCollect();
        List<NodePath> ignoredNodePaths = parameters.getIgnoredPaths().stream()
                .map(NodePath::new)
                .collect(Collectors.toList());
        List<Node> ignoredNodes = graphOperationRepository.getWholeSubtreeFromPaths(ignoredNodePaths, revisionInterval);
        List<Long> ignoredIds = ignoredNodes.stream()
                .map(Entity::id)
                .collect(Collectors.toList());
        List<String> flowTypes = edgeLabels.stream()
                .map(DatabaseStructure.EdgeLabel::t)
                .collect(Collectors.toList());

        // Here e is the far endpoint itself and COUNT(e) is not distinct, so every matched path
        // counts: two edges reaching the same column count twice. "NOT s = eParent" excludes edges
        // whose far endpoint sits under s itself. Direction and revision filtering work as in the
        // table query.
        String query = String.format(" \n" +
                "MATCH (s)<-[:hasParent]-()%s-[r]-%s(e)-[:hasParent]->(eParent) \n" +
                "WHERE NOT id(s) IN $ignoredIds \n" +
                "AND type(r) IN $flowTypes \n" +
                "AND r.revisionStart <= $revisionEnd AND r.revisionEnd >= $revisionStart \n" +
                "AND NOT s = eParent \n" +
                "RETURN s, COUNT (e) AS num \n" +
                "ORDER BY num DESC \n" +
                "LIMIT $limit", Direction.INCOMING.equals(direction) ? "<" : "",
                Direction.OUTGOING.equals(direction) ? ">" : "");

        // LIMIT $limit caps the rows at numOfItemsToCollect, which the parameters builder requires
        // to be positive.
        return sessionRepository.getActiveTransaction().run(query, Values.parameters(
                "limit", numOfItemsToCollect,
                "ignoredIds", ignoredIds,
                "flowTypes", flowTypes,
                "revisionStart", revisionInterval.getStart(),
                "revisionEnd", revisionInterval.getEnd()));
    }

    /**
     * Collects Neo4j driver result to Rule's generic output
     *
     * @param result Neo4j driver Result
     * @return List of Rule Outputs
     */
    private List<CentroidResult> collectResult(Result result) {
        Validate.notNull(result, "'result' must not be null");
        // The keys "s" and "num" are the RETURN aliases shared by both queries. result.list reads
        // all remaining records into a list, and CentroidResult would reject a negative count,
        // which COUNT never yields.
        return result.list(record -> new CentroidResult(record.get("s").asNode(), record.get("num").asLong()));
    }
}
