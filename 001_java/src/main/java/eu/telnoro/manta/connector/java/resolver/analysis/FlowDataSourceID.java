package eu.telnoro.manta.connector.java.resolver.analysis;

/**
 * A marker for querying some attributes of an action object.
 * These attributes may be:
 *   - Strings passed to the instance returned in a return variable 
 *   - Strings passed to an instance, i.e. among actual/inout arguments
 */
public interface FlowDataSourceID
{

}
