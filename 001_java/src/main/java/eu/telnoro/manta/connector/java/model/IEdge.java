package eu.telnoro.manta.connector.java.model;

import java.util.Set;

/**
 * Interface of the edge in the graph.
 * 
 */
public interface IEdge {
	
	/**
	 * @return The source node of the edge.
	 */
	INode getSource();
	
	/**
	 * @return The target node of the edge.
	 */
	INode getTarget();
	
	/**
	 * Returns all attribute names of the edge.
	 * @return A set of attribute names.
	 */
	Set<String> getAttributes();
	
	/**
	 * Returns whether the edge object has the required attribute.
	 * @param attributeName The name of the required attribute.
	 * @return True when the edge has the attribute, false otherwise.
	 */
	boolean hasAttribute(String attributeName);
	
	/**
	 * Returns the values of the given edge object attribute.
	 * @param attributeName The name of the required attribute.
	 * @return A set containing the different values of the attribute.
	 * @throws NullPointerException when there is no such attribute.
	 */
	Set<Object> getAttributeValues(String attributeName);

	/**
	 * Adds a new attribute value to object's attribute values. Any previous
	 * values of the attribute are retained, this value is appended to them.
	 * @param attributeName The name of the attribute.
	 * @param attributeValue The attribute value to be added.
	 * @throws NullPointerException When attribute name or value is null.
	 * @throws IllegalArgumentException When the attribute has empty name.
	 */
	void addAttribute(String attributeName, Object attributeValue);
}
