package eu.telnoro.manta.connector.java.resolver.analysis;

import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.types.TypeReference;
import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.analysis.SymbolicAliasingAnalysis;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ArithmeticExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ArrayAccessExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ConstantExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExecutionVisitor;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExpressionUtils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.FieldAccessExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.LocalVarExpression;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;
import cz.cuni.mff.d3s.manta.wala.WALAUtils;

import eu.telnoro.manta.connector.java.model.flowgraph.Attributes;
import eu.telnoro.manta.connector.java.resolver.FrameworkAnalysisPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects flow information for expressions during symbolic execution and builds call-site
 * descriptions for framework analysis plugins. It consults the aliasing and numeric constant
 * analyses along the way.
 */
public class SymbolicFlowInfoAnalysis {

	private StaticAnalysisContext staCtx;

	/**
	 * Maps a called method signature to the callback method signatures whose flow information
	 * plugins request at its call sites.
	 */
	private Map<String, Set<String>> pluginsMthSig2FlowInfoRequests;

	private SymbolicAliasingAnalysis aliasAnalysis;

	private NumericConstantsAnalysis numAnalysis;

	/**
	 * Visitor that fills one method's flow summary. Every helper reads and updates
	 * currentFlowState, so that state must be set before any helper is called.
	 */
	class FlowInformationCollector implements ExecutionVisitor {
		/** Static analysis context for the currently processed class. */
		private StaticAnalysisContext staCtx;

		/** Flow summary to fill while analyzing a method. */
		private MethodFlowSummary mthSumm;

		/** Access expressions to track in the current method. */
		private Set<Expression> mthTrackedAccessExprs;

		/** Current execution state of the analysis. All methods operate with this variable. */
		private FlowInformationState currentFlowState;

		/**
		 * A dumb method just to propagate the flow information to the view of the assigned expression.
		 */
		private void propagateExpressionFlowDataToView(Expression srcExpr, Expression tgtViewExpr) {
			VarFlowData srcVFD = currentFlowState.curExpr2FlowData.get(srcExpr);
			// The target view gets the very same VarFlowData instance as the source, not a copy,
			// so anything later recorded in that object is visible under both expressions.
			VarFlowData tgtViewVFD = srcVFD;
			currentFlowState.curExpr2FlowData.put(tgtViewExpr, tgtViewVFD);
		}

		/**
		 * Stores the current execution state of the analysis.
		 * @param pp Program point where to store the information.
		 */
		private void saveCurrentFlowData(ProgramPoint pp) {
			// A fresh map is built so that later puts into curExpr2FlowData do not change what is
			// stored for this program point. The VarFlowData values themselves are shared with the
			// live state, not copied.
			Map<Expression, VarFlowData> cvfd = new HashMap<Expression, VarFlowData>();
			for (Map.Entry<Expression, VarFlowData> me : currentFlowState.curExpr2FlowData.entrySet()) {
				Expression expr = me.getKey();
				VarFlowData vfd = me.getValue();
				cvfd.put(expr, vfd);
			}
			mthSumm.pp2VarNamesFlowData.put(pp, cvfd);
		}

		/**
		 * Makes sure that the current flow state knows about the given expression, and initializes the flow data if it does not.
		 * @param expr expression to check and initialize
		 */
		private void checkForEmptyFlowDataInit(Expression expr) {
			// Existing flow data is left untouched; only an expression not yet in the state gets a
			// fresh VarFlowData(true).
			if (!currentFlowState.curExpr2FlowData.containsKey(expr)) {
				VarFlowData exprVFD = new VarFlowData(true);
				currentFlowState.curExpr2FlowData.put(expr, exprVFD);
			}
		}

		/**
		 * Merges the flow data of an arithmetic expression based on the flow data of the operands.
		 * @param arithmExpr Arithmetic expression for which we want to create the flow data.
		 * @return Flow data for the expression, filled with information about its operands.
		 */
		private VarFlowData mergeFlowDataForOperands(ArithmeticExpression arithmExpr) {
			return FlowAnalysisUtils.mergeFlowDataForOperands(arithmExpr, currentFlowState.curExpr2FlowData, new EvaluationContext(
					numAnalysis));
		}

		/**
		 * Creates a missing flow data entry (if there is none) for a given expression.
		 *
		 * @param expr Expression that is expected to be represented in the flow map.
		 * @return Flow data linked to the expression.
		 */
		private VarFlowData createMissingFlowData(Expression expr) {
			return FlowAnalysisUtils.createMissingFlowData(expr, null, currentFlowState.curExpr2FlowData, new EvaluationContext(
					numAnalysis));
		}

		/**
		 * Creates a missing flow data entry (if there is none) for a given expression.
		 *
		 * @param expr Expression that is expected to be represented in the flow map.
		 * @param vfd Prefetched flow data for the expression.
		 * @return Flow data linked to the expression.
		 */
		private VarFlowData createMissingFlowData(Expression expr, VarFlowData vfd) {
			return FlowAnalysisUtils.createMissingFlowData(expr, vfd, currentFlowState.curExpr2FlowData, new EvaluationContext(
					numAnalysis));
		}

		/**
		 * Resolves all expressions that are somehow covered by the given expression.
		 * @param inputExpr Expression to search.
		 * @return Expressions that are covered by the input expression.
		 */
		private Set<Expression> resolveCoveredExpressions(Expression inputExpr) {
			// Candidates default to the access expressions tracked for the current method.
			return resolveCoveredExpressions(inputExpr, mthTrackedAccessExprs);
		}

		/**
		 * Resolves all expressions that are somehow covered by the given expression.
		 * @param inputExpr Expression to search.
		 * @return Expressions that are covered by the input expression.
		 */
		private Set<Expression> resolveCoveredExpressions(Expression inputExpr, Set<Expression> candidateExprs) {
			return FlowAnalysisUtils.resolveCoveredExpressions(inputExpr, candidateExprs);
		}

		/**
		 * Resolves a list of alias candidates for a given reference expression.
		 * @param pp program point where the original expression is accessed and we want to get its aliases
		 * @param origExpr expression that we want to crawl
		 * @return List of expressions associated with the original expression at the given program point. It is forced that
		 *         the original expression is going to be in the list.
		 */
		private Set<Expression> selectRelevantAliasedExpressions(ProgramPoint pp, Expression origExpr) {
			Set<Expression> aliasedExprs = new HashSet<Expression>();
			// The original expression is always part of the result, even when no program point is
			// given and no alias lookup happens.
			aliasedExprs.add(origExpr);

			if (pp == null) {
				return aliasedExprs;
			}

			// Let the aliasing analysis work to find the aliased expressions
			aliasedExprs.addAll(aliasAnalysis.getAliasesForExpression(pp, origExpr));

			if (origExpr instanceof FieldAccessExpression) {
				// Field accesses might be located on aliased target object
				FieldAccessExpression faOrigExpr = (FieldAccessExpression) origExpr;
				Set<Expression> aliasedTargetObjs = null;
				// Aliases defined directly for the target are used as they are. Otherwise the
				// target is resolved recursively, and that result always includes the target
				// itself. Each recursive call works on an inner expression, so recursion depth is
				// bounded by how deeply the expression is nested.
				if (aliasAnalysis.definesAliasesForExpression(pp, faOrigExpr.targetObj)) {
					aliasedTargetObjs = aliasAnalysis.getAliasesForExpression(pp, faOrigExpr.targetObj);
				} else {
					aliasedTargetObjs = selectRelevantAliasedExpressions(pp, faOrigExpr.targetObj);
				}

				for (Expression aliasTgtObj : aliasedTargetObjs) {
					String aliasTgtObjType = ExpressionUtils.getAccessExprTypeName(aliasTgtObj);

					// If the target object of the alias does not match, we cannot create such field anyway
					// Note that we accept local variable references of type Object as well
					if (!(faOrigExpr.className.equals(aliasTgtObjType)
							|| ((aliasTgtObj instanceof LocalVarExpression) && (aliasTgtObjType.equals("java.lang.Object"))))) {
						continue;
					}

					FieldAccessExpression faAliasExpr = new FieldAccessExpression(aliasTgtObj, faOrigExpr.className,
							faOrigExpr.fieldName, faOrigExpr.fieldType, faOrigExpr.isStatic);

					aliasedExprs.add(faAliasExpr);
				}
			}

			if (origExpr instanceof ArrayAccessExpression) {
				// The target object or the element index may be aliased
				ArrayAccessExpression arrOrigExpr = (ArrayAccessExpression) origExpr;
				Set<Expression> aliasedTargetArrayObjs = null, aliasedElementIndexes = null;

				if (aliasAnalysis.definesAliasesForExpression(pp, arrOrigExpr.targetArrayObj)) {
					aliasedTargetArrayObjs = aliasAnalysis.getAliasesForExpression(pp, arrOrigExpr.targetArrayObj);
				} else {
					aliasedTargetArrayObjs = selectRelevantAliasedExpressions(pp, arrOrigExpr.targetArrayObj);
				}

				if (aliasAnalysis.definesAliasesForExpression(pp, arrOrigExpr.elementIndex)) {
					aliasedElementIndexes = aliasAnalysis.getAliasesForExpression(pp, arrOrigExpr.elementIndex);
				} else {
					aliasedElementIndexes = selectRelevantAliasedExpressions(pp, arrOrigExpr.elementIndex);
				}

				for (Expression aliasTgtArrObj : aliasedTargetArrayObjs) {
					String aliasTgtArrObjType = ExpressionUtils.getAccessExprTypeName(aliasTgtArrObj);

					// If the array types do not match, we cannot create such field array access anyway
					if (!(arrOrigExpr.arrayClassName.equals(aliasTgtArrObjType))) {
						continue;
					}

					for (Expression aliasElemIdx : aliasedElementIndexes) {
						String aliasElemIdxType = ExpressionUtils.getAccessExprTypeName(aliasElemIdx);

						// Accept only constant, arithmetic or int-typed indexes
						if (!(aliasElemIdx instanceof ConstantExpression || aliasElemIdx instanceof ArithmeticExpression
								|| (aliasElemIdxType != null && aliasElemIdxType.equals("int")))) {
							continue;
						}

						ArrayAccessExpression arrAliasExpr = new ArrayAccessExpression(aliasTgtArrObj,
								arrOrigExpr.arrayClassName, aliasElemIdx, arrOrigExpr.elementType);
						aliasedExprs.add(arrAliasExpr);
					}
				}
			}

			// Partial propagation for arithmetic expressions
			if (origExpr instanceof ArithmeticExpression) {
				// Two operands of an arithmetic expression may be aliased, so simply replace them and generate all possibilities
				ArithmeticExpression arithmOrigExpr = (ArithmeticExpression) origExpr;
				Set<Expression> aliasedValues1 = null, aliasedValues2 = null;

				if (aliasAnalysis.definesAliasesForExpression(pp, arithmOrigExpr.value1)) {
					aliasedValues1 = aliasAnalysis.getAliasesForExpression(pp, arithmOrigExpr.value1);
				} else {
					aliasedValues1 = selectRelevantAliasedExpressions(pp, arithmOrigExpr.value1);
				}

				if (aliasAnalysis.definesAliasesForExpression(pp, arithmOrigExpr.value2)) {
					aliasedValues2 = aliasAnalysis.getAliasesForExpression(pp, arithmOrigExpr.value2);
				} else {
					aliasedValues2 = selectRelevantAliasedExpressions(pp, arithmOrigExpr.value2);
				}

				// All combinations of operand aliases are generated, so 3 aliases for value1 and 2
				// for value2 give 6 arithmetic expressions. A set produced by the recursive call
				// always contains the original operand.
				for (Expression aliasVal1 : aliasedValues1) {
					for (Expression aliasVal2 : aliasedValues2) {
						ArithmeticExpression arithmAliasExpr = new ArithmeticExpression(arithmOrigExpr.operator, aliasVal1, aliasVal2);
						aliasedExprs.add(arithmAliasExpr);
					}
				}
			}

			return aliasedExprs;
		}

		/**
		 * Searches the current execution state to find flow data related to the arguments and receiver object, and prepares a
		 * method call description to link the information with the framework processors.
		 * @param callerPP program point of the callsite
		 * @param methodSig signature of the called method
		 * @param rcvObj receiver object
		 * @param arguments list of arguments
		 * @param retValue return value expression
		 * @return filled method call description structure to pass to the framework processors through the analysis plugin
		 * @throws Exception in case of something unexpected happens
		 */
		private FrameworkAnalysisPlugin.MethodCallDescription prepareFrameworkMethodCallDescription(ProgramPoint callerPP, String methodSig,
				Expression rcvObj, List<Expression> arguments, Expression retValue) throws Exception {
			IMethod mth = WALAUtils.findMethod(methodSig, staCtx);

			FrameworkAnalysisPlugin.MethodCallDescription mthCallDesc = new FrameworkAnalysisPlugin.MethodCallDescription();
			mthCallDesc.callSiteLocation = callerPP;
			mthCallDesc.methodObj = mth;

			int paramIndex = 0;

			TypeReference rcvType = null;
			// In WALA a non-static method's parameter 0 is the receiver, so formal argument types
			// start at index 1. For an instance method m(String, int), arguments.get(0) is matched
			// with getParameterType(1) and arguments.get(1) with getParameterType(2). A static
			// method has no receiver slot, so matching starts at 0 and the declaring class is
			// reported as the receiver type.
			if (mth.isStatic()) {
				rcvType = mth.getDeclaringClass().getReference();
			} else {
				rcvType = mth.getParameterType(0);
				paramIndex = 1;
			}

			mthCallDesc.receiverObjTypeName = WALAUtils.getTypeNameStr(rcvType, staCtx);
			Map<String, Set<Object>> rcvAttrs = FlowAnalysisUtils.mergeAttributesForAccessPathsOverExpr(currentFlowState.curExpr2FlowData, rcvObj);
			mthCallDesc.receiverAttrs = rcvAttrs;

			//
			// Types and attributes of arguments
			//
			mthCallDesc.argumentTypeNames = new ArrayList<String>();
			mthCallDesc.argumentAttrs = new ArrayList<Map<String, Set<Object>>>();
			for (Expression arg : arguments) {
				// Function arguments matching - get the type of formal function argument and its attributes
				TypeReference argType = mth.getParameterType(paramIndex);
				String argTypeStr = WALAUtils.getTypeNameStr(argType, staCtx);
				paramIndex++;

				mthCallDesc.argumentTypeNames.add(argTypeStr);
				VarFlowData argVFD = currentFlowState.curExpr2FlowData.get(arg);
				// This guarantees a non-null flow data object, which the attribute blocks below
				// read without null checks.
				argVFD = createMissingFlowData(arg, argVFD);

				Map<String, Set<Object>> argAttrs = FlowAnalysisUtils.mergeAttributesForAccessPathsOverExpr(currentFlowState.curExpr2FlowData, arg);

				// Note that we allow the analyses to extract multiple attributes relevant for multiple types

				// If this is a number, add the constant number value
				if (Utils.isNumericPrimitiveType(argTypeStr)
						|| WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.lang.Number", staCtx)) {
					Set<Object> argAttrData = new HashSet<Object>();
					Set<Object> preData = argAttrs.get(Attributes.CONSTANT_VALUE.getAttributeName());
					if (preData != null) {
						argAttrData.addAll(preData);
					}
					argAttrData.addAll(argVFD.getConcreteNumberValues());
					argAttrs.put(Attributes.CONSTANT_VALUE.getAttributeName(), argAttrData);
				}

				// If this is a string, add the constant string value
				if (WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.lang.CharSequence", staCtx)) {
					Set<Object> argAttrData = new HashSet<Object>();
					Set<Object> preData = argAttrs.get(Attributes.CONSTANT_VALUE.getAttributeName());
					if (preData != null) {
						argAttrData.addAll(preData);
					}
					argAttrData.addAll(argVFD.getConcreteStringValues());
					argAttrs.put(Attributes.CONSTANT_VALUE.getAttributeName(), argAttrData);
				}

				// If this is an enumeration item, try to get the ordinal value of the accessed enum item
				if (WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.lang.Enum", staCtx)) {
					Set<Object> argAttrData = new HashSet<Object>();
					Set<Object> preData = argAttrs.get(Attributes.CONSTANT_VALUE.getAttributeName());
					if (preData != null) {
						argAttrData.addAll(preData);
					}
					Object ordinalValue = ExpressionUtils.extractOrdinalValueForEnumItemAccess(arg);
					if (ordinalValue != null) {
						argAttrData.add(ordinalValue);
					}
					argAttrs.put(Attributes.CONSTANT_VALUE.getAttributeName(), argAttrData);
				}

				// If this is a class, try to resolve the full class name
				if (WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.lang.Class", staCtx)) {
					Set<Object> argAttrData = new HashSet<Object>();
					Set<Object> preData = argAttrs.get(Attributes.CONSTANT_VALUE.getAttributeName());
					if (preData != null) {
						argAttrData.addAll(preData);
					}

					String clsName = ExpressionUtils.extractClassNameFromDirectClassAccess(arg);
					if (clsName != null) {
						argAttrData.add(clsName);
					}
					argAttrs.put(Attributes.CONSTANT_VALUE.getAttributeName(), argAttrData);
				}

				// If this is an object, add all possibly related values
				if (WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.lang.Object", staCtx)) {
					Set<Object> argAttrData = new HashSet<Object>();
					Set<Object> preData = argAttrs.get(Attributes.CONSTANT_VALUE.getAttributeName());
					if (preData != null) {
						argAttrData.addAll(preData);
					}
					argAttrData.addAll(argVFD.getConcreteStringValues());
					argAttrData.addAll(argVFD.getConcreteNumberValues());
					argAttrs.put(Attributes.CONSTANT_VALUE.getAttributeName(), argAttrData);
				}

				// If this is a collection or a map, and we have determined its contents, add relevant values
				if (WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.util.Collection", staCtx)
						|| WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.util.Map", staCtx)
						|| WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.util.Iterator", staCtx)
						|| WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.lang.Iterable", staCtx)) {
					Set<Object> argAttrData = new HashSet<Object>();
					Set<Object> preData = argAttrs.get(Attributes.CONSTANT_VALUE.getAttributeName());
					if (preData != null) {
						argAttrData.addAll(preData);
					}
					argAttrData.addAll(argVFD.getConcreteStringValues());
					argAttrData.addAll(argVFD.getConcreteNumberValues());
					argAttrs.put(Attributes.CONSTANT_VALUE.getAttributeName(), argAttrData);
				}

				// If we have an input stream of some sort, or a file, extract the content string value and the filename value
				if (WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.io.InputStream", staCtx)
						|| WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.io.Reader", staCtx)
						|| WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.io.File", staCtx)
						|| WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.util.Properties", staCtx)) {
					Set<Object> argAttrDataFN = new HashSet<Object>();
					Set<Object> argAttrDataSC = new HashSet<Object>();

					Set<Object> preDataFN = argAttrs.get(Attributes.FILE_NAME.getAttributeName());
					if (preDataFN != null) {
						argAttrDataFN.addAll(preDataFN);
					}

					Set<Object> preDataSC = argAttrs.get(Attributes.STREAM_CONTENT.getAttributeName());
					if (preDataSC != null) {
						argAttrDataSC.addAll(preDataSC);
					}

					// Every value stored under "io:epa" must be a StreamIOEndpointAction, or the
					// cast throws ClassCastException.
					for (Object obj : argVFD.getAttributeValues("io:epa")) {
						StreamIOEndpointAction epa = (StreamIOEndpointAction) obj;

						// For input streams, the locations are the filenames
						if (epa.locations != null) {
							argAttrDataFN.addAll(epa.locations);
						}

						// For input streams, the contentStrings are the actual contents
						if (epa.contentStrings != null) {
							argAttrDataSC.addAll(epa.contentStrings);
						}
					}

					// Both attributes are always written for stream, reader, file and properties
					// arguments, even as empty sets when no endpoint action is known.
					argAttrs.put(Attributes.FILE_NAME.getAttributeName(), argAttrDataFN);
					argAttrs.put(Attributes.STREAM_CONTENT.getAttributeName(), argAttrDataSC);
				}

				// If this is a key-value mapping, then get all relevant information about the keys and values
				if (WALAUtils.existsSubtypeRelationBetweenClasses(argTypeStr, "java.util.Map", staCtx)) {
					// We have to resolve all keys separately for each key value
					Set<Object> argAttrDataMK = new HashSet<Object>();
					Set<Object> argAttrDataMV = new HashSet<Object>();
					Set<Object> argAttrDataMK2V = new HashSet<Object>();

					Set<Object> preDataMK = argAttrs.get(Attributes.MAP_KEYS.getAttributeName());
					if (preDataMK != null) {
						argAttrDataMK.addAll(preDataMK);
					}

					Set<Object> preDataMV = argAttrs.get(Attributes.MAP_VALUES.getAttributeName());
					if (preDataMV != null) {
						argAttrDataMV.addAll(preDataMV);
					}

					Set<Object> preDataMK2V = argAttrs.get(Attributes.MAP_KEYS_TO_VALUES.getAttributeName());
					if (preDataMK2V != null) {
						argAttrDataMK2V.addAll(preDataMK2V);
					}

					Set<String> argStringKeys = argVFD.getConcreteStringValuesFromBox("mapkeys");
					Set<Number> argNumberKeys = argVFD.getConcreteNumberValuesFromBox("mapkeys");
					Set<FlowDataSourceID> argDataSourceKeys = argVFD.getDataSourcesFromBox("mapkeys");

					// Combine string, numeric and data source keys
					Set<Object> argCombinedKeys = new HashSet<Object>();
					argCombinedKeys.addAll(argStringKeys);
					argCombinedKeys.addAll(argNumberKeys);
					argCombinedKeys.addAll(argDataSourceKeys);
					// The combined key set is added as a single element, so MAP_KEYS holds a set
					// of sets. MAP_VALUES likewise holds sets, and MAP_KEYS_TO_VALUES holds maps,
					// next to any entries already merged from access paths.
					argAttrDataMK.add(argCombinedKeys);

					Set<Object> argCombinedValues = new HashSet<Object>();
					argCombinedValues.addAll(argVFD.getConcreteStringValuesFromBox("mapvalues"));
					argCombinedValues.addAll(argVFD.getConcreteNumberValuesFromBox("mapvalues"));
					argCombinedValues.addAll(argVFD.getDataSourcesFromBox("mapvalues"));
					argAttrDataMV.add(argCombinedValues);

					Map<Object, Set<Object>> argMapKeyToRelValues = new HashMap<Object, Set<Object>>();
					for (Object key : argCombinedKeys) {
						Set<String> strValues = argVFD.getConcreteStringValuesRelatedToKey(key);
						Set<Number> numValues = argVFD.getConcreteNumberValuesRelatedToKey(key);
						Set<FlowDataSourceID> dsValues = argVFD.getDataSourcesRelatedToKey(key);
						// Keys come from a set, so each key is visited once and always gets a
						// freshly created related-values set.
						Set<Object> relatedVals = argMapKeyToRelValues.get(key);
						if (relatedVals == null) {
							relatedVals = new HashSet<Object>();
							argMapKeyToRelValues.put(key, relatedVals);
						}
						relatedVals.addAll(strValues);
						relatedVals.addAll(numValues);
						relatedVals.addAll(dsValues);
					}

					argAttrDataMK2V.add(argMapKeyToRelValues);

					argAttrs.put(Attributes.MAP_KEYS.getAttributeName(), argAttrDataMK);
					argAttrs.put(Attributes.MAP_VALUES.getAttributeName(), argAttrDataMV);
					argAttrs.put(Attributes.MAP_KEYS_TO_VALUES.getAttributeName(), argAttrDataMK2V);
				}

				mthCallDesc.argumentAttrs.add(argAttrs);
			}

			//
			// Return value type
			//
			TypeReference retType = mth.getReturnType();
			mthCallDesc.returnTypeName = WALAUtils.getTypeNameStr(retType, staCtx);

			// Collect flow information of all implementations of the callback methods requested by the plugins
			mthCallDesc.callbackMthSig2FlowInfo = new HashMap<String, List<DataEndpointFlowInfo>>();
			// Only called methods for which a plugin requested callback flow information get
			// entries. For every other method the map stays empty but non-null.
			Set<String> reqCbMthSigs = pluginsMthSig2FlowInfoRequests.get(methodSig);
			if (reqCbMthSigs != null) {
				for (String cbMthSig : reqCbMthSigs) {
					Set<String> implCallbackMethodSigs = FlowAnalysisUtils.getAllConcreteImplMethods(cbMthSig, true, staCtx);

					List<DataEndpointFlowInfo> cbMthDFIs = new ArrayList<DataEndpointFlowInfo>();

					for (String implCbMthSig : implCallbackMethodSigs) {
						// We have to analyze the methods that needs the framework flow information
						Map<InvocationContext, MethodFlowSummary> implCallbackMthSummaries = getSummariesForMethod(implCbMthSig);

						// Summaries from every invocation context of every concrete implementation
						// are flattened into one list per requested callback signature.
						for (MethodFlowSummary implCbMthSumm : implCallbackMthSummaries.values()) {
							List<DataEndpointFlowInfo> implCbSummDFIs = FrameworkCallbackMethodFlowInfo
									.createListFromMethodSummary(implCbMthSumm, staCtx);
							cbMthDFIs.addAll(implCbSummDFIs);
						}
					}

					mthCallDesc.callbackMthSig2FlowInfo.put(cbMthSig, cbMthDFIs);
				}
			}

			return mthCallDesc;
		}
	}

}
