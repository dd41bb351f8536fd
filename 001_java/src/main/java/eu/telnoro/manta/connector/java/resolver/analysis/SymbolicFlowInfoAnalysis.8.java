package eu.telnoro.manta.connector.java.resolver.analysis;
import com.ibm.wala.classLoader.IMethod;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExecutionVisitor;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.FieldAccessExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.LocalVarExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ReturnValueExpression;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;
import eu.telnoro.manta.connector.java.resolver.LibraryFlowAnalysisPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds flow summaries per method signature and invocation context, plus the callbacks for which
 * plug-ins request flow data on each library method.
 */
public class SymbolicFlowInfoAnalysis
{
	/**
	 * Context for doing static analysis.
	 */
	private StaticAnalysisContext     staCtx;

	/**
	 * Method signature x calling context to summary mapping.
	 */	
	private Map<String, Map<InvocationContext, MethodFlowSummary>> mthSig2InvokeCtxSummary;
	
	/**
	 * For library method calling signatures string, set of signatures of callback methods
	 * for which the plug-in requests flow information.
	 */
	private Map<String, Set<String>>  pluginsMthSig2FlowInfoRequests;

	/**
	 * Class used to collect flow information when walking the program in a symbolic manner.
	 */
	class FlowInformationCollector implements ExecutionVisitor
	{
		
		/**
		 * Context for doing static analysis.
		 */
		private StaticAnalysisContext             staCtx;

		/**
		 * Carries flow information collected so far on the execution across the program.
		 */
		private FlowInformationState              currentFlowState;
		
		/**
		 * Introduces a piece of framework data in a field of an object.
		 * 
		 * @param curPP program point of instruction
		 * @param tgtObj object whose field is updated
		 * @param fieldExpr field expression
		 */
		private void propagateFrameworkDataSourcesFromObjectToField(ProgramPoint curPP, Expression tgtObj, FieldAccessExpression fieldExpr)
		{
			// Get flow data of target object.
			VarFlowData tgtObjVFD = currentFlowState.curExpr2FlowData.get(tgtObj);
			// With no recorded data for the object, a fresh VarFlowData(true) stands in, so the
			// loop sees only what such an instance carries.
			if (tgtObjVFD == null) {
				tgtObjVFD = new VarFlowData(true);
			}

			// Get flow data of the updated field.
			VarFlowData fieldExprVFD = currentFlowState.curExpr2FlowData.get(fieldExpr);
			if (fieldExprVFD == null) {
				fieldExprVFD = new VarFlowData(true);
			} else {
				// Copied so that adding sources below leaves untouched any instance that other
				// expressions or saved states may still hold.
				fieldExprVFD = fieldExprVFD.copy();
			}

			// For each piece of framework data in the target object introduce a piece in the field.
			for (FlowDataSourceID dsID : tgtObjVFD.getDataSources())
			{
				DataEndpointFieldID tgtObjDFID = null;
				// Only field-level endpoint sources are carried into the field. Sources of any
				// other kind in the object add nothing to it.
				if (dsID instanceof DataEndpointFieldID)
				{
					tgtObjDFID = (DataEndpointFieldID) dsID;
					DataEndpointFieldID fieldExprDFID = null;
					// A monitored field gets its own field identity under the same data object.
					// Any other field inherits the identity of the object it was read from, so an
					// unmonitored field keeps the object's tracking.
					if (tgtObjDFID.dataObjID.permittedFieldNames.contains(fieldExpr.fieldName)) {
						// Directly "drilling down" when changed field is among monitored ones.
						fieldExprDFID = new DataEndpointFieldID(tgtObjDFID.dataObjID, fieldExpr.fieldName);
					} else {
						// Copying the field data from the original object. 
						fieldExprDFID = new DataEndpointFieldID(tgtObjDFID.dataObjID, tgtObjDFID.fieldID);
					}
					// Each derived source records where it was retrieved, so later reports can
					// point back to this instruction.
					fieldExprDFID.retrievedAtPPs.add(curPP);
					fieldExprVFD.addDataSource(fieldExprDFID);
				}
			}

			// The field's entry is always replaced, even when no source was added.
			currentFlowState.curExpr2FlowData.put(fieldExpr, fieldExprVFD);
		}
		
		/**
		 * Creates an instance of description of a library method call.
		 * 
		 * @param callerPP program point of the call
		 * @param methodSig callee method signature
		 * @param rcvObj receiver object expression
		 * @param arguments argument expressions
		 * @param retValue return value expression
		 * @return created library call description
		 * @throws Exception thrown when raised from FlowAnalysisUtils
		 */
		private LibraryFlowAnalysisPlugin.LibraryMethodCallDescription prepareLibraryMethodCallDescription(ProgramPoint callerPP, String methodSig, Expression rcvObj, List<Expression> arguments, ReturnValueExpression retValue) throws Exception
		{
			// Create description with empty callbacks.
			LibraryFlowAnalysisPlugin.LibraryMethodCallDescription mthCallDesc = new LibraryFlowAnalysisPlugin.LibraryMethodCallDescription(callerPP, methodSig, rcvObj, arguments, retValue);
			// Both maps are always set, so plug-ins get empty maps rather than null when no
			// callbacks were requested.
			mthCallDesc.callbackMthSig2ExprFlowData = new HashMap<String, Map<Expression, VarFlowData>>();
			mthCallDesc.callbackMthSig2ReturnExprs = new HashMap<String, Set<Expression>>();

			// Plug-ins must express in advance for which callbacks of a method they request flow information.
			Set<String> reqCbMthSigs = pluginsMthSig2FlowInfoRequests.get(methodSig);
			// A library method that no plug-in asked about gets a description with empty callback
			// maps.
			if (reqCbMthSigs != null)
			{
				// Retrieve expression flow data for each callback.
				for (String cbMthSig : reqCbMthSigs)
				{
					// Resolve all concrete implementations of the callback.
					Set<String> implCallbackMethodSigs = FlowAnalysisUtils.getAllConcreteImplMethods(cbMthSig, true, staCtx);

					// Sum flow data from all method implementations.
					Map<Expression, VarFlowData> cbMthExpr2FlowData = new HashMap<Expression, VarFlowData>();
					Set<Expression> cbMthReturnExprs = new HashSet<Expression>();
					for (String implCbMthSig : implCallbackMethodSigs)
					{
						// Summaries of every implementation under every invocation context are
						// merged, so the callback data over-approximates all of them.
						Map<InvocationContext, MethodFlowSummary> implCallbackMthSummaries = getSummariesForMethod(implCbMthSig);
						for (MethodFlowSummary implCbMthSumm : implCallbackMthSummaries.values())
						{
							Map<Expression, VarFlowData> implCbSummExpr2FlowData = FlowAnalysisUtils.createMethodResultFlowDataFromSummary(implCbMthSumm, staCtx);
							FlowAnalysisUtils.mergeSetsOfExprFlowData(cbMthExpr2FlowData, implCbSummExpr2FlowData);
							cbMthReturnExprs.addAll(implCbMthSumm.returnLoc2Expr.values());
						}						
					}
					
					// Results are keyed by the requested callback signature, not by the
					// implementation signatures they came from.
					mthCallDesc.callbackMthSig2ExprFlowData.put(cbMthSig, cbMthExpr2FlowData);
					mthCallDesc.callbackMthSig2ReturnExprs.put(cbMthSig, cbMthReturnExprs);
				}
			}

			return mthCallDesc;
		}
		
		/**
		 * Processes call of a method with identity-like flow effects.
		 * 
		 * @param rcvObj receiver object
		 * @param arguments arguments
		 * @param retValue return value
		 * @param isStaticCall {@code true} if static call
		 */
		private void processLibraryMethodWithIdentityEffects(Expression rcvObj, List<Expression> arguments, ReturnValueExpression retValue, boolean isStaticCall)
		{
			// A static call without arguments has no receiver and no input, so only the return
			// value gets fresh data.
			if (isStaticCall && arguments.size() == 0) {
				// Weird method with identity-like effects, but does not receive any data, resulting flow
				// states should not change.
				if (retValue != null) {
					VarFlowData retValVFD = new VarFlowData(true);
					// Empty strings from unrelated sources would otherwise merge into one value.
					FlowAnalysisUtils.checkForEmptyStringsMakeUndefined(retValVFD); // -- avoid empty strings from various sources getting into one basket					
					
					currentFlowState.curExpr2FlowData.put(retValue, retValVFD);
				}				
			} else {
				// Creating new flow data for retval and receiver from nothing to avoid mixing of
				// different instance flows.
				// Overapproximating in such a way that the retval gets all what is in the receiver
				// and the arguments, and the receiver gets all what is in itself and all the arguments
				// (to model things that the identity method adds to the receiver object).
				VarFlowData retValVFD = new VarFlowData(true);
				// Fresh instances are joined rather than mutating existing ones, so flows of other
				// instances sharing the old data are not mixed in.
				VarFlowData newRcvObjVFD = new VarFlowData(true); // receiver's flow state is always changed
				FlowAnalysisUtils.checkForEmptyStringsMakeUndefined(retValVFD); // -- avoid empty strings from various sources getting into one basket

				// Start with receiver.
				VarFlowData rcvObjVFD = currentFlowState.curExpr2FlowData.get(rcvObj);
				// Missing receiver data is created and stored, so later reads of the receiver see
				// the same instance that was joined here.
				if (rcvObjVFD == null) {
					rcvObjVFD = createMissingFlowData(rcvObj);
					currentFlowState.curExpr2FlowData.put(rcvObj, rcvObjVFD);
				}
				
				retValVFD.joinWith(rcvObjVFD);
				newRcvObjVFD.joinWith(rcvObjVFD);

				// Continue with actual arguments.
				for (Expression actualArgExpr : arguments)
				{
					// Join flow data of all expressions covered by the argument.
					Set<Expression> coveredExpressions = resolveCoveredExpressions(actualArgExpr);
					for (Expression cvdExpr : coveredExpressions)
					{
						VarFlowData exprVFD = currentFlowState.curExpr2FlowData.get(cvdExpr);
						if (exprVFD == null) {
							exprVFD = createMissingFlowData(cvdExpr);
							currentFlowState.curExpr2FlowData.put(cvdExpr, exprVFD);
						}
						retValVFD.joinWith(exprVFD);
						newRcvObjVFD.joinWith(exprVFD);						
					}

					// Also join flow data of summary expressions of the argument, where present.
					Set<Expression> summaryExprs = FlowAnalysisUtils.resolveSummaryExpressions(actualArgExpr);
					for (Expression summExpr : summaryExprs)
					{
						VarFlowData summVFD = currentFlowState.curExpr2FlowData.get(summExpr);
						// Summary expressions are only joined when data already exists. Unlike
						// covered expressions, they are never created here.
						if (summVFD != null) {
							retValVFD.joinWith(summVFD);
							newRcvObjVFD.joinWith(summVFD);
						}
					}
				}

				// Void methods have no return value to record.
				if (retValue != null) {
					currentFlowState.curExpr2FlowData.put(retValue, retValVFD);
				}
				currentFlowState.curExpr2FlowData.put(rcvObj, newRcvObjVFD);
			}					
		}

		/**
		 * Processes string manipulation methods.
		 * 
		 * @param curPP program point of instruction
		 * @param methodSig signature of the invoked method
		 * @param rcvObj receiver object
		 * @param arguments arguments
		 * @param retValue return value
		 */
		private void processStringMethod(ProgramPoint curPP, String methodSig, Expression rcvObj, List<Expression> arguments, ReturnValueExpression retValue)
		{
			// Assign also the retval when String.trim() or String.charAt() gets called,
			// otherwise we lose track of monitored substrings when the string gets trimmed.
			// We do it by simply replacing the new substring expression by the one that was
			// being trimmed, that way all consequent tracking information is kept.
			if (methodSig.startsWith("java.lang.String.trim") || methodSig.startsWith("java.lang.String.charAt"))
			{
				// The result of trim() or charAt() takes over the receiver's tracked access paths
				// and flow data, so substrings stay monitored.
				Expression origStr = rcvObj;
				// Keep access path assignments that may get lost while assigning one string to another.
				propagateTrackedAccessPathsOverLocalAssignment(curPP, retValue, origStr);
				propagateFlowDataOverLocalAssignment(curPP, retValue, origStr);
			}
			// Assign also the 3rd argument's string when String.getChars() gets called.
			if (methodSig.startsWith("java.lang.String.getChars"))
			{
				Expression origStr = rcvObj;
				// Index 2 of String.getChars(srcBegin, srcEnd, dst, dstBegin) is the destination
				// char array, which receives the receiver's data.
				Expression tgtStr = arguments.get(2);
				// Keep access path assignments that may get lost while assigning one string to another.
				propagateTrackedAccessPathsOverLocalAssignment(curPP, tgtStr, origStr);
				propagateFlowDataOverLocalAssignment(curPP, tgtStr, origStr);
			}
		}

		/**
		 * Processes methods for string building.
		 * 
		 * @param methodSig signature of the invoked method
		 * @param rcvObj receiver object
		 * @param arguments arguments
		 * @param retValue return value
		 */
		private void processStringBuildingMethod(String methodSig, Expression rcvObj, List<Expression> arguments, ReturnValueExpression retValue)
		{
			// Initializing e.g. StringBuilder.
			if (   methodSig.startsWith("java.lang.String.<init>()")
				|| methodSig.startsWith("java.lang.StringBuilder.<init>()")
				|| methodSig.startsWith("java.lang.StringBuffer.<init>()"))
			{
				// Shared data is copied before the fragment list is set, so other holders of the
				// old instance keep their fragments.
				VarFlowData rcvObjVFD = currentFlowState.curExpr2FlowData.get(rcvObj);
				if (rcvObjVFD == null) {
					rcvObjVFD = createMissingFlowData(rcvObj);
				} else {
					rcvObjVFD = rcvObjVFD.copy();
				}
				currentFlowState.curExpr2FlowData.put(rcvObj, rcvObjVFD);
				List<VarFlowData> fragmentVFDs = new ArrayList<VarFlowData>();
				// A no-argument constructor starts with an empty fragment list, dropping any
				// fragments left from earlier use of the expression.
				rcvObjVFD.setStringConstrFragments(fragmentVFDs);
			}

			// Initializing e.g. String from another e.g. String.
			if (methodSig.startsWith("java.lang.String.<init>(Ljava/lang"))
			{
				Expression strExpr = arguments.get(0);
				VarFlowData strExprVFD = currentFlowState.curExpr2FlowData.get(strExpr);
				strExprVFD = createMissingFlowData(strExpr, strExprVFD);
				VarFlowData rcvObjVFD = currentFlowState.curExpr2FlowData.get(rcvObj);
				if (rcvObjVFD == null) {
					rcvObjVFD = createMissingFlowData(rcvObj);
				} else {
					rcvObjVFD = rcvObjVFD.copy();
				}
				currentFlowState.curExpr2FlowData.put(rcvObj, rcvObjVFD);

				List<VarFlowData> fragmentVFDs = strExprVFD.getStringConstrFragments();
				// An argument that has fragments is first merged into one value. An argument
				// without fragments is joined as a whole.
				if (!fragmentVFDs.isEmpty()) {
					rcvObjVFD.joinWith(FlowAnalysisUtils.mergeStringConstrFragments(fragmentVFDs));
				} else {
					rcvObjVFD.joinWith(strExprVFD);
				}
			}

			// Initializing e.g. StringBuilder.
			if (   methodSig.startsWith("java.lang.StringBuilder.<init>(Ljava/lang")
				|| methodSig.startsWith("java.lang.StringBuffer.<init>(Ljava/lang"))
			{
				Expression strExpr = arguments.get(0);
				VarFlowData strExprVFD = currentFlowState.curExpr2FlowData.get(strExpr);
				strExprVFD = createMissingFlowData(strExpr, strExprVFD);
				VarFlowData rcvObjVFD = currentFlowState.curExpr2FlowData.get(rcvObj);
				if (rcvObjVFD == null) {
					rcvObjVFD = createMissingFlowData(rcvObj);
				} else {
					rcvObjVFD = rcvObjVFD.copy();
				}
				currentFlowState.curExpr2FlowData.put(rcvObj, rcvObjVFD);

				// A builder created from a string starts with exactly one fragment, the argument's
				// data, replacing any earlier fragments.
				List<VarFlowData> fragmentVFDs = new ArrayList<VarFlowData>();
				fragmentVFDs.add(strExprVFD);
				rcvObjVFD.setStringConstrFragments(fragmentVFDs);
			}

			// Filling e.g. StringBuilder with additional data.
			if (methodSig.startsWith("java.lang.StringBuilder.append") || methodSig.startsWith("java.lang.StringBuffer.append"))
			{
				Expression strExpr = arguments.get(0);
				VarFlowData strExprVFD = currentFlowState.curExpr2FlowData.get(strExpr);
				strExprVFD = createMissingFlowData(strExpr, strExprVFD);
				// Done before adding the fragment, so empty appends do not make the whole built
				// string undefined.
				FlowAnalysisUtils.checkForEmptyStringsMakeUndefined(strExprVFD); // -- avoid empty strings from various sources getting into one StringBuilder, turning it into _undefined_
				
				VarFlowData rcvObjVFD = currentFlowState.curExpr2FlowData.get(rcvObj);
				if (rcvObjVFD == null) {
					rcvObjVFD = createMissingFlowData(rcvObj);
				} else {
					rcvObjVFD = rcvObjVFD.copy();
				}
				currentFlowState.curExpr2FlowData.put(rcvObj, rcvObjVFD);
				// Each append adds one fragment in call order. The merge at toString() sees them
				// in that order.
				rcvObjVFD.addStringConstrFragment(strExprVFD);

				// retVal is kept on 'this' at Java.
				currentFlowState.curExpr2FlowData.put(retValue, rcvObjVFD);
			}

			// Have to build resulting strings in each usage.
			if (methodSig.startsWith("java.lang.StringBuilder.toString") || methodSig.startsWith("java.lang.StringBuffer.toString"))
			{
				VarFlowData rcvObjVFD = currentFlowState.curExpr2FlowData.get(rcvObj);
				if (rcvObjVFD == null) {
					rcvObjVFD = createMissingFlowData(rcvObj);
					currentFlowState.curExpr2FlowData.put(rcvObj, rcvObjVFD);
				}
				List<VarFlowData> fragmentVFDs = rcvObjVFD.getStringConstrFragments();
				// Fragments are merged on every toString() call, so appends after an earlier
				// toString() show up in later results.
				VarFlowData resultStrVFD = FlowAnalysisUtils.mergeStringConstrFragments(fragmentVFDs);
				currentFlowState.curExpr2FlowData.put(retValue, resultStrVFD);
			}
		}
	}
	
	/**
	 * Creates an expression representing a local variable holding a formal argument value.
	 * 
	 * @param mth argument's method
	 * @param varIndex index of the argument in instruction
	 * @param varSlot slot number of the argument holding value
	 * @return created expression
	 */
	public LocalVarExpression createMethodFormalArgumentExpr(IMethod mth, int varIndex, int varSlot)
	{
		return FlowAnalysisUtils.createMethodFormalArgumentExpr(mth, varIndex, varSlot, staCtx);
	}
	
	/**
	 * Prints processed method summaries, used mainly for debugging analyzer's results.
	 * 
	 * @param onlyScopeEnds if {@code true}, only summaries at program points where variable scope ends are printed,
	 *        otherwise all their program points are printed
	 */
	public void printMethodSummaries(boolean onlyScopeEnds)
	{
		System.out.println("METHOD SUMMARIES");
		System.out.println("=================");

		// Signatures are sorted so the output order is stable between runs.
		Set<String> methodSigs = new TreeSet<String>();
		methodSigs.addAll(mthSig2InvokeCtxSummary.keySet());
		for (String mthSig : methodSigs)
		{
			Map<InvocationContext, MethodFlowSummary> mthSummaries = mthSig2InvokeCtxSummary.get(mthSig);
			// Methods without any summary print nothing, not even their signature.
			if (mthSummaries.isEmpty()) {
				continue;
			}
			System.out.println(mthSig);

			for (Map.Entry<InvocationContext, MethodFlowSummary> meCS : mthSummaries.entrySet())
			{
				InvocationContext mthCtx = meCS.getKey();
				System.out.println("\t invocation context:");
				// A summary may be stored under a null invocation context. Only the heading is
				// printed for it.
				if (mthCtx != null) {
					mthCtx.printWithTabs(2);
				}

				MethodFlowSummary mthSumm = meCS.getValue();
				// The program points of all summary maps are joined and sorted, so each point
				// prints once even when several maps have entries for it.
				TreeSet<ProgramPoint> mthPPs = new TreeSet<ProgramPoint>();
				mthPPs.addAll(mthSumm.pp2VarNamesFlowData.keySet());
				mthPPs.addAll(mthSumm.pp2ExecutedJDBCStmts.keySet());
				mthPPs.addAll(mthSumm.pp2ExecutedJDBCQueries.keySet());
				mthPPs.addAll(mthSumm.pp2ExecutedJDBCUpdates.keySet());
				mthPPs.addAll(mthSumm.pp2FrameworkQueries.keySet());
				mthPPs.addAll(mthSumm.pp2FrameworkUpdates.keySet());

				for (ProgramPoint pp : mthPPs)
				{
					// With onlyScopeEnds set, points outside varScopeEndPPs are skipped entirely,
					// including their query and update entries.
					if (onlyScopeEnds && !mthSumm.varScopeEndPPs.contains(pp)) {
						continue;
					}
					System.out.println("\t pp: " + pp);
					System.out.println("\t\t vars flow data:");
					Map<Expression, VarFlowData> expr2FlowData = mthSumm.pp2VarNamesFlowData.get(pp);
					if (expr2FlowData != null)
					{
						// Sorted by string form for readable output. Expressions with equal
						// strings share one line, the later entry replacing the earlier.
						Map<String, VarFlowData> exprStr2FlowData = new TreeMap<String, VarFlowData>();
						for (Map.Entry<Expression, VarFlowData> me : expr2FlowData.entrySet())
						{
							// A null key has no string form to sort by, so it is skipped.
							if (me.getKey() == null) {
								continue;
							}
							exprStr2FlowData.put(me.getKey().toString(), me.getValue());
						}

						for (Map.Entry<String, VarFlowData> meS2V : exprStr2FlowData.entrySet())
						{
							String exprStr = meS2V.getKey();
							VarFlowData exprVFD = meS2V.getValue();
							System.out.println("\t\t\t " + exprStr + ": " + exprVFD);
						}
					}
			
					Expression execStmtObj = mthSumm.pp2ExecutedJDBCStmts.get(pp);
					if (execStmtObj != null) {
						System.out.println("\t\t executed statement object: " + execStmtObj);
					}
					Expression execQuery = mthSumm.pp2ExecutedJDBCQueries.get(pp);
					if (execQuery != null) {
						System.out.println("\t\t executed query: " + execQuery);
					}
					Expression execUpdateCmd = mthSumm.pp2ExecutedJDBCUpdates.get(pp);
					if (execUpdateCmd != null) {
						System.out.println("\t\t executed update command: " + execUpdateCmd);
					}

					VarFlowData framQueryVFD = mthSumm.pp2FrameworkQueries.get(pp);
					if (framQueryVFD != null) {
						System.out.println("\t\t framework query var flow data: " + framQueryVFD);
					}
					VarFlowData framUpdateVFD = mthSumm.pp2FrameworkUpdates.get(pp);
					if (framUpdateVFD != null) {
						System.out.println("\t\t framework update var flow data: " + framUpdateVFD);
					}
				}

				System.out.println("\t library callbacks:");
				for (String cb : mthSumm.libraryCallbacks) {
					System.out.println("\t\t " + cb);
				}
			}
		}
	}
}
