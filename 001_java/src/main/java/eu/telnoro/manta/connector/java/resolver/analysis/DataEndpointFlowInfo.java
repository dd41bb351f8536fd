package eu.telnoro.manta.connector.java.resolver.analysis;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This interface encapsulates information on data endpoint variables' flow that is
 * provided by a value flow analysis plugin.
 */
public interface DataEndpointFlowInfo {
    

    /**
     * Returns representation of the data source used by the data endpoint action call.
     */
    Object getDataSourceRep();
    
    /**
     * Determines whether the action has query declarations.
     */
    boolean isQueryAction();
    
    /**
     * Determines whether the action has update declarations.
     */
    boolean isUpdateAction();
    
    /**
     * Returns declarations of fields used in the action to obtain the data objects
     * that represent tables or columns. Maps fields' names to their values.
     */
    default Map<String, Set<Object>> getReceiverObjectFieldsMapping() {
        // The default is an immutable empty map, never null. Callers must not add to it, and
        // plugins without this information need not override it.
        return Collections.emptyMap();
    }
    
    /**
     * Returns declarations of fields used to store the data objects returned by the action.
     * Maps fields' names to their values.
     */
    default Map<String, Set<Object>> getReturnObjectFieldsMapping() {
        return Collections.emptyMap();
    }
    
    /**
     * Returns information on fields used in output arguments (arguments) by the action.
     * For the i-th output argument, maps fields' names to their values.
     */
    default List<Map<String, Set<Object>>> getOutputArgumentFieldsMapping() {
        // Positions follow getOutputArgumentIndexes. A plugin that overrides that method must also
        // return lists of matching length from each per-output-argument method.
        return Collections.emptyList();
    }
    
    /**
     * Returns data source attributes. For an attribute, maps the name of the method
     * used to determine the attribute (e.g. 'getSmcsId') to the set of the attribute
     * values. The plughin guarantes that the set will have only a single element, 
     * which unfortunately does not have to be resolved to a constant (e.g. so that
     * the analysis could work with an abstraction of the value, e.g. its type). It
     * is up to the connector then to make sense of the attributes.
     */
    default Map<String, Set<Object>> getDataSourceAttributes() {
        // Each value set is meant to hold one element, which may be an abstraction of the value,
        // such as its type, rather than a constant.
        return Collections.emptyMap();
    }
    
    /**
     * Returns attributes of the data object representing tables or columns 
     * the action uses.
     * 
     * For the object's class and its attribute defined by a getter method, there can be several
     * possible values. The analysis provides then all of them in the returned set.
     */
    default Map<String, Set<Object>> getReceiverObjectAttributes() {
        return Collections.emptyMap();
    }
    
    /**
     * Returns attributes of fields of the data object representing tables or columns 
     * the action uses.
     * 
     * For each field of the object, and its class and attribute defined by a getter method, 
     * there can be several possible values. The analysis provides then all of them in the returned set.
     * 
     * Inner maps map the field's identifier to attributes' values (= method name, value set).
     */
    default Map<String, Map<String, Set<Object>>> getReceiverObjectFieldsAttributes() {
        // The outer key is the field identifier. The inner map goes from getter method name to
        // that getter's possible values.
        return Collections.emptyMap();
    }
    
    /**
     * Returns attributes of the data object returned by the action.
     * 
     * For the object's class and its attribute defined by a getter method, there 
     * can be several possible values. The analysis provides then all of them in the returned set.
     */
    default Map<String, Set<Object>> getReturnObjectAttributes() {
        return Collections.emptyMap();
    }
    
    /**
     * Returns attributes of fields of the data object returned by the action.
     * 
     * For each field of the object, and its class and attribute defined by a getter method, 
     * there can be several possible values. The analysis provides then all of them in the returned set.
     * 
     * Inner maps map the field's identifier to attributes' values (= method name, value set).
     */
    default Map<String, Map<String, Set<Object>>> getReturnObjectFieldsAttributes() {
        return Collections.emptyMap();
    }
    
    /**
     * Returns indexes of arguments from the list of all call arguments (arguments + receiver) that
     * provide output for the call.
     */
    default List<Integer> getOutputArgumentIndexes() {
        // The indexes count the receiver together with the arguments, so they may not line up with
        // positions in the declared parameter list.
        return Collections.emptyList();
    }
    
    /**
     * Returns attributes of output arguments, i.e. values of methods called on the arguments 
     * providing their attributes.
     * 
     * Maps method's name to its return values.
     * 
     * List items correspond to output arguments. List positions are the same as in 
     * getOutputArgumentIndexes().
     */
    default List<Map<String, Set<Object>>> getOutputArgumentAttributes() {
        // An empty default keeps this list the same length as the empty default index list.
        return Collections.emptyList();
    }
    
    /**
     * Returns attributes of fields of output arguments, i.e. values of methods called on
     * fields of output arguments (arguments) providing the arguments' fields' attributes.
     * 
     * List items correspond to output arguments. List positions are the same as in 
     * getOutputArgumentIndexes(). 
     * 
     * Inner maps map the field's identifier to attributes' values of an output argument,
     * i.e. (= method name, value set).
     */
    default List<Map<String, Map<String, Set<Object>>>> getOutputArgumentFieldsAttributes() {
        // Both outer positions and inner map keys must match the other output-argument methods for
        // the same index.
        return Collections.emptyList();
    }
    
}
