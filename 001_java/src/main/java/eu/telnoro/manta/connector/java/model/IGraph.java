package eu.telnoro.manta.connector.java.model;

import java.util.Set;

/**
 * Interface of the graph implementation.
 *
 */
public interface IGraph {
	
	/**
	 * Checks whether the graph contains node with given name.
	 * @param name The name of node.
	 * @return True when the node exists, false otherwise.
	 * @throws NullPointerException When node name is null.
	 * @throws IllegalArgumentException When node name is empty.
	 */
	boolean hasNode(String name);
	
	/**
	 * Returns the node with given name.
	 * @param name The name of node.
	 * @return Object for the given node.
	 * @throws NullPointerException When the name is null or node does not exists.
	 * @throws IllegalArgumentException When the node name is empty.
	 */
	INode getNode(String name);
	
	/**
	 * Checks whether the graph contains the given node object.
	 * @param node Node object.
	 * @return True when the node exists, false otherwise.
	 * @throws NullPointerException When the node object is null.
	 */
	boolean hasNode(INode node);

	/**
	 * Checks whether there is an edge with given source and target.
	 * @param sourceName The name of the source node.
	 * @param targetName The name of the target node.
	 * @return True when the edge exists, false otherwise.
	 * @throws NullPointerException When source or target is null.
	 * @throws IllegalArgumentException When source or target name is empty.
	 */
	boolean hasEdge(String sourceName, String targetName);
	
	/**
	 * Returns an edge with given source and target.
	 * @param sourceName The name of the source node.
	 * @param targetName The name of the target node.
	 * @return Required object of the edge.
	 * @throws NullPointerException When source or target is null or when there is no such edge.
	 * @throws IllegalArgumentException When source or target name is empty.
	 */
	IEdge getEdge(String sourceName, String targetName);
	
	/**
	 * Checks whether there is an edge with given source and target nodes.
	 * @param source Object of the source node.
	 * @param target Object of target node.
	 * @return True when the edge exists, false otherwise.
	 * @throws NullPointerException When the source or target is null.
	 */
	boolean hasEdge(INode source, INode target);
	
	/**
	 * Returns the edge with given source and target nodes.
	 * @param source Object of the source node.
	 * @param target Object of the target node.
	 * @return Required edge.
	 * @throws NullPointerException When the source or target is null or there is no such edge.
	 */
	IEdge getEdge(INode source, INode target);
	
	/**
	 * Retruns the edges going from the given source node.
	 * @param sourceName Name of the source node.
	 * @return A set with edges going from the source node.
	 * @throws NullPointerException When source name is null.
	 * @throws IllegalArgumentException When source name is empty.
	 */
	Set<IEdge> getEdgesFrom(String sourceName);

	/**
	 * Returns the edges going from the given source node.
	 * @param sourceNode Object of the source node.
	 * @return A set with edges going from the source node.
	 * @throws NullPointerException When source is null.
	 */
	Set<IEdge> getEdgesFrom(INode sourceNode);

	/**
	 * Returns the edges going to the given target node.
	 * @param targetName Name of the target node.
	 * @return A set with edges going to the target node.
	 * @throws NullPointerException When target name is null.
	 * @throws IllegalArgumentException When the target name is empty.
	 */
	Set<IEdge> getEdgesTo(String targetName);
	
	/**
	 * Returns the edges going to the given target node.
	 * @param targetNode Object of the target node.
	 * @return A set with edges going to the target node.
	 * @throws NullPointerException When target is null.
	 */
	Set<IEdge> getEdgesTo(INode targetNode);
	
	/**
	 * Returns all nodes in the graph.
	 * @return A set of nodes.
	 */
	Set<INode> getNodes();
	
	/**
	 * Returns nodes with given attribute name.
	 * @param attributeName The name of the attribute.
	 * @return A set of nodes with given attribute name.
	 * @throws NullPointerException When the attribute name is null.
	 * @throws IllegalArgumentException When the attribute name is empty.
	 */
	Set<INode> getNodes(String attributeName);
	
	/**
	 * Returns nodes with given attribute names.
	 * @param attributeNames Iterable of attribute names.
	 * @return A set of nodes with given attribute name.
	 * @throws NullPointerException When the attribute names list is null or contains null name.
	 */
	Set<INode> getNodes(Iterable<String> attributeNames);
	
	/**
	 * Returns all edges in the graph.
	 * @return A set of edges.
	 */
	Set<IEdge> getEdges();
	
	/**
	 * Returns egges with given attribute name.
	 * @param attributeName The name of the attribute.
	 * @return A set of edges with given attribute name.
	 * @throws NullPointerException When the attribute name is null.
	 * @throws IllegalArgumentException When the attribute name is empty.
	 */
	Set<IEdge> getEdges(String attributeName);

	/**
	 * Returns edges with given attribute names.
	 * @param attributeNames Iterable of attribute names.
	 * @return A set of edges with given attribute name.
	 * @throws NullPointerException When the attribute names list is null or contains null name.
	 */
	Set<IEdge> getEdges(Iterable<String> attributeNames);
	
	/**
	 * Adds the node to the graph.
	 * @param node The object of the node.
	 * @throws NullPointerException When the node object is null.
	 * @throws IllegalArgumentException When the node name is empty.
	 * @throws IllegalStateException When node with given name already exists.
	 */
	void addNode(INode node);

	/**
	 * Adds the edge to the graph.
	 * @param edge The object of the edge.
	 * @throws NullPointerException When the source or target is null.
	 * @throws IllegalStateException When the edge already exists or there is no source/target object.
	 */
	void addEdge(IEdge edge);
}
