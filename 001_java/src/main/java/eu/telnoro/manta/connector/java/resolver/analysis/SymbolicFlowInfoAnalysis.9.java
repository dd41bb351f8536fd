package eu.telnoro.manta.connector.java.resolver.analysis;

import com.ibm.wala.classLoader.IMethod;
import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ClassNameExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.FieldAccessExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.LocalVarExpression;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;
import cz.cuni.mff.d3s.manta.wala.WALAUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SymbolicFlowInfoAnalysis {

	private StaticAnalysisContext staCtx;
	
	/**
	 * Flow information of a framework callback method, built from its method summary.
	 */
	static class FrameworkCallbackMethodFlowInfo implements DataEndpointFlowInfo {
		
		/**
		 * The expression referencing the object returned by the callback method.
		 */
		private Expression retExpr;
		
		/**
		 * The var flow data for the expression referencing the object
		 * returned by the callback method.
		 */
		private VarFlowData retExprVFD;
		
		/**
		 * The data source representation for the object returned
		 * by the callback method.
		 */
		private Object retExprDS;
		
		/**
		 * The mapping of labels of fields' of the object returned
		 * by the callback method to their respective var flow data.
		 */
		private Map<String, VarFlowData> retFields2VFD;

		/**
		 * The expression referencing the receiver object of the callback method.
		 */
		private Expression rcvObj;
		
		/**
		 * The var flow data for the receiver object of the callback method.
		 */
		private VarFlowData rcvObjVFD;
		
		/**
		 * The mapping of labels of fields' of the receiver object
		 * of the callback method to their respective var flow data.
		 */
		private Map<String, VarFlowData> rcvFields2VFD;
		
		@Override
		public Object getDataSourceRep() {
			return retExprDS;
		}
		
		@Override
		public boolean isQueryAction() {
			// Callback flow info is reported as both a query and an update action.
			return true;
		}
		
		@Override
		public boolean isUpdateAction() {
			return true;
		}
		
		@Override 
		public Map<String, Set<Object>> getReceiverObjectFieldsMapping() {
			// Requires rcvFields2VFD to be set, as createListFromMethodSummary always does; the
			// result is a new map with new sets.
			return createField2DataSourceMap(rcvFields2VFD);
		}
		
		@Override
		public Map<String, Set<Object>> getReturnObjectFieldsMapping() {
			return createField2DataSourceMap(retFields2VFD);
		}
		
		@Override
		public List<Map<String, Set<Object>>> getOutputArgumentFieldsMapping() {
			return Collections.emptyList();
		}
		
		@Override
		public Map<String, Set<Object>> getDataSourceAttributes() {
			Map<String, Set<Object>> dsAttrs = new HashMap<>();
			
			// Each attribute set is copied, so changing the result leaves the var flow data
			// untouched; retExprVFD is never null for entries built by
			// createListFromMethodSummary.
			Set<Object> cnaAttrCopy = new HashSet<>(retExprVFD.getAttributeValues("jdbc:cna"));
			dsAttrs.put("jdbc:cna", cnaAttrCopy);
			
			Set<Object> psiAttrCopy = new HashSet<>(retExprVFD.getAttributeValues("jdbc:psi"));
			dsAttrs.put("jdbc:psi", psiAttrCopy);
			
			Set<Object> epaAttrCopy = new HashSet<>(retExprVFD.getAttributeValues("io:epa"));
			dsAttrs.put("io:epa", epaAttrCopy);
			
			return dsAttrs;
		}
		
		@Override
		public Map<String, Set<Object>> getReceiverObjectAttributes() {
			if (rcvObjVFD == null) {
				return Collections.emptyMap();
			} 
			return rcvObjVFD.getAttributesCopy();
		}
		
		@Override
		public Map<String, Map<String, Set<Object>>> getReceiverObjectFieldsAttributes() {
			return createField2AttributesMap(rcvFields2VFD);
		}
		
		@Override
		public Map<String, Set<Object>> getReturnObjectAttributes() {
			if (retExprVFD == null) {
				return Collections.emptyMap();
			} 
			return retExprVFD.getAttributesCopy();
		}
		
		@Override
		public Map<String, Map<String, Set<Object>>> getReturnObjectFieldsAttributes() {
			return createField2AttributesMap(retFields2VFD);
		}
		
		@Override
		public List<Integer> getOutputArgumentIndexes() {
			return Collections.emptyList();
		}
		
		@Override
		public List<Map<String, Set<Object>>> getOutputArgumentAttributes() {
			return Collections.emptyList();
		}
		
		@Override
		public List<Map<String, Map<String, Set<Object>>>> getOutputArgumentFieldsAttributes() {
			return Collections.emptyList();
		}
		
		/** Short hand method for creating map of field names to sets of Data Source IDs
		 *  out of map with the same keys but whose values are {@link VarFlowData} objects.
		 * @param fieldName2VFD the initial map
		 * @return new instance of map with field names to sets of Data Source IDs
		 */
		private static Map<String, Set<Object>> createField2DataSourceMap(Map<String, VarFlowData> fieldName2VFD) {
			Map<String, Set<Object>> fieldName2DSObjs = new HashMap<>();
			
			// An empty input map gives an empty result map.
			for(Map.Entry<String, VarFlowData> me: fieldName2VFD.entrySet()) {
				String fieldName = me.getKey();
				VarFlowData fieldVFD = me.getValue();
				Set<Object> dsObjs = new HashSet<>(FlowAnalysisUtils.extractDataSourceRepsFromVFD(fieldVFD));
				fieldName2DSObjs.put(fieldName, dsObjs);
			}
			
			return fieldName2DSObjs;
		}
		
		/** Short hand method for creating map of field names to sets of attributes
		 *  (key - value pairs) out of map with the same keys but whose values are
		 *  {@link VarFlowData} objects.
		 * @param fieldName2VFD the initial map
		 * @return new instance of map with field names to sets of attributes
		 */
		private static Map<String, Map<String, Set<Object>>> createField2AttributesMap(Map<String, VarFlowData> fieldName2VFD) {
			Map<String, Map<String, Set<Object>>> fieldName2Attribs = new HashMap<>();
			
			for (Map.Entry<String, VarFlowData> me: fieldName2VFD.entrySet()) {
				String fieldName = me.getKey();
				VarFlowData fieldVFD = me.getValue();
				Map<String, Set<Object>> fieldAttrsCopy = fieldVFD.getAttributesCopy();
				fieldName2Attribs.put(fieldName, fieldAttrsCopy);				
			}
			
			return fieldName2Attribs;
		}
		
		/** Construct list of {@link FrameworkCallbackMethodFlowInfo} callback instances from {@link MethodFlowSummary}
		 *  of the given framework callback method. 
		 *  
		 * @param cbMthSumm the method summary of the framework callback method
		 * @param staCtx the static analysis context used
		 */
		public static List<DataEndpointFlowInfo> createListFromMethodSummary(MethodFlowSummary cbMthSumm,  StaticAnalysisContext staCtx) throws Exception {
			// One entry per data source per return location, e.g. two return locations with 2 and
			// 0 data sources give 2 + 1 = 3 entries.
			List<DataEndpointFlowInfo> cbMthDFIs = new ArrayList<>();
			
			//	Find the IMethod object corresponding to the cbMthSumm's method
			IMethod cbMth = WALAUtils.findMethod(cbMthSumm.methodSig, staCtx);
			
			//	Create expression referencing receiver object of the method
			Expression msRcvObj = null;
			// A static method has no receiver object, so the class name expression stands in and
			// matches field accesses on static fields.
			if (cbMth.isStatic()) {
				msRcvObj = new ClassNameExpression(Utils.extractClassName(cbMthSumm.methodSig));
			} else {
				// For an instance method, local slot 0 holds the receiver, and in WALA parameter
				// type 0 of a non-static method is the declaring class type, so the receiver is
				// modelled as local0 of that type.
				msRcvObj = new LocalVarExpression(cbMthSumm.methodSig, 0, "local0", WALAUtils.getTypeNameStr(cbMth.getParameterType(0), staCtx));
			}	
			
			for (Map.Entry<ProgramPoint, Expression> meRL: cbMthSumm.returnLoc2Expr.entrySet()) {
				ProgramPoint msRetPP = meRL.getKey();
				Expression msRetExpr = meRL.getValue();
				Map<Expression, VarFlowData> expr2vfd = cbMthSumm.pp2VarNamesFlowData.get(msRetPP);
				VarFlowData msRetVFD = expr2vfd.get(msRetExpr);
							
				// Return locations without flow data for the returned expression yield no entries
				// at all.
				if (msRetVFD == null) {
					// no flow data for returned expression
					continue;
				}
				
				// DFIs created for this return location only
				List<DataEndpointFlowInfo> retLocDFIs = new ArrayList<>();
				
				// create new DFI for each instance of data source
				for (FlowDataSourceID dsID: msRetVFD.getDataSources()) {
					FrameworkCallbackMethodFlowInfo cbFI = new FrameworkCallbackMethodFlowInfo();
					cbFI.retExprDS = FlowAnalysisUtils.extractDataSourceRepFromID(dsID);	
					retLocDFIs.add(cbFI);
				}
				
				// A return location with no data sources still produces exactly one entry, so its
				// attributes and fields are reported; the data source may then be filled in from a
				// field access below.
				if (msRetVFD.getDataSources().isEmpty()) {
					// create one DFI instance with null DS
					FrameworkCallbackMethodFlowInfo cbFI = new FrameworkCallbackMethodFlowInfo();
					cbFI.retExprDS = null;
					retLocDFIs.add(cbFI);
				}
				
				for (DataEndpointFlowInfo dfi: retLocDFIs) {
					FrameworkCallbackMethodFlowInfo cbFI = (FrameworkCallbackMethodFlowInfo)dfi;
					
					// Store the reference expression for the return object, the "retExpr" itself, and
					// the var flow data for the "retExpr"
					cbFI.retExpr = msRetExpr;
					// All entries of one return location share the same return expression and var
					// flow data objects; only the data source representation differs.
					cbFI.retExprVFD = msRetVFD;
					
					// Map field accesses on "retExpr" to their var flow data. If the DS representation
					// has not been found yet, take it from the first such field access that has one.
					cbFI.retFields2VFD = new HashMap<>();
					for (Expression expr: expr2vfd.keySet()) {
						if (expr instanceof FieldAccessExpression) {
							// Found field access expression
							FieldAccessExpression faExpr = (FieldAccessExpression)expr;
							// Matching uses equals, so any field access whose target equals the
							// returned expression counts, not only identical instances.
							if (faExpr.targetObj.equals(cbFI.retExpr)) {
								// -- Found field access on the "retExpr"
								VarFlowData faExprVFD = expr2vfd.get(faExpr);
								cbFI.retFields2VFD.put(faExpr.fieldName, faExprVFD);
								// Only entries still lacking a data source take one, and only from
								// the first field access with a data source that the iteration
								// reaches; the others are ignored.
								if (cbFI.retExprDS == null && !faExprVFD.getDataSources().isEmpty()) {
									FlowDataSourceID faDSID = faExprVFD.getDataSources().iterator().next();
									cbFI.retExprDS = FlowAnalysisUtils.extractDataSourceRepFromID(faDSID);
								}
							}
						}
					}
					
					// Set the receiver object reference expression and the var flow data for 
					// "rcvObj" expression
					cbFI.rcvObj = msRcvObj;
					// This is null when the summary holds no flow data for the receiver at this
					// return location; getReceiverObjectAttributes returns an empty map then.
					cbFI.rcvObjVFD = expr2vfd.get(cbFI.rcvObj);
					
					// Map accesses to receiver's fields to appropriate var flow data
					cbFI.rcvFields2VFD = new HashMap<>();
					for (Expression expr: expr2vfd.keySet()) {
						if (expr instanceof FieldAccessExpression) {
							// -- Found field access expression
							FieldAccessExpression faExpr = (FieldAccessExpression)expr;
							if (faExpr.targetObj.equals(cbFI.rcvObj)) {
								// -- Found field access on the "rcvObj"
								VarFlowData faExprVFD = expr2vfd.get(faExpr);
								cbFI.rcvFields2VFD.put(faExpr.fieldName, faExprVFD);
							}
						}
					}	
				}
				
				// Entries are appended in the order the return locations are iterated.
				cbMthDFIs.addAll(retLocDFIs);
			}
			
			return cbMthDFIs;
		}

	}
	
}
