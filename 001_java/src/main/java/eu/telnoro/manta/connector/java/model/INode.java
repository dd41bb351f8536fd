package eu.telnoro.manta.connector.java.model;

import java.util.Set;

/**
 * Interface of the graph node.
 *
 */
public interface INode {
	
	/**
	 * Returns the name of the node.
	 * @return Name of the node.
	 */
	String getName();
	
	/**
	 * Returns all attribute names of the node.
	 * @return A set of attribute names.
	 */
	Set<String> getAttributes();
	
	/**
	 * Returns wnether the node object has the required attribute.
	 * @param attributeName The name of the required attribute.
	 * @return True when the node has the attribute, false otherwise.
	 */
	boolean hasAttribute(String attributeName);
	
	/**
	 * Returns the vlues of the given node object attribute.
	 * @param attributeName The name of the required attribute.
	 * @return Set containing the different values of the attribute.
	 * @throws NullPointerException when there is no such attribute.
	 */
	Set<Object> getAttributeValues(String attributeName);
	
	/**
	 * Adds a new attribute value to object's attribute values. Any previous
	 * values of the attribute are retained, this value is appended to them.
	 * @param attributeName The name of the attribute.
	 * @param attributeValue The attribute value to be added.
	 * @throws NullPointerException When attribute name or value is null.
	 */
	void addAttribute(String attributeName, Object attributeValue);
}
