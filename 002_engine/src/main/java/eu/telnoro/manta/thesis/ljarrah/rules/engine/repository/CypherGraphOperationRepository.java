/*
 * Runs Cypher queries against a Neo4j graph of resource trees and returns driver Node objects. In
 * this tree, a node points upward by hasParent edges to its parent, and by a hasResource edge to a
 * Resource node. Path lookups walk these edges either up from a node or down from a Resource,
 * matching the sequence of name properties. Revision filtering keeps a path only when every edge's
 * revisionStart..revisionEnd range overlaps the requested interval. Each query runs in whatever
 * transaction the SessionRepository reports as active at call time, so a transaction must be open
 * before any method is called.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.repository;

import static org.neo4j.driver.Values.ofNode;
import static org.neo4j.driver.Values.parameters;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.NodePath;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.neo4j.driver.Result;
import org.neo4j.driver.types.Entity;
import org.neo4j.driver.types.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class providing Cypher queries to the Neo4j graph.
 * 
 */
public final class CypherGraphOperationRepository implements GraphOperationRepository<Node> {

    /** The logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(CypherGraphOperationRepository.class);

    /** Provides the active transaction the queries run in. */
    private final SessionRepository sessionRepository;

    /**
     * Standard constructor.
     * 
     * @param sessionRepository sesssion repo
     */
    public CypherGraphOperationRepository(SessionRepository sessionRepository) {
        // The transaction is looked up per query rather than stored, so the repository follows
        // whichever transaction is active when each method runs.
        this.sessionRepository = sessionRepository;
    }

    @Override
    public long getId(Node node) {
        // This is the driver's internal id, the same value the queries compare through id(n).
        return node.id();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Node getNodeById(long id) {
        Result result = sessionRepository.getActiveTransaction().run("" //
                + "\nMATCH (n)" //
                + "\nWHERE id(n) = $id" //
                + "\nRETURN n", parameters("id", id));

        // Returns null when no node has this id; single() would throw on more than one record, but
        // an internal id matches at most one node.
        return result.hasNext() ? result.single().get(0).asNode() : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Node> getNodePath(Node node) {
        // The pattern goes from s up any number of hasResource/hasParent edges, then up at most
        // one more hasResource edge, ending at a Resource. The longest match is kept and reversed
        // so the list runs from the resource down to the node: C-hasParent->B-hasResource->R gives
        // [R, B, C]. Unlike the path lookups below, this query applies no revision filter.
        Result result = sessionRepository.getActiveTransaction().run("" //
                + "\nMATCH p = (s)-[:hasResource|hasParent*0..]->()-[:hasResource*0..1]->(e:Resource) " //
                + "\nWHERE id(s) = $id " //
                + "\nRETURN reverse(nodes(p)) AS fullPath" //
                + "\nORDER BY (length(p)) DESC " //
                + "\nLIMIT 1", parameters("id", node.id()));
        if (result.hasNext()) {
            return result.single().get("fullPath").asList(ofNode());
        }
        // A node that reaches no Resource is treated as an error and does not produce a null or
        // empty path.
        throw new IllegalStateException("Node " + node + " does not have path to any resource");
    }

    @Override
    public String getNodePathString(Node node) {
        List<Node> path = getNodePath(node);
        // getNodePath either returns a list or throws, so the string is built from a resolved
        // path.
        return path != null ? getNodePathString(path) : null;
    }

    /**
     * The path consists of the node's attribute "name"s separated by forward slashes.
     * 
     * @param path path to the node
     * @return path to the node as string
     */
    private String getNodePathString(List<Node> path) {
        StringBuilder sb = new StringBuilder();
        // Each name gets a leading slash, so nodes named res, b, c give "/res/b/c", and an empty
        // list gives "".
        path.forEach(node -> sb.append(String.format("%s%s", "/", node.get("name").asString())));
        return sb.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Node getNodeFromPath(NodePath inputPath, RevisionInterval revisionInterval) {
        // The path starts at a Resource and descends through incoming edges. A path of n names
        // must have n-1 edges, with names in the same order, so the first name is the resource's.
        // An edge valid for revisions 3..5 passes an interval of 5..8 (3<=8 and 5>=5) but fails an
        // interval of 6..8 (5<6).
        Result result = sessionRepository.getActiveTransaction().run("" //
                + "\nWITH $inputPath AS inputPath " //
                + "\n MATCH p = (:Resource)<-[:hasResource|hasParent*0..]-(node) " //
                + "\nWHERE LENGTH(p) = size(inputPath)-1 " //
                + "\nAND [n IN nodes(p) | n.name] = inputPath " //
                + "\nAND all (relationship IN relationships(p) " //
                + "\n  WHERE relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart " //
                + "\n) " //
                + "\nRETURN last(nodes(p)) AS targetNode" //

                , parameters("inputPath", inputPath.getNamesOfNodes(), //
                        "revisionStart", revisionInterval.getStart(), "revisionEnd", revisionInterval.getEnd()));
        if (result.hasNext()) {
            // single() throws if the path matches more than one node, for example two same-named
            // siblings that are both valid in the interval.
            return result.single().get("targetNode").asNode();
        }
        throw new IllegalArgumentException("The node with the path=" + inputPath.getAbsolutePath() + " could not be found in revision="
                + revisionInterval.toString());
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Node> getNodesFromPaths(List<NodePath> pathsByNames, RevisionInterval revisionInterval) {
        // Each NodePath becomes its list of names, and UNWIND runs the same match used by
        // getNodeFromPath once per list.
        List<List<String>> inputPaths = pathsByNames.stream().map(NodePath::getNamesOfNodes).collect(Collectors.toList());

        Result result = sessionRepository.getActiveTransaction().run("" //
                + "\nUNWIND $inputPaths AS inputPath " //
                + "\n MATCH p = (:Resource)<-[:hasResource|hasParent*0..]-(node) " //
                + "\nWHERE LENGTH(p) = size(inputPath)-1 " //
                + "\nAND [n IN nodes(p) | n.name] = inputPath " //
                + "\nAND all (relationship IN relationships(p) " //
                + "\n  WHERE relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart " //
                + "\n) " //
                + "\nRETURN last(nodes(p))" //

                , parameters("inputPaths", inputPaths, //
                        "revisionStart", revisionInterval.getStart(), "revisionEnd", revisionInterval.getEnd()));
        List<Node> foundNodes = result.stream().map(record -> record.get(0).asNode()).collect(Collectors.toList());
        // Only the counts are compared, and the returned nodes follow the order of the result
        // stream. An empty input gives no UNWIND rows and 0 == 0, so it returns an empty list.
        if (foundNodes.size() != pathsByNames.size()) {
            // Checks if every path returned a node.
            throw new IllegalArgumentException("Couldn't find all nodes from input paths in given revision interval");
        }
        return foundNodes;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Node> getWholeSubtreeOfNodes(List<Node> rootNodes, RevisionInterval revisionInterval) {
        // Roots are passed by internal id so that one query can match them all through IN $ids.
        List<Long> rootIds = rootNodes.stream().map(Entity::id).collect(Collectors.toList());

        // The *0.. bound includes each root as a zero-length path with no edges, so a root is
        // returned without a revision check. DISTINCT removes nodes reached from more than one
        // root.
        Result result = sessionRepository.getActiveTransaction().run("" //
                + "\nMATCH p = (s)<-[:hasResource|hasParent*0..]-(e) " //
                + "\nWHERE id(s) IN $ids " //
                + "\nAND all (relationship IN relationships(p) " //
                + "\n  WHERE relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart " //
                + "\n) " //
                + "\nRETURN DISTINCT e", //

                parameters("ids", rootIds, "revisionStart", revisionInterval.getStart(), "revisionEnd", revisionInterval.getEnd()));
        return result.stream().map(record -> record.get(0).asNode()).collect(Collectors.toList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Node> getWholeSubtreeFromPaths(List<NodePath> rootPathsByNames, RevisionInterval revisionInterval) {
        // Throws before the subtree query if any path cannot be resolved, because
        // getNodesFromPaths checks the count.
        return getWholeSubtreeOfNodes(getNodesFromPaths(rootPathsByNames, revisionInterval), revisionInterval);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Node> getLeavesInSubtreeOfNodes(List<Node> rootNodes, RevisionInterval revisionInterval) {
        List<Long> rootIds = rootNodes.stream().map(Entity::id).collect(Collectors.toList());

        // A leaf is a node with no incoming hasParent/hasResource edge of any revision, since this
        // test ignores the interval. A root without such edges is returned as its own leaf.
        Result result = sessionRepository.getActiveTransaction().run("" //
                + "\nMATCH p = (s)<-[:hasResource|hasParent*0..]-(e) " //
                + "\nWHERE id(s) IN $ids " //
                + "\nAND NOT (e)<-[:hasParent|hasResource]-() " //
                + "\nAND all (relationship IN relationships(p) " //
                + "\n  WHERE relationship.revisionStart <= $revisionEnd AND relationship.revisionEnd >= $revisionStart " //
                + "\n) " //
                + "\nRETURN DISTINCT e", //

                parameters("ids", rootIds, "revisionStart", revisionInterval.getStart(), "revisionEnd", revisionInterval.getEnd()));
        return result.stream().map(record -> record.get(0).asNode()).collect(Collectors.toList());
    }

    // PROJECT'S METHODS

    @Override
    @SuppressWarnings("unchecked")
    public List<Node> getAllNodes() {
        // Loads every node in the graph into one list, with no label or revision filter.
        Result result = sessionRepository.getActiveTransaction().run("" //
                + "MATCH (n) RETURN n");
        return result.stream().map(record -> record.get(0).asNode()).collect(Collectors.toList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Node getSingleNodeByProperty(String propertyName, Object propertyValue) {
        // The property name is passed as a parameter and read through n[$propertyName], so it is
        // never spliced into the query text.
        Result result = sessionRepository.getActiveTransaction().run("" //
                + "\nMATCH (n) " //
                + "\nWHERE n[$propertyName] = $propertyValue " //
                + "\nRETURN n", parameters("propertyName", propertyName, "propertyValue", propertyValue));

        // Unlike getNodeById, this method throws through single() both when no node matches and
        // when several do.
        return result.single().get(0).asNode();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Node> getNodesByProperty(String propertyName, Object propertyValue) {
        Result result = sessionRepository.getActiveTransaction().run("" //
                + "\nMATCH (n) " //
                + "\nWHERE n[$propertyName] = $propertyValue " //
                + "\nRETURN n", parameters("propertyName", propertyName, "propertyValue", propertyValue));

        return result.stream().map(record -> record.get(0).asNode()).collect(Collectors.toList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Node> getNodesByProperties(Map<String, Object> properties) {
        // Every key must match its value. With an empty map, all() over no keys is true, so every
        // node is returned.
        Result result = sessionRepository.getActiveTransaction().run("" //
                + "\nMATCH (n) " //
                + "\nWHERE all (propertyName IN keys($properties) " //
                + "\n  WHERE n[propertyName] = $properties[propertyName] " //
                + "\n) " //
                + "\nRETURN n", parameters("properties", properties));

        return result.stream().map(record -> record.get(0).asNode()).collect(Collectors.toList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Node> getResources(RevisionInterval revisionInterval) {
        // A resource is returned only through a direct hasResource edge to a SuperRoot, and that
        // edge's revision range must overlap the interval.
        Result result = sessionRepository.getActiveTransaction().run("" //
                + "\nMATCH path = (res:Resource)-[r:hasResource]->(s:SuperRoot) " //
                + "\nWHERE (r.revisionStart <= $revisionEnd AND r.revisionEnd >= $revisionStart) " //
                + "\nRETURN res",

                parameters("revisionStart", revisionInterval.getStart(), "revisionEnd", revisionInterval.getEnd()));

        return result.stream().map(record -> record.get(0).asNode()).collect(Collectors.toList());
    }
}
