package eu.telnoro.manta.connector.java.model.flowgraph;

/**
 * Attribute holding information about program entities.
 * 
 */
public interface IAttributeName {

	/**
	 * 
	 * @return name
	 */
	String getAttributeName();
}
