package eu.telnoro.manta.connector.java.resolver.analysis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Auxiliary class encapsulating "flow specification" for a library method.
 * The specification is a set of key-value pairs.
 * Class provides convenience methods for retrieving the specification contents.
 */
public class LibMethodFlowSpec {
	/**
	 * Defines the key-value pairs for this instance of flow specification.
	 */
	private Map<String, String> propName2ValueStr = new HashMap<>();
	/**
	 * Cached values for properties retrieved as integers.
	 */
	private Map<String, Integer> propName2ValueInt;
	/**
	 * Cached values for properties retrieved as integer arrays.
	 */
	private Map<String, int[]> propName2ValueIntArray;
	/**
	 * Cached values for properties retrieved as booleans.
	 */
	private Map<String, Boolean> propName2ValueBool;
	/**
	 * Cached values for properties retrieved as string sets.
	 */
	private Map<String, Set<String>> propName2ValueStrSet;
	/**
	 * Cached values for properties retrieved as string arrays.
	 */
	private Map<String, String[]> propName2ValueStrArray;
	/**
	 * Methods which are registered as callbacks for handlers/listeners.
	 */
	private Set<String> callbackMethods;

	/**
	 * Constructor.
	 * @param kvPairs Collection of key-value pairs for flow specification.
	 */
	public LibMethodFlowSpec(Map<String, String> kvPairs) {
		// Copied so the caller's map is untouched when getString records missing names; a null map
		// throws NullPointerException.
		this.propName2ValueStr.putAll(kvPairs);
		
		this.propName2ValueInt = new HashMap<>();
		this.propName2ValueIntArray = new HashMap<>();
		this.propName2ValueBool = new HashMap<>();
		this.propName2ValueStrSet = new HashMap<>();
		this.propName2ValueStrArray = new HashMap<>();
		
		// Must run after the caches above are created, since getStringSet reads and fills
		// propName2ValueStrSet. Copying into a separate set keeps addCallbackMethod from altering
		// the cached "callbackMethods" set; a missing key gives an empty set.
		this.callbackMethods = new HashSet<>();
		this.callbackMethods.addAll(getStringSet("callbackMethods"));
	}

	/**
	 * Retrieves the value for a property as string.
	 * @param propName Name of the property.
	 * @return Property value. Returns empty string if NULL.
	 */
	public String getString(String propName) {
		String valStr = this.propName2ValueStr.get(propName);
		if (valStr == null) {
			valStr = "";
			// Storing "" makes the name present for the other getters, which then see "" instead
			// of a missing value unless they cached a result first; getInt, for one, throws
			// NumberFormatException on it.
			this.propName2ValueStr.put(propName, valStr);
		}
		
		return valStr;
	}

	/**
	 * Retrieves the value for a property as integer.
	 * @param propName Name of the property.
	 * @return Property value. Returns -1 if NULL.
	 */
	public int getInt(String propName) {
		Integer intObj = this.propName2ValueInt.get(propName);
		if (intObj == null) {
			String valStr = this.propName2ValueStr.get(propName);
			if (valStr == null) {
				intObj = -1;
			} else {
				// A non-numeric value throws NumberFormatException before anything is cached, so
				// every later call for that name throws again. An explicit "-1" cannot be told
				// apart from a missing property.
				intObj = Integer.valueOf(valStr);
			}
			
			this.propName2ValueInt.put(propName, intObj);
		}
		
		return intObj;
	}

	/**
	 * Retrieves the list of values for a property as integer array.
	 * Property must be in format: value1&value2&...&valueN .
	 * @param propName Name of the property.
	 * @return List of property values. Returns empty array if NULL.
	 */
	public int[] getIntArray(String propName) {
		// Returns the cached array itself; a caller writing into it changes what later calls see.
		int[] intArr = this.propName2ValueIntArray.get(propName);
		if (intArr == null) {
			String valStr = this.propName2ValueStr.get(propName);
			if (valStr == null) {
				intArr = new int[0];
			} else {
				// String.split drops trailing empty elements, so "1&3&" gives [1, 3]; an inner
				// empty element, as in "1&&3", reaches parseInt and throws NumberFormatException.
				String[] valElements = valStr.split("&");
				intArr = new int[valElements.length];
				for (int itVE = 0; itVE < valElements.length; ++itVE) {
					intArr[itVE] = Integer.parseInt(valElements[itVE]);
				}
			}
		
			this.propName2ValueIntArray.put(propName, intArr);
		}
		
		return intArr;
	}

	/**
	 * Retrieves the value of a property as boolean.
	 * @param propName Name of the property.
	 * @return Property value. Returns false if NULL.
	 */
	public boolean getBoolean(String propName) {
		Boolean boolObj = this.propName2ValueBool.get(propName);
		if (boolObj == null) {
			String valStr = this.propName2ValueStr.get(propName);
			if (valStr == null) {
				boolObj = Boolean.FALSE;
			} else {
				// Only "true", in any letter case, yields true; any other text yields false.
				boolObj = Boolean.valueOf(valStr);
			}
			
			this.propName2ValueBool.put(propName, boolObj);
		}
		
		return boolObj;
	}

	/**
	 * Retrieves the list of values for a property as a string set.
	 * Property must be in format: value1&value2&...&valueN .
	 * @param propName Name of the property.
	 * @return List of property values (as a set of strings).
	 */
	public Set<String> getStringSet(String propName) {
		return this.getStringSet(propName, null);
	}
	
	/**
	 * Retrieves the list of values for a property as a string set.
	 * If the property is not specified or has empty value, then
	 * the method returns set containing only 'defaultElem'.
	 * Property must be in format: value1&value2&...&valueN .
	 * @param propName Name of the property.
	 * @param defaultElem String to be used as default property value.
	 * @return List of property values (as a set of strings).
	 */
	public Set<String> getStringSet(String propName, String defaultElem) {
		// The cache is keyed by property name only, so the default passed on the first call for a
		// name sticks, and a later call with another default or none gets that cached set.
		// Duplicates collapse, e.g. "a&b&a" gives {a, b}. The returned set is the cached instance,
		// so changes made by a caller show up in later calls and in the checks that read the same
		// name.
		Set<String> strSet = this.propName2ValueStrSet.get(propName);
		if (strSet == null) {
			String valStr = this.propName2ValueStr.get(propName);
			strSet = new HashSet<>();
			
			if (valStr != null && !valStr.isEmpty()) {
				String[] valElements = valStr.split("&");
				for (int itVE = 0; itVE < valElements.length; ++itVE) {
					strSet.add(valElements[itVE]);
				}
			}
			
			// Reached for a missing or empty property or a value made only of separators, such
			// as "&", which split turns into an empty array.
			if (strSet.isEmpty() && (defaultElem != null)) {
				strSet.add(defaultElem);
			}
			
			this.propName2ValueStrSet.put(propName, strSet);
		}
		
		return strSet;
	}
	
	/**
	 * Retrieves the list of values for a property as a string array.
	 * Property must be in format: value1&value2&...&valueN .
	 * @param propName Name of the property.
	 * @return Property values (in a string array).
	 */
	public String[] getStringArray(String propName) {
		return this.getStringArray(propName, null);
	}
	
	/**
	 * Retrieves the list of values for a property as a string array.
	 * If the property is not specified or has empty value, then
	 * the method returns array containing only 'defaultElem'.
	 * Property must be in format: value1&value2&...&valueN .
	 * @param propName Name of the property.
	 * @param defaultElem String to be used as default property value.
	 * @return List of property values (in a string array).
	 */
	public String[] getStringArray(String propName, String defaultElem) {
		// As with getStringSet, the first defaultElem passed for a name is cached for it. Unlike
		// the set, order and duplicates are kept: "a&&b" gives ["a", "", "b"].
		String[] strArr = this.propName2ValueStrArray.get(propName);
		if (strArr == null) {
			String valStr = this.propName2ValueStr.get(propName);
			if (valStr == null || valStr.isEmpty()) {
				strArr = new String[0];
			} else {
				String[] valElements = valStr.split("&");
				strArr = new String[valElements.length];
				for (int itVE = 0; itVE < valElements.length; ++itVE) {
					strArr[itVE] = valElements[itVE];
				}
			}
			
			// Reached for a missing or empty property or a value made only of separators, such
			// as "&", which split turns into an empty array.
			if ((strArr.length == 0) && (defaultElem != null)) {
				strArr = new String[1];
				strArr[0] = defaultElem;
			}

			this.propName2ValueStrArray.put(propName, strArr);
		}
		
		return strArr;
	}
	
	/**
	 * @return TRUE if we are processing a class which explicitly implements 
	 *         a library identity class (InputStream, Reader, OutputStream, Writer).
	 */
	public boolean isExplicitIdentity() {
		return getBoolean("explicitIdentity");
	}
	
	/**
	 * @return TRUE if we are allowed to establish flow to callback methods
	 *         (defined in 'callbackMethods' of the specification).
	 */
	public boolean areCallbacksAllowed() {
		return getBoolean("callbacksAllowed");
	}
	
	/**
	 * @return Set of methods registered as callbacks for various handlers/listeners.
	 */
	public Set<String> getCallbackMethods() {
		// The live set, not a copy: changes by the caller affect this instance just as
		// addCallbackMethod does.
		return this.callbackMethods;
	}
	
	/**
	 * Adds specified method to set of callback methods (for this instance only).
	 * This should be used only for dynamically registering callbacks.
	 * @param cbMthSig Method signature to be added to set of callbacks.
	 */
	public void addCallbackMethod(String cbMthSig) {
		this.callbackMethods.add(cbMthSig);
	}

	/**
	 * @return Argument position of the SQL command text.
	 */
	public int getSQLCommandTextArgPos() {
		// Like the other position getters, -1 means the property is not given; positions are not
		// range-checked here.
		return getInt("sqlCommandTextArgPos");
	}

	/**
	 * @return Argument position of the column name or index for
	 *         setting the value of database column directly.
	 */
	public int getColumnIDArgPos() {
		return getInt("columnIDArgPos");
	}

	/**
	 * @return Argument position of the parameter index.
	 */
	public int getStatementParamIndexPos() {
		return getInt("statementParamIndexPos");
	}

	/**
	 * @return Argument position of the parameter value.
	 */
	public int getStatementParamValuePos() {
		return getInt("statementParamValuePos");
	}

	/**
	 * @return Argument position of the configuration string.
	 */
	public int getConfigStringArgPos() {
		return getInt("configStringArgPos");
	}

	/**
	 * @return Argument position of the username parameter.
	 */
	public int getUserNameArgPos() {
		return getInt("userNameArgPos");
	}

	/**
	 * @return TRUE if the SQL method defines SQL query which outputs a result set.
	 */
	public boolean isSQLQueryWithResultSet() {
		// sqlCommandType may list several types, e.g. "query&update" makes both this and
		// isSQLUpdateCommand true.
		return getStringSet("sqlCommandType").contains("query");
	}

	/**
	 * @return TRUE if the SQL method defines SQL update which does not generate a result set.
	 */
	public boolean isSQLUpdateCommand() {
		return getStringSet("sqlCommandType").contains("update");
	}
	
	/**
	 * @return TRUE if the SQL method defines an arbitrary SQL command which can be a query with result set.
	 */
	public boolean isArbitrarySQLCommand() {
		return getStringSet("sqlCommandType").contains("any");
	}

	/**
	 * @return TRUE if the method is statement creation (either normal, prepared or callable).
	 */
	public boolean createStatement() {
		return getString("statementAction").equals("create");
	}

	/**
	 * @return TRUE if the method is creation of prepared statement.
	 */
	public boolean createPreparedStatement() {
		// Comparison is exact and case-sensitive; a missing key compares as "" and yields false.
		return getString("statementAction").equals("create") 
				&& getString("statementType").equals("prepared");
	}

	/**
	 * @return TRUE if the method is creation of callable statement.
	 */
	public boolean createCallableStatement() {
		return getString("statementAction").equals("create") 
				&& getString("statementType").equals("callable");
	}

	/**
	 * @return TRUE if the method is reseting existing statement flags.
	 */
	public boolean resetStatement() {
		return getString("statementAction").equals("reset");
	}

	/**
	 * @return TRUE if the method is starting/executing prepared statement.
	 */
	public boolean isPreparedStatement() {
		return getString("statementType").equals("prepared");
	}

	/**
	 * @return TRUE if the method is starting/executing callable statement.
	 */
	public boolean isCallableStatement() {
		return getString("statementType").equals("callable");
	}

	/**
	 * @return TRUE if the method is connection creation.
	 */
	public boolean createConnection() {
		return getString("connectionAction").equals("create");
	}

	/**
	 * @return TRUE if the method propagates data sources
	 *         from receiver to the return value (used in API construction methods).
	 */
	public boolean propagateDataSourcesFromReceiverToReturnValue() {
		// propagationMode is a set of flags joined by "&"; each propagate method tests for one of
		// them, so one library method may enable several directions.
		return getStringSet("propagationMode").contains("dsRcv2Ret");
	}

	/**
	 * @return TRUE if the method propagates data sources
	 *         from a parameter value to a statement (used in statement/column construction methods).
	 */
	public boolean propagateDataSourcesFromParamValueToStatement() {
		return getStringSet("propagationMode").contains("dsPar2Stmt");
	}

	/**
	 * @return TRUE if the return value may be a string.
	 *         Used for relation key retrieval in resolver.
	 */
	public boolean isResultMaybeString() {
		return getBoolean("resultMaybeString");
	}

	/**
	 * @return Indices of parameters (expressions) representing source information
	 *         relevant for database tables/views/log files.
	 */
	public int[] getSourceParamExpressionPos() {
		return getIntArray("srcParamExprPos");
	}

	/**
	 * @return Names of custom boxes containing strings for source endpoint names for a signature.
	 */
	public String[] getSourceParamBox() {
		// With no srcParamBox, returns the one-element array ["default"].
		return getStringArray("srcParamBox", "default");
	}

	/**
	 * @return Indices of parameters (expressions) representing target information
	 *         relevant for database tables/views/log files.
	 */
	public int[] getTargetParamExpressionPos() {
		return getIntArray("tgtParamExprPos");
	}

	/**
	 * @return TRUE if the method allows propagation of information from
	 *         at least one parameter expression to the receiver.
	 */
	public boolean propagateInformationFromParamExprToReceiver() {
		return getStringSet("propagationMode").contains("infPar2Rcv");
	}

	/**
	 * @return TRUE if the method allows propagation of information from
	 *         at least one parameter expression to some other parameter expression
	 *         (typically identified by CallCommand with some auxiliary value).
	 */
	public boolean propagateInformationFromParamExprToParamExpr() {
		return getStringSet("propagationMode").contains("infPar2Par");
	}

	/**
	 * @return TRUE if the method allows propagation of information from
	 *         the receiver to the return value (and this information is not on field level!).
	 */
	public boolean propagateInformationFromReceiverToReturnValue() {
		return getStringSet("propagationMode").contains("infRcv2Ret");
	}

	/**
	 * @return TRUE if the method allows propagation of information from
	 *         at least one parameter expression to the return value.
	 */
	public boolean propagateInformationFromParamExprToReturnValue() {
		return getStringSet("propagationMode").contains("infPar2Ret");
	}

	/**
	 * @return TRUE if the method allows propagation of information from the collection
	 *         at the receiver to the return value.
	 */
	public boolean propagateInformationFromCollectionToReturnValue() {
		return getStringSet("propagationMode").contains("infColl2Ret");
	}

	/**
	 * @return TRUE if the method allows propagation of information from
	 *         at least one parameter expression to the collection at the receiver.
	 */
	public boolean propagateInformationFromParamExprToCollection() {
		return getStringSet("propagationMode").contains("infPar2Coll");
	}

	/**
	 * @return TRUE if the method allows propagation of information from the collection
	 *         at the receiver to a parameter expression.
	 */
	public boolean propagateInformationFromCollectionToParamExpr() {
		return getStringSet("propagationMode").contains("infColl2Par");
	}

	/**
	 * @return TRUE if the method allows resetting information at the receiver.
	 */
	public boolean resetInformationAtReceiver() {
		return getStringSet("propagationMode").contains("infResetRcv");
	}

	/**
	 * @return Names of custom boxes containing collection elements which will be propagated.
	 *         NULL if collection propagation rules present are not applicable here.
	 */
	public Set<String> getPropagatedCollectionElementBoxes() {
		Set<String> propagatedBoxes = this.getStringSet("propCollElemBox");
		// Callers get null, not an empty set, when no boxes are listed.
		if (propagatedBoxes.isEmpty())
			propagatedBoxes = null;
		
		return propagatedBoxes;
	}

	/**
	 * @return Name of custom boxes containing available keys (typically strings)
	 *         for key-value collections on the receiver.
	 *         NULL if collection key propagation rules present are not applicable here.
	 */
	public String getRelationKeyBox() {
		String rkBox = getString("relKeyBox");
		// Both a missing and an explicitly empty relKeyBox give null.
		if (rkBox.isEmpty())
			rkBox = null;
		
		return rkBox;
	}

	/**
	 * @return Argument position of the key(s) (typically strings)
	 *         for key-value collections on the receiver.
	 */
	public int getRelationKeyParamExprPos() {
		return getInt("relKeyParamExprPos");
	}

	/**
	 * @return TRUE if the method creates a database view.
	 */
	public boolean createView() {
		return getString("viewAction").equals("create");
	}

	/**
	 * @return Argument position with key to an internal or external object.
	 */
	public int getStreamLocationArgPos() {
		return getInt("streamLocationArgPos");
	}

	/**
	 * @return Argument position with existing internal stream object.
	 */
	public int getStreamObjectArgPos() {
		return getInt("streamObjectArgPos");
	}

	/**
	 * @return Argument position with an input internal object (InputStream, Reader).
	 */
	public int getStreamInputArgPos() {
		return getInt("streamInputArgPos");
	}

	/**
	 * @return Argument position with an input/output internal object (e.g. byte array).
	 */
	public int getStreamContentArgPos() {
		return getInt("streamContentArgPos");
	}

	/**
	 * @return TRUE if the method opens a stream at given location.
	 */
	public boolean isStreamOpenAction() {
		return getStringSet("streamActionType").contains("open");
	}

	/**
	 * @return TRUE if the method reads from a stream.
	 */
	public boolean isStreamReadAction() {
		return getStringSet("streamActionType").contains("read");
	}

	/**
	 * @return TRUE if the method writes to a stream.
	 */
	public boolean isStreamWriteAction() {
		return getStringSet("streamActionType").contains("write");
	}

	/**
	 * @return TRUE if the method creates location of a stream.
	 */
	public boolean isCreateStreamLocAction() {
		return getStringSet("streamActionType").contains("createLoc");
	}
}
