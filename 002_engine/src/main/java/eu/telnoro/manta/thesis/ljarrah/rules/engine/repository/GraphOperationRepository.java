package eu.telnoro.manta.thesis.ljarrah.rules.engine.repository;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.NodePath;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;

import java.util.List;
import java.util.Map;

/**
 * N is the node type of the underlying graph; the Cypher implementation binds it to the Neo4j
 * driver Node. Paths always run from a top-level resource down to the node. Path and subtree
 * lookups are limited to a revision interval. A path or node that cannot be found is reported by
 * an exception rather than a null or partial result.
 */
public interface GraphOperationRepository<N> {

    /**
     * @return id of given node
     */
    long getId(N node);

    /**
     * @return node with given id
     */
    N getNodeById(long id);

    /**
     * Gets node path to the node for which holds:
     * <ol>
     * <li>given node is always the last entry of the path</li>
     * <li>path always starts with a resource node</li>
     * <li>nodes are ordered according their distance from resource -> last is the given node </li>
     * </ol>
     *
     * @param node last node in the path
     * @return list of nodes from top level resource to the given node
     */
    List<N> getNodePath(N node);

    /**
     * Creates path string representation from path nodes.
     *
     * @param node last node in the path
     * @return string
     */
    String getNodePathString(N node);

    /**
     * @param nodePath path to the single node in the graph
     * @return node which was found based on the path or throws exception if node doesn't exist
     */
    N getNodeFromPath(NodePath nodePath, RevisionInterval revisionInterval);

    /**
     * @return nodes which was found based on the path or throws exception if node doesn't exist
     */
    List<N> getNodesFromPaths(List<NodePath> paths, RevisionInterval revisionInterval);

    /**
     * @return all nodes in the subtrees from given nodes
     */
    List<N> getWholeSubtreeOfNodes(List<N> nodes, RevisionInterval revisionInterval);

    /**
     * Gets subtree for every node given by a path.
     *
     * @param paths multiple paths
     * @return nodes from all subtrees
     */
    List<N> getWholeSubtreeFromPaths(List<NodePath> paths, RevisionInterval revisionInterval);

    /**
     * @return all leaf nodes in the subtrees from given nodes
     */
    List<N> getLeavesInSubtreeOfNodes(List<N> nodes, RevisionInterval revisionInterval);

    /**
     * @return all nodes from the graph
     */
    List<N> getAllNodes();

    /**
     * @return single node from the graph with given property value
     */
    N getSingleNodeByProperty (String propertyName, Object value);

    /**
     * @return all nodes from the graph for given property
     */
    List<N> getNodesByProperty (String propertyName, Object value);

    /**
     * @return nodes based on given properties as name=value
     */
    List<N> getNodesByProperties(Map<String, Object> properties);

    /**
     * @return list of 'resource' nodes
     */
    List<N> getResources(RevisionInterval revisionInterval);
}
