package eu.telnoro.manta.connector.java.resolver.analysis;

import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.LocalVarExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.NewObjectExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ReturnValueExpression;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;

import eu.telnoro.manta.connector.java.resolver.libplugins.jdbcapi.ConnectionAssociations;
import eu.telnoro.manta.connector.java.resolver.libplugins.jdbcapi.ParameterizedStatementInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods performing part of code common to all test case analyses.
 */
public class TestBaseUtils {

	/**
	 * Parses the specified file and returns the list of string
	 * descriptions of target access paths in the summary structures.
	 * 
	 * @param testResFileName
	 *            path to the file with information about expected
	 *            paths.
	 * @return list of paths to check for existence in the summary structures.
	 * @throws Exception
	 *             error reading the input file with expected paths.
	 */
	public static List<String> loadTestAccessPaths(String testResFileName) throws Exception {
		// Each line of the file is one access path. Blank lines are kept as empty strings.
		List<String> testAccessPaths = new ArrayList<String>();
		
		BufferedReader fileIn = null;
		fileIn = new BufferedReader(new InputStreamReader(new FileInputStream(testResFileName), "UTF-8"));
			
		String accPathStr = null;
		while ((accPathStr = fileIn.readLine()) != null) {
			testAccessPaths.add(accPathStr);
		}
			
		fileIn.close();
		
		return testAccessPaths;
	}

	/**
	 * Decomposes the specified string description of access path into individual components.
	 * @param accPathStr string representation of access path to check.
	 * @return list of the individual string elements of access path
	 */
	public static List<String> decomposeAccessPathStringRep(String accPathStr) {
		// String.split drops trailing empty strings, so "invctx->args#2->" gives ["invctx",
		// "args#2"]. The result is a mutable ArrayList because the explore methods remove elements
		// from it as they go.
		String[] accPathArr = accPathStr.split("->");
		
		List<String> accessPath = new ArrayList<String>();
		for (int i = 0; i < accPathArr.length; i++) {
			accessPath.add(accPathArr[i]);
		}
		
		return accessPath;
	}
	
	/**
	 * Explores and checks for existence the elements of access path for the specified method summary.
	 * @param accessPath decomposed list of the remaining elements of accessPath to check.
	 * @param invCtx2Summ invocation contexts and corresponding method summaries for them.
	 * @param testCtx test context for current state.
	 * @return true if the remaining items in access path do exist in summary structures, false otherwise.
	 */
	public static boolean exploreAccessPathForCtxMethod(List<String> accessPath, 
			Map<InvocationContext, MethodFlowSummary> invCtx2Summ, TestBaseContext testCtx) {
		// Remove the first element from the list
		String curElem = accessPath.remove(0);

		// The path list is consumed from the front. An empty list throws
		// IndexOutOfBoundsException, and "invctx" needs at least one element after it.
		if (curElem.equals("invctx")) {
			// Need to explore for each of the method invocation contexts of the method
			// What follows is either flow or args#;
			String nextElem = accessPath.get(0);
			// Without "args#", the contexts left over from earlier paths are filtered further. A
			// path with "args#" must therefore come before the "flow" paths that rely on it.
			if (nextElem.startsWith("args#")) {
				// Number of expected arguments differentiates the invocation contexts, so reset
				testCtx.currentInvCtxs.clear();
				// Process all invocation contexts for this summary
				testCtx.currentInvCtxs.addAll(invCtx2Summ.keySet());
			}
			
			// Contexts that fail are removed permanently, so later paths only see the contexts
			// that passed every earlier path.
			Iterator<InvocationContext> it = testCtx.currentInvCtxs.iterator();
			while (it.hasNext()) {
				InvocationContext invCtx = it.next();
				// Each invocation context gets its own copy of the remaining path
				List<String> copyAccPath = new ArrayList<String>(accessPath);
				boolean testRes = exploreInvocationContext(copyAccPath, invCtx);
				if (!testRes) {
					it.remove();
					continue;
				}
			}
			
			// If there are no remaining invocation contexts, fail
			if (testCtx.currentInvCtxs.isEmpty()) return false;

			return true;
		} else if (curElem.startsWith("pp#")) {
			// Program points are checked in the summary of the first remaining invocation context
			String insnPosStr = curElem.substring(3);
			// Example: "pp#12" checks the instruction at bytecode position 12.
			int insnPos = Integer.parseInt(insnPosStr);
			
			// This needs at least one surviving context, otherwise next() throws
			// NoSuchElementException. With several contexts, which one is used depends on HashSet
			// iteration order.
			InvocationContext invCtx = testCtx.currentInvCtxs.iterator().next();
			MethodFlowSummary mthSumm = invCtx2Summ.get(invCtx);
			
			return exploreProgramPoint(accessPath, mthSumm, insnPos);
		} else {
			// We don't know how to process other types of elements, so we pass them
			return true;
		}
	}
	
	/**
	 * Explores and checks for existence the elements of access path for the specified invocation context.
	 * 
	 * @param accessPath
	 *            decomposed list of the remaining elements of accessPath to
	 *            check, with already processed elements withdrawn.
	 * @param invCtx
	 *            tested invocation context for the method in question.
	 * @return true if the expected path is fulfilled for at least some item
	 *         (depending on the type of test).
	 */
	public static boolean exploreInvocationContext(List<String> accessPath, InvocationContext invCtx) {
		// Remove the first element from the list
		String curElem = accessPath.remove(0);

		if (curElem.startsWith("args#")) {
			String expectedArgsCountStr = curElem.substring(5);
			// Example: "args#3" passes only if the context has exactly 3 arguments.
			int expectedArgsCount = Integer.parseInt(expectedArgsCountStr);
			return (invCtx.argumentsCount == expectedArgsCount);
		} else if (curElem.equals("flow")) {
			// 1. What follows: must be one of concrete argument positions.
			String nextElem = accessPath.get(0);
			// The "[]" and "size#N" elements are read but not removed, because nothing follows
			// them.
			if (nextElem.equals("[]")) {
				return (invCtx.argsFlowData.isEmpty());
			} else if (nextElem.startsWith("size#")) {
				int expectedSize = Integer.parseInt(nextElem.substring(5));
				return (invCtx.argsFlowData.size() == expectedSize);
			}

			// Last possible case: Concrete index.
			// We have to withdraw the proper map object from list
			for (Map<Expression, VarFlowData> expr2vfd : invCtx.argsFlowData) {
				
				for (Map.Entry<Expression, VarFlowData> meE2V : expr2vfd.entrySet()) {
					Expression expr = meE2V.getKey();
					
					// Expressions are matched by their toString text, and the first match across
					// all maps is used.
					if (expr.toString().equals(nextElem)) {
						// We indeed have the correct location to try
						VarFlowData vfd = meE2V.getValue();
						// Withdraw the expression string too
						accessPath.remove(0);
						return exploreVarFlowData(accessPath, vfd);
					}
				}
			}
			
			return false;
		} else {
			// We don't know how to process other types of elements, so we pass them
			return true;
		}
	}

	/**
	 * Explores and checks for existence the elements of java access path for the specified program point.
	 * 
	 * @param accessPath
	 *            decomposed list of the remaining elements of accessPath to
	 *            check.
	 * @param mthSumm
	 *            method summary we are testing.
	 * @param tgtInsnPos
	 *            target bytecode position of the instruction we are checking.
	 * @return true if the expected path is fulfilled for at least some item
	 *         (depending on the type of test).
	 */
	public static boolean exploreProgramPoint(List<String> accessPath, MethodFlowSummary mthSumm, int tgtInsnPos) {
		// Remove the first element from the list
		String curElem = accessPath.remove(0);

		if (curElem.equals("flow")) {
			// Withdraw exact program point we are interested in
			ProgramPoint insnPP = null;
			// Program points are matched only by instruction position. If several share a
			// position, the first one the key set yields is used.
			for (ProgramPoint pp : mthSumm.pp2VarNamesFlowData.keySet()) {
				if (pp.insnPos == tgtInsnPos) {
					insnPP = pp;
					break;
				}
			}
			if (insnPP == null) {
				return false;
			}
			Map<Expression, VarFlowData> expr2vfd = mthSumm.pp2VarNamesFlowData.get(insnPP);
			
			// What follows: must be some of the possible Expression type names
			String nextElem = accessPath.get(0);
			if (nextElem.equals("[]")) {
				return (expr2vfd.isEmpty());
			} else if (nextElem.startsWith("size#")) {
				int expectedSize = Integer.parseInt(nextElem.substring(5));
				return (expr2vfd.size() == expectedSize);
			} else {
				// The next few options need to intepret negation here
				boolean isNegated = false;
				String tgtExprStr = nextElem;
				// Example: "!local3" is satisfied only when a matching key exists and maps to
				// null. If no key matches at all, the result is false even when negated.
				if (nextElem.startsWith("!")) {
					isNegated = true;
					tgtExprStr = tgtExprStr.substring(1);
				}
				
				for (Expression expr : expr2vfd.keySet()) {
					// Local variable name, compared as a whole
					if (tgtExprStr.startsWith("local") && expr instanceof LocalVarExpression) {
						LocalVarExpression lvExpr = (LocalVarExpression) expr;
						if (lvExpr.varName.equals(tgtExprStr)) {
							VarFlowData vfd = expr2vfd.get(lvExpr);
							
							if (isNegated) {
								return (vfd == null);
							} else {
								accessPath.remove(0);
								return exploreVarFlowData(accessPath, vfd);
							}
						}
					}
					
					// Fully qualified (dotted) class name
					// newobj#class.name
					if (tgtExprStr.startsWith("newobj#") && expr instanceof NewObjectExpression) {
						NewObjectExpression noExpr = (NewObjectExpression) expr;
						// Strip the prefix to get the class name
						String tgtClassName = tgtExprStr.substring(7);
						if (noExpr.className.getAsString().equals(tgtClassName)) {
							VarFlowData vfd = expr2vfd.get(noExpr);
							
							if (isNegated) {
								return (vfd == null);
							} else {
								accessPath.remove(0);
								return exploreVarFlowData(accessPath, vfd);
							}
						}
					}
					
					// Returned Method#Signature
					// retval#method.signature
					if (tgtExprStr.startsWith("retval#") && expr instanceof ReturnValueExpression) {
						ReturnValueExpression rvExpr = (ReturnValueExpression) expr;
						// Strip the prefix to get the method signature
						String tgtMethodSig = tgtExprStr.substring(7);
						if (rvExpr.methodSig.equals(tgtMethodSig)) {
							VarFlowData vfd = expr2vfd.get(rvExpr);
							
							if (isNegated) {
								return (vfd == null);
							} else {
								accessPath.remove(0);
								return exploreVarFlowData(accessPath, vfd);
							}
						}
					}
				}
				
				// The loop returns at the first key that matches, so keys after it are never
				// examined.
				return false;
			}
		} else {
			// We don't know how to process other types of elements, so we pass them
			return true;
		}
	}
	
	/**
	 * Explores and checks for existence the elements of access path describing one VarFlowData record.
	 * @param accessPath decomposed list of the remaining elements of accessPath to check.
	 * @param vfd VarFlowData record associated to checking the current access path position.
	 * @return true if the expected path is fulfilled, false otherwise.
	 */
	public static boolean exploreVarFlowData(List<String> accessPath, VarFlowData vfd) {
		// Remove the first element from the list
		String curElem = accessPath.remove(0);
		
		// Test for unknown VarFlowData
		if (curElem.equals("()")) {
			// "()" means a record with no data sources and no concrete strings.
			if (vfd.getDataSources().isEmpty() && vfd.getConcreteStringValues().isEmpty()) {
				return true;
			} else {
				return false;
			}
		}
		
		// Check against list of data sources as stored directly in VarFlowData
		if (curElem.equals("rs")) {
			String nextElem = accessPath.get(0);
			if (nextElem.equals("[]")) {
				return (vfd.getDataSources().isEmpty());
			}
			
			// Only ResultColumnID sources are considered. Other source types are skipped.
			for (FlowDataSourceID dsID : vfd.getDataSources()) {
				ResultColumnID rcolID = null;
				if (dsID instanceof ResultColumnID) {
					rcolID = (ResultColumnID) dsID;
				} else {
					continue;
				}
				
				// What follows next: Either query or byname/index
				if (nextElem.equals("rset")) {
					// Check that we have the same result set object in flow data
					List<String> copyAccPath = new ArrayList<String>(accessPath);
					// Also withdraw rset class here
					copyAccPath.remove(0);
					boolean testRes = exploreResultSetID(copyAccPath, rcolID.resultObjID);
					if (testRes) {
						return true;
					}
				}
				if (nextElem.startsWith("cid#")) {
					String tgtColID = nextElem.substring(4);
					// "cid#null" matches a column identified without a name or index, that is,
					// where columnID is null.
					if (tgtColID.equals("null")) {
						if (rcolID.columnID == null) {
							return true;
						} else {
							continue;
						}
					}
					
					if (tgtColID.equals(rcolID.columnID)) {
						return true;
					}
				}
			}
			
			return false;
		} else if (curElem.equals("cs")) {
			String nextElem = accessPath.get(0);
			if (nextElem.equals("[]")) {
				return (vfd.getConcreteStringValues().isEmpty());
			}
			
			// No recognised concrete strings apart from an empty set
			return false;
		}
		
		// Check against maybe string flag
		if (curElem.startsWith("ms#")) {
			String tgtMaybeValueStr = curElem.substring(3);
			// Any suffix other than "true" or "false" never matches.
			if (tgtMaybeValueStr.equals("true") && vfd.getMaybeStringFlag()) return true;
			if (tgtMaybeValueStr.equals("false") && !vfd.getMaybeStringFlag()) return true;
			
			return false;
		}

		// Check against attributes present in VarFlowData
		if (curElem.equals("attr")) {
			// The element after "attr" names the attribute, for example "jdbc:psi".
			String nextElem = accessPath.get(0);
			
			for (Map.Entry<String, Set<Object>> me : vfd.getAttributes().entrySet()) {
				String attrName = me.getKey();
				Set<Object> attrValues = me.getValue();
				
				if (!nextElem.equals(attrName)) {
					continue;
				}
				
				// Withdraw the parameter class we are testing for
				accessPath.remove(0);
				
				if (attrName.equals("jdbc:psi")) {
					for (Object obj : attrValues) {
						// The values of this attribute are cast without a check, so a value of any
						// other type throws ClassCastException.
						ParameterizedStatementInfo psi = (ParameterizedStatementInfo) obj;
						boolean testRes = exploreParamStmtInfo(new ArrayList<String>(accessPath), psi);
						if (testRes) {
							return true;
						}
					}
					
					return false;
				}
				
				if (attrName.equals("jdbc:cna")) {
					for (Object obj : attrValues) {
						ConnectionAssociations cna = (ConnectionAssociations) obj;
						boolean testRes = exploreConnAssoc(new ArrayList<String>(accessPath), cna);
						if (testRes) {
							return true;
						}
					}
					
					return false;
				}
				
				// Other strange stuff other than JDBC attribute is not processed now
			}
		}
		
		// Unknown elements and unhandled attribute names end here as a failure.
		return false;
	}
	
	
	/**
	 * Explores and checks for existence the elements of access path describing one ParameterizedStatementInfo record.
	 * @param accessPath decomposed list of the remaining elements of accessPath to check.
	 * @param psi ParameterizedStatementInfo record associated to checking the current access path position.
	 * @return true if the expected path is fulfilled, false otherwise.
	 */
	public static boolean exploreParamStmtInfo(List<String> accessPath, ParameterizedStatementInfo psi) {
		// Remove the first element from the list
		String curElem = accessPath.remove(0);
		
		// Test for unknown parameter class
		if (curElem.equals("()")) {
			if (psi.sqlCommands.isEmpty() && psi.paramIdx2FlowData.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}
		
		// Test for statement type here
		if (curElem.startsWith("type#")) {
			String tgtTypeStr = curElem.substring(5);
			// One-letter codes: U is Unknown, P is Prepared and C is Callable. Any other code
			// fails.
			if (tgtTypeStr.equals("U") && psi.stmtType == ParameterizedStatementInfo.Type.Unknown) return true;
			if (tgtTypeStr.equals("P") && psi.stmtType == ParameterizedStatementInfo.Type.Prepared) return true;
			if (tgtTypeStr.equals("C") && psi.stmtType == ParameterizedStatementInfo.Type.Callable) return true;
			
			return false;
		}
		
		// SQL command string
		if (curElem.equals("sql")) {
			String nextElem = accessPath.get(0);
			if (nextElem.equals("[]")) {
				return (psi.sqlCommands.isEmpty());
			}
			
			// No recognised SQL commands apart from an empty set
			return false;
		}
		
		// Test for parameter flow data
		if (curElem.equals("args")) {
			String nextElem = accessPath.get(0);
			// The argument map is written as "{}", unlike the "[]" used for sets.
			if (nextElem.equals("{}")) {
				return (psi.paramIdx2FlowData.isEmpty());
			}
			
			// No parameter-index map apart from an empty set
			return false;
		}
			
		return false;
	}
	

	/**
	 * Explores and checks for existence the elements of access path describing one ConnectionAssociations record.
	 * @param accessPath decomposed list of the remaining elements of accessPath to check.
	 * @param cna ConnectionAssociations record associated to checking the current access path position.
	 * @return true if the expected path is fulfilled, false otherwise.
	 */
	public static boolean exploreConnAssoc(List<String> accessPath, ConnectionAssociations cna) {
		// Remove the first element from the list
		String curElem = accessPath.remove(0);
		
		// Check configuration string
		if (curElem.equals("cfg")) {
			String nextElem = accessPath.get(0);
			if (nextElem.equals("[]")) {
				return (cna.configStrings.isEmpty());
			}
			
			// No recognised configuration strings apart from an empty set
			return false;
		}
		// "cfg#value" tests membership of one exact configuration string, while plain "cfg" only
		// supports "[]".
		if (curElem.startsWith("cfg#")) {
			String tgtConfigStr = curElem.substring(4);
			if (cna.configStrings.contains(tgtConfigStr)) {
				return true;
			} else {
				return false;
			}
		}
		
		// Check executed SQL command string
		if (curElem.equals("sql")) {
			String nextElem = accessPath.get(0);
			if (nextElem.equals("[]")) {
				return (cna.sqlCommands.isEmpty());
			}
			
			// No recognised executed SQL commands apart from an empty set
			return false;
		}
		if (curElem.startsWith("sql#")) {
			String tgtStmtStr = curElem.substring(4);
			if (cna.sqlCommands.contains(tgtStmtStr)) {
				return true;
			} else {
				return false;
			}
		}
		
		// Check for possible query results
		if (curElem.equals("qres")) {
			String nextElem = accessPath.get(0);
			if (nextElem.equals("[]")) {
				return (cna.queryResults.isEmpty());
			}
			
			for (ResultSetID rsetID : cna.queryResults) {
				// Process the query result structure for each of the available items
				List<String> copyAccPath = new ArrayList<String>(accessPath);
				// The element right after "qres" is dropped before the remainder is matched
				// against each result set.
				copyAccPath.remove(0);
				
				boolean testRes = exploreResultSetID(copyAccPath, rsetID);
				if (testRes) {
					return true;
				}
			}
			
			// Found nothing before
			return false;
		}
		
		return false;
	}
	
	/**
	 * Explores and checks for existence the elements of access path describing one ResultSetID record.
	 * @param accessPath decomposed list of the remaining elements of accessPath to check.
	 * @param rsetID ResultSetID record associated to checking the current access path position.
	 * @return true if the expected path is fulfilled, false otherwise.
	 */
	public static boolean exploreResultSetID(List<String> accessPath, ResultSetID rsetID) {
		// Remove the first element from the list
		String curElem = accessPath.remove(0);
		
		// Check for query string as passed 
		if (curElem.startsWith("sql#")) {
			// "sql#" is followed by one wrapping character at each end, so "sql#(select 1)" gives
			// "select 1".
			String tgtQueryStr = curElem.substring(5, curElem.length() - 1);
			if (tgtQueryStr.equals(rsetID.sqlQuery)) {
				return true;
			}
		}
		
		// Check for program point
		if (curElem.startsWith("exec#")) {
			// Example: "exec#(pp)" gives "pp", which is compared with the toString of the
			// execution point.
			String tgtProgPointStr = curElem.substring(6, curElem.length() - 1);
			if (tgtProgPointStr.equals(rsetID.ppQueryExec.toString())) {
				return true;
			}
		}
		
		return false;
	}

}
