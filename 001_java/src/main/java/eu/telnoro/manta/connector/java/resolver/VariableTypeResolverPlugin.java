package eu.telnoro.manta.connector.java.resolver;

import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.cha.IClassHierarchy;

import java.util.List;
import java.util.Set;

/**
 * This interface defines methods that third-party variable type resolver plugins
 * must implement to provide additional variables type resolution. 
 */
public interface VariableTypeResolverPlugin
{
	/**
	 * Initializes the plugin.
	 * 
	 * @param cha class hierarchy of analyzed code.
	 * @param callGraph call graph of analyzed code.
	 */
	void initialize(IClassHierarchy cha, CallGraph callGraph);
	
	/**
	 * Runs the actual analysis of the program.
	 */
	void analyzeProgram();
	
	/**
	 * Teardown method to clean up the state of the plugin.
	 */
	void destroy();
	
	/**
	 * @param methodSig method signature
	 * @return true if the plugin can retrieve real return types of calls to the method,
	 * false otherwise.
	 */
	boolean canHandleMethod(String methodSig);
	
	/**
	 * Returns possible types that the specified method returns after the action 
	 * is executed. This method assumes that the method is handled by the plugin
	 * (canHandleMethod(methodSig) == true).
	 * 
	 * @param methodInfo the information about the method call as the arguments
	 * @return set of types (types' fully qualified names) that the method can
	 * return or null if there are no results produced by the plugin for the method
	 */
	Set<String> getReturnTypesForMethodCall(MethodCallDescription methodInfo);
	
	/**
	 * @return fully qualified names of the fields handled by the plugin
	 */
	Set<String> getFullyQualifiedNamesOfHandledFields();
	
	/**
	 * @return FQNs of all annotation types supported by the plugin. If an annotation
	 * is supported, then during type inference the plugin can return data on objects
	 * annotated with the annotation.
	 */
	Set<String> getSupportedAnnotations();
	
	/**
	 * @param fieldOwnerClassName class that owns the field being evaluated
	 * @param fieldSig the field's signature 
	 * @return possible types (represented by their FQNs) that the field has, as
	 * inferenced by the plugin; or null if the plugin wasn't able to determine 
	 * the field's types
	 */
	Set<String> getActualFieldTypes(String fieldOwnerClassName, String fieldSig);
	
	/**
	 * @param fieldOwnerClassName class that owns the field being evaluated
	 * @param fieldSig the field's signature 
	 * @return all possible values that the specified field can have, as inferred
	 * by the plugin; or null if the plugin wasn't able to determine the field's values
	 */
	Set<Object> getConstantFieldValues(String fieldOwnerClassName, String fieldSig);
	
	/**
	 * A class describing information necessary to perform return type resolution for a method
	 * call (method signature + values of string arguments of the call).
	 */
	public static class MethodCallDescription {
		/**
		 * Public and mutable with no constructor, so it stays null until the caller sets it. Pass
		 * a signature only after canHandleMethod has returned true for the same string, as
		 * getReturnTypesForMethodCall assumes.
		 */
		public String methodSignature;
		/**
		 * Each list element holds the possible string values of one call argument, in argument
		 * order. An argument whose values are unknown still needs a list entry, or the positions
		 * of later arguments shift.
		 */
		public List<Set<String>> argumentStringValues;
	}
}
