package eu.telnoro.manta.connector.java.resolver.analysis;

import com.ibm.wala.classLoader.IField;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.types.TypeReference;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExecutionVisitor;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExpressionUtils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.FieldAccessExpression;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;
import cz.cuni.mff.d3s.manta.wala.WALAUtils;

import eu.telnoro.manta.connector.java.model.flowgraph.Attributes;
import eu.telnoro.manta.connector.java.resolver.FrameworkAnalysisPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the maps that the flow collector fills while it applies the flow effects of framework
 * calls.
 */
public class SymbolicFlowInfoAnalysis {

	// Visitor that applies the flow effects of framework methods to the flow data of their receiver,
	// arguments and results.
	class FlowInformationCollector implements ExecutionVisitor {

		private StaticAnalysisContext staCtx;
		private MethodFlowSummary mthSumm;
		private Set<Expression> mthTrackedAccessExprs;
		private FlowInformationState currentFlowState;

		/**
		 * Applies a plugin's effects description for one framework call at callerPP. The receiver,
		 * return value, argument accesses and mapped fields all get fresh or copied flow data in
		 * the current state. The resulting query or update action is recorded in the method
		 * summary.
		 */
		private void processFrameworkMethodFlowEffects(ProgramPoint callerPP, String methodSig, Expression rcvObj,
				List<Expression> arguments, Expression retValue,
				FrameworkAnalysisPlugin.MethodEffectsDescription mthEffectsDesc) throws Exception {
			IMethod mth = WALAUtils.findMethod(methodSig, staCtx);
			TypeReference rcvObjType = null;
			if (mth.isStatic()) {
				rcvObjType = mth.getDeclaringClass().getReference();
			} else {
				// For an instance method WALA counts the implicit receiver as parameter 0, so its
				// type is the receiver type; a static method has no receiver, and its declaring
				// class is used instead.
				rcvObjType = mth.getParameterType(0);
			}
			String rcvObjTypeName = WALAUtils.getTypeNameStr(rcvObjType, staCtx);
			String retTypeName = WALAUtils.getTypeNameStr(mth.getReturnType(), staCtx);
			List<String> retTypeParams = WALAUtils.getReturnTypeParamNames(mth);
			VarFlowData rcvObjVFD = currentFlowState.curExpr2FlowData.get(rcvObj);
			if (rcvObjVFD == null) {
				rcvObjVFD = createMissingFlowData(rcvObj);
			} else {
				// The data is copied before it is changed, and the copy replaces the entry in the
				// current state. Any other holder of the previous instance therefore keeps its old
				// contents.
				rcvObjVFD = rcvObjVFD.copy();
			}
			currentFlowState.curExpr2FlowData.put(rcvObj, rcvObjVFD);
			List<VarFlowData> mergedArgumentsAccVFD = new ArrayList<VarFlowData>();
			for (Expression argumentExpr : arguments) {
				VarFlowData mergedArgVFD = new VarFlowData(true);
				for (Expression accExpr : currentFlowState.curExpr2FlowData.keySet()) {
					// This matches the argument expression itself and every tracked access
					// expression that starts with it, such as its fields. All of their data is
					// folded into one entry per argument, and the entries keep argument order.
					if (ExpressionUtils.containsPrefix(accExpr, argumentExpr)) {
						VarFlowData accVFD = currentFlowState.curExpr2FlowData.get(accExpr);
						if (accVFD == null) {
							accVFD = createMissingFlowData(accExpr);
							currentFlowState.curExpr2FlowData.put(accExpr, accVFD);
						}
						mergedArgVFD.joinWith(accVFD);
					}
				}
				mergedArgumentsAccVFD.add(mergedArgVFD);
			}
			VarFlowData retVFD = null;
			if (retValue != null) {
				retVFD = currentFlowState.curExpr2FlowData.get(retValue);
				if (retVFD == null) {
					retVFD = createMissingFlowData(retValue);
				} else {
					retVFD = retVFD.copy();
				}
				currentFlowState.curExpr2FlowData.put(retValue, retVFD);
			}
			// Process results
			if (mthEffectsDesc.resultFlowInfos == null) {
				mthEffectsDesc.resultFlowInfos = new ArrayList<DataEndpointFlowInfo>();
			}
			for (DataEndpointFlowInfo dfi : mthEffectsDesc.resultFlowInfos) {
				VarFlowData actionVFD = new VarFlowData(true);
				List<VarFlowData> dsVFDs = new ArrayList<VarFlowData>();
				// Create a new datasource for the call
				DataEndpointID dsDE = new DataEndpointID(dfi.getDataSourceRep(), callerPP);
				FlowAnalysisUtils.setFieldNamesPermittedByFrameworkDataSource(dsDE, dfi);
				DataEndpointFieldID dsDEF = new DataEndpointFieldID(dsDE, "__UNDEFINED__");
				// Only query and update actions attach the data source. dsVFDs collects the flow
				// data that receives it: the return value, the receiver and each out-argument.
				// That list is also the target of the data source attributes below.
				if (dfi.isQueryAction() || dfi.isUpdateAction()) {
					// Add datasource to the return value
					if (retValue != null) {
						retVFD.addDataSource(dsDEF);
						dsVFDs.add(retVFD);
					}
					// Add datasource for this object
					rcvObjVFD.addDataSource(dsDEF);
					dsVFDs.add(rcvObjVFD);
					// Add datasource for each out-parameter of the method
					if (dfi.getOutputArgumentIndexes() != null) {
						List<Integer> outArgIndexes = dfi.getOutputArgumentIndexes();
						for (int i = 0; i < outArgIndexes.size(); i++) {
							// Out-argument indexes are zero-based positions in the explicit
							// argument list. An index outside it throws IndexOutOfBoundsException.
							Expression argExpr = arguments.get(outArgIndexes.get(i).intValue());
							VarFlowData argVFD = currentFlowState.curExpr2FlowData.get(argExpr);
							if (argVFD == null) {
								argVFD = createMissingFlowData(argExpr);
							} else {
								argVFD = argVFD.copy();
							}
							currentFlowState.curExpr2FlowData.put(argExpr, argVFD);
							argVFD.addDataSource(dsDEF);
							dsVFDs.add(argVFD);
						}
					}
				}
				// Note propagated fields over result map
				Set<Object> propagatedFieldsOverMapResult = null;
				// Add data source attributes
				if (dfi.getDataSourceAttributes() != null) {
					for (Map.Entry<String, Set<Object>> me : dfi.getDataSourceAttributes().entrySet()) {
						String attrName = me.getKey();
						Set<Object> attrValues = me.getValue();
						for (VarFlowData dsFD : dsVFDs) {
							dsFD.replaceAttributeValues(attrName, attrValues);
						}
					}
				}
				// Add returnObjectAttributes
				if ((dfi.getReturnObjectAttributes() != null) && (retVFD != null)) {
					for (Map.Entry<String, Set<Object>> me : dfi.getReturnObjectAttributes().entrySet()) {
						String attrName = me.getKey();
						Set<Object> attrValues = me.getValue();
						retVFD.replaceAttributeValues(attrName, attrValues);
					}
					Set<Object> attrValuesDSMK = dfi.getReturnObjectAttributes().get(Attributes.DATASOURCE_MAP_KEY.getAttributeName());
					if ((attrValuesDSMK != null) && (!attrValuesDSMK.isEmpty())) {
						if (propagatedFieldsOverMapResult == null) {
							propagatedFieldsOverMapResult = new HashSet<Object>();
						}
						propagatedFieldsOverMapResult.addAll(attrValuesDSMK);
					}
				}
				// Add receiverObjectAttributes
				if (dfi.getReceiverObjectAttributes() != null) {
					for (Map.Entry<String, Set<Object>> me : dfi.getReceiverObjectAttributes().entrySet()) {
						String attrName = me.getKey();
						Set<Object> attrValues = me.getValue();
						rcvObjVFD.replaceAttributeValues(attrName, attrValues);
					}
				}
				// Add outputArgumentAttributes
				if ((dfi.getOutputArgumentIndexes() != null) && (dfi.getOutputArgumentAttributes() != null)) {
					List<Integer> outArgIndexes = dfi.getOutputArgumentIndexes();
					List<Map<String, Set<Object>>> outArgAttribs = dfi.getOutputArgumentAttributes();
					for (int i = 0; i < outArgIndexes.size(); i++) {
						Expression argExpr = arguments.get(outArgIndexes.get(i).intValue());
						VarFlowData argVFD = currentFlowState.curExpr2FlowData.get(argExpr);
						// Attribute maps are matched to out-arguments by position in
						// outputArgumentIndexes. A null entry means the argument gets no
						// attributes.
						Map<String, Set<Object>> argAttrs = outArgAttribs.get(i);
						if (argAttrs != null) {
							for (Map.Entry<String, Set<Object>> meAT : argAttrs.entrySet()) {
								String attrName = meAT.getKey();
								Set<Object> attrValues = meAT.getValue();
								argVFD.replaceAttributeValues(attrName, attrValues);
							}
							Set<Object> attrValuesDSMK = argAttrs.get(Attributes.DATASOURCE_MAP_KEY.getAttributeName());
							if ((attrValuesDSMK != null) && (!attrValuesDSMK.isEmpty())) {
								if (propagatedFieldsOverMapResult == null) {
									propagatedFieldsOverMapResult = new HashSet<Object>();
								}
								propagatedFieldsOverMapResult.addAll(attrValuesDSMK);
							}
						}
					}
				}
				// Compute the action
				if (dfi.isQueryAction()) {
					if (retValue != null) {
						actionVFD.joinWith(retVFD);
					}
					actionVFD.joinWith(rcvObjVFD);
					if (dfi.getOutputArgumentIndexes() != null) {
						List<Integer> outArgIndexes = dfi.getOutputArgumentIndexes();
						for (int i = 0; i < outArgIndexes.size(); i++) {
							Expression argExpr = arguments.get(outArgIndexes.get(i).intValue());
							VarFlowData argVFD = currentFlowState.curExpr2FlowData.get(argExpr);
							actionVFD.joinWith(argVFD);
						}
					}
					// The new action is joined with the action already recorded for this call
					// site. Repeated visits and several results at the same call therefore
					// accumulate instead of overwriting.
					VarFlowData queryVFD = mthSumm.pp2FrameworkQueries.get(callerPP);
					if (queryVFD != null) {
						actionVFD.joinWith(queryVFD);
					}
				}
				if (dfi.isUpdateAction()) {
					actionVFD.joinWith(rcvObjVFD);
					for (VarFlowData mergedArgVFD : mergedArgumentsAccVFD) {
						// Each merged argument is joined through a copy filtered by
						// libraryPluginAttributes, so the merged list itself stays unchanged.
						VarFlowData copyArgVFD = mergedArgVFD.copyWithoutOtherAttributes(libraryPluginAttributes);
						actionVFD.joinWith(copyArgVFD);
					}
					VarFlowData updateVFD = mthSumm.pp2FrameworkUpdates.get(callerPP);
					if (updateVFD != null) {
						actionVFD.joinWith(updateVFD);
					}
				}
				// Both actions are stored only after the query and the update parts are computed.
				// A result that is both a query and an update stores the same joined object under
				// both maps.
				if (dfi.isQueryAction()) {
					mthSumm.pp2FrameworkQueries.put(callerPP, actionVFD);
				}
				if (dfi.isUpdateAction()) {
					mthSumm.pp2FrameworkUpdates.put(callerPP, actionVFD);
				}
				// Process side-effects on mapped fields in return value
				if (dfi.getReturnObjectFieldsMapping() != null) {
					for (Map.Entry<String, Set<Object>> meDS : dfi.getReturnObjectFieldsMapping().entrySet()) {
						String fieldName = meDS.getKey();
						Set<Object> dsObjs = meDS.getValue();
						// Avoid some fields for "map" operations
						if ((propagatedFieldsOverMapResult != null) && (!propagatedFieldsOverMapResult.contains(fieldName))) {
							continue;
						}
						// Search for the type targeted by the side-effect
						IField fieldObj = null;
						// The field is first looked up on the declared return type, then on its
						// type parameters, and the first match wins. Fields found on neither are
						// skipped.
						fieldObj = WALAUtils.getField(retTypeName, fieldName, staCtx);
						if (fieldObj == null) {
							for (String typeParamName : retTypeParams) {
								fieldObj = WALAUtils.getField(typeParamName, fieldName, staCtx);
								if (fieldObj != null) {
									break;
								}
							}
						}
						if (fieldObj == null) {
							// No type found
							continue;
						}
						String fieldType = WALAUtils.getTypeNameStr(fieldObj.getFieldTypeReference(), staCtx);
						String declaringRetClsName = WALAUtils.findDeclaringClassForField(retTypeName, fieldName, staCtx);
						Expression retFieldExpr = new FieldAccessExpression(retValue, declaringRetClsName, fieldName, fieldType,
								fieldObj.isStatic());
						// Prepare side-effects on return value
						VarFlowData retFieldVFD = currentFlowState.curExpr2FlowData.get(retFieldExpr);
						if (retFieldVFD == null) {
							retFieldVFD = createMissingFlowData(retFieldExpr);
						} else {
							retFieldVFD = retFieldVFD.copy();
						}
						currentFlowState.curExpr2FlowData.put(retFieldExpr, retFieldVFD);
						// Expressions that repeat a field access are still given flow data but are
						// not tracked for the method. This keeps chains like a.next.next from
						// growing the tracked set without bound.
						if (!ExpressionUtils.containsDuplicateFieldAccessSubexpressions(retFieldExpr)) {
							mthTrackedAccessExprs.add(retFieldExpr);
						}
						// Add data sources
						Set<FlowDataSourceID> defIDs = new HashSet<FlowDataSourceID>();
						for (Object obj : dsObjs) {
							// Each data source object becomes its own endpoint at the calling
							// program point, with the field name left as "__UNDEFINED__".
							defIDs.add(new DataEndpointFieldID(new DataEndpointID(obj, callerPP), "__UNDEFINED__"));
						}
						retFieldVFD.addDataSources(defIDs);
						// Add attributes of the data sources
						if (dfi.getReturnObjectFieldsAttributes() != null) {
							Map<String, Set<Object>> fieldAttribs = dfi.getReturnObjectFieldsAttributes().get(fieldName);
							if (fieldAttribs != null) {
								for (Map.Entry<String, Set<Object>> meAT : fieldAttribs.entrySet()) {
									String attrName = meAT.getKey();
									Set<Object> attrValues = meAT.getValue();
									retFieldVFD.replaceAttributeValues(attrName, attrValues);
								}
							}
						}
					}
				}
				// Process side-effects on mapped fields in receiver object
				if (dfi.getReceiverObjectFieldsMapping() != null) {
					for (Map.Entry<String, Set<Object>> meDS : dfi.getReceiverObjectFieldsMapping().entrySet()) {
						String fieldName = meDS.getKey();
						Set<Object> dsObjs = meDS.getValue();
						// Search for the type targeted by the side-effect
						IField fieldObj = WALAUtils.getField(rcvObjTypeName, fieldName, staCtx);
						String fieldType = WALAUtils.getTypeNameStr(fieldObj.getFieldTypeReference(), staCtx);
						String declaringRcvObjClsName = WALAUtils.findDeclaringClassForField(rcvObjTypeName, fieldName, staCtx);
						Expression rcvFieldExpr = new FieldAccessExpression(rcvObj, declaringRcvObjClsName, fieldName, fieldType,
								fieldObj.isStatic());
						// Prepare side-effects on receiver object
						VarFlowData rcvFieldVFD = currentFlowState.curExpr2FlowData.get(rcvFieldExpr);
						if (rcvFieldVFD == null) {
							rcvFieldVFD = createMissingFlowData(rcvFieldExpr);
						} else {
							rcvFieldVFD = rcvFieldVFD.copy();
						}
						currentFlowState.curExpr2FlowData.put(rcvFieldExpr, rcvFieldVFD);
						if (!ExpressionUtils.containsDuplicateFieldAccessSubexpressions(rcvFieldExpr)) {
							mthTrackedAccessExprs.add(rcvFieldExpr);
						}
						// Add data sources
						Set<FlowDataSourceID> defIDs = new HashSet<FlowDataSourceID>();
						for (Object obj : dsObjs) {
							defIDs.add(new DataEndpointFieldID(new DataEndpointID(obj, callerPP), "__UNDEFINED__"));
						}
						rcvFieldVFD.addDataSources(defIDs);
						// Add attributes of the data sources
						if (dfi.getReceiverObjectFieldsAttributes() != null) {
							Map<String, Set<Object>> fieldAttribs = dfi.getReceiverObjectFieldsAttributes().get(fieldName);
							if (fieldAttribs != null) {
								for (Map.Entry<String, Set<Object>> meAT : fieldAttribs.entrySet()) {
									String attrName = meAT.getKey();
									Set<Object> attrValues = meAT.getValue();
									rcvFieldVFD.replaceAttributeValues(attrName, attrValues);
								}
							}
						}
					}
				}
				// Process side-effects on mapped fields in out-arguments
				if ((dfi.getOutputArgumentIndexes() != null) && (dfi.getOutputArgumentFieldsMapping() != null)) {
					List<Integer> outArgIndexes = dfi.getOutputArgumentIndexes();
					List<Map<String, Set<Object>>> outArgMappings = dfi.getOutputArgumentFieldsMapping();
					// WALA parameter positions include the receiver for instance methods, while
					// out-argument indexes count only explicit arguments. For example,
					// out-argument index 1 of an instance method is WALA parameter 2.
					int argStartPos = 0;
					if (!mth.isStatic()) {
						++argStartPos;
					}
					for (int i = 0; i < outArgIndexes.size(); i++) {
						int argIndex = outArgIndexes.get(i).intValue();
						int argPos = argStartPos + argIndex;
						TypeReference argType = mth.getParameterType(argPos);
						String argTypeName = WALAUtils.getTypeNameStr(argType, staCtx);
						List<String> argTypeParams = WALAUtils.getArgumentTypeParamNames(mth, argIndex);
						Expression argExpr = arguments.get(argIndex);
						// The mapping list runs parallel to outputArgumentIndexes. A null entry
						// skips that out-argument.
						Map<String, Set<Object>> argMapping = outArgMappings.get(i);
						if (argMapping == null) {
							continue;
						}
						for (Map.Entry<String, Set<Object>> meDS : argMapping.entrySet()) {
							String fieldName = meDS.getKey();
							Set<Object> dsObjs = meDS.getValue();
							// Avoid some fields for "map" operations
							if ((propagatedFieldsOverMapResult != null) && (!propagatedFieldsOverMapResult.contains(fieldName))) {
								continue;
							}
							// Search for the type targeted by the side-effect
							IField fieldObj = null;
							fieldObj = WALAUtils.getField(argTypeName, fieldName, staCtx);
							if (fieldObj == null) {
								for (String typeParamName : argTypeParams) {
									fieldObj = WALAUtils.getField(typeParamName, fieldName, staCtx);
									if (fieldObj != null) {
										break;
									}
								}
							}
							if (fieldObj == null) {
								// No type found
								continue;
							}
							String fieldType = WALAUtils.getTypeNameStr(fieldObj.getFieldTypeReference(), staCtx);
							String declaringArgClsName = WALAUtils.findDeclaringClassForField(argTypeName, fieldName, staCtx);
							Expression argFieldExpr = new FieldAccessExpression(argExpr, declaringArgClsName, fieldName, fieldType,
									fieldObj.isStatic());
							// Prepare side-effects on out-argument
							VarFlowData argFieldVFD = currentFlowState.curExpr2FlowData.get(argFieldExpr);
							if (argFieldVFD == null) {
								argFieldVFD = createMissingFlowData(argFieldExpr);
							} else {
								argFieldVFD = argFieldVFD.copy();
							}
							currentFlowState.curExpr2FlowData.put(argFieldExpr, argFieldVFD);
							if (!ExpressionUtils.containsDuplicateFieldAccessSubexpressions(argFieldExpr)) {
								mthTrackedAccessExprs.add(argFieldExpr);
							}
							// Add data sources
							Set<FlowDataSourceID> defIDs = new HashSet<FlowDataSourceID>();
							for (Object obj : dsObjs) {
								defIDs.add(new DataEndpointFieldID(new DataEndpointID(obj, callerPP), "__UNDEFINED__"));
							}
							argFieldVFD.addDataSources(defIDs);
							// Add attributes of the data sources
							if (dfi.getOutputArgumentFieldsAttributes() != null) {
								List<Map<String, Map<String, Set<Object>>>> outArgFieldsAttribs = dfi
										.getOutputArgumentFieldsAttributes();
								// The field attribute list is indexed by the same position i as
								// the mapping list.
								Map<String, Map<String, Set<Object>>> outArgFieldAttribs = outArgFieldsAttribs.get(i);
								if (outArgFieldAttribs != null) {
									Map<String, Set<Object>> fieldAttribs = outArgFieldAttribs.get(fieldName);
									if (fieldAttribs != null) {
										for (Map.Entry<String, Set<Object>> meAT : fieldAttribs.entrySet()) {
											String attrName = meAT.getKey();
											Set<Object> attrValues = meAT.getValue();
											argFieldVFD.replaceAttributeValues(attrName, attrValues);
										}
									}
								}
							}
						}
					}
				}
			}
			// Mark analyzed callbacks
			for (String cbMthSig : mthEffectsDesc.callbackMethodsToAnalyze) {
				// Every concrete implementation of a callback counts as analyzed in this method's
				// summary, not only the declared signature.
				Set<String> implCallbackMethodSigs = FlowAnalysisUtils.getAllConcreteImplMethods(cbMthSig, true, staCtx);
				mthSumm.libraryCallbacks.addAll(implCallbackMethodSigs);
			}
			// Record the callbacks requested for this framework method
			Set<String> reqs = pluginsMthSig2FlowInfoRequests.get(methodSig);
			if (reqs == null) {
				reqs = new HashSet<String>();
				pluginsMthSig2FlowInfoRequests.put(methodSig, reqs);
			}
			reqs.addAll(mthEffectsDesc.callbackMethodsToAnalyze);
			// Associate callback with launching application method signatures
			for (String cbMthSig : mthEffectsDesc.callbackMethodsToAnalyze) {
				Set<String> implCallbackMethodSigs = FlowAnalysisUtils.getAllConcreteImplMethods(cbMthSig, true, staCtx);
				for (String implCbMthSig : implCallbackMethodSigs) {
					Set<String> triggerMthSigs = libCallback2TriggerAppMthSigs.get(implCbMthSig);
					if (triggerMthSigs == null) {
						triggerMthSigs = new HashSet<String>();
						libCallback2TriggerAppMthSigs.put(implCbMthSig, triggerMthSigs);
					}
					triggerMthSigs.add(callerPP.methodSig);
				}
			}
		}

	}

	/**
	 * Framework method signature mapped to the callback signatures requested for it, merged over
	 * all calls.
	 */
	private Map<String, Set<String>> pluginsMthSig2FlowInfoRequests;
	/**
	 * Concrete callback signature mapped to the signatures of the application methods whose
	 * framework calls request it.
	 */
	private Map<String, Set<String>> libCallback2TriggerAppMthSigs;
	private Set<String> libraryPluginAttributes;
	private StaticAnalysisContext staCtx;

}
