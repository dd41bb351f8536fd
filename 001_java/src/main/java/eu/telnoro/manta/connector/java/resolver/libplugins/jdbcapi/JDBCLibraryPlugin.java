/*
 * Models the data-flow effects of JDBC calls, meaning methods whose signatures start with
 * java.sql. or javax.sql., for a library flow analysis. For each call, processMethodCall reads a
 * LibMethodFlowSpec that says which arguments hold SQL text, a column id, a parameter index or
 * value, a config string or a user name, and which effects apply. It then updates the return
 * value's flow data and puts copies of the receiver's, connection's and statement's flow data into
 * mthEffectsInfo.newExpr2FlowData. State passes from call to call through attributes: "jdbc:cna"
 * carries ConnectionAssociations on connections, statements, SQL strings and return values, and
 * "jdbc:psi" carries ParameterizedStatementInfo on statements. A statement's flow data also links
 * to its connection's flow data through setDataCmdAssocDbConn, and execute calls read that link
 * back; execute calls also record LibraryEndpointAction entries in mthEffectsInfo.executedActions.
 */
package eu.telnoro.manta.connector.java.resolver.libplugins.jdbcapi;

import cz.cuni.mff.d3s.manta.bytecode.symbolic.ConstantExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;

import eu.telnoro.manta.connector.java.resolver.LibraryFlowAnalysisPlugin;
import eu.telnoro.manta.connector.java.resolver.analysis.EvaluationContext;
import eu.telnoro.manta.connector.java.resolver.analysis.FlowAnalysisUtils;
import eu.telnoro.manta.connector.java.resolver.analysis.FlowDataSourceID;
import eu.telnoro.manta.connector.java.resolver.analysis.LibMethodFlowSpec;
import eu.telnoro.manta.connector.java.resolver.analysis.LibraryEndpointAction;
import eu.telnoro.manta.connector.java.resolver.analysis.ResultColumnID;
import eu.telnoro.manta.connector.java.resolver.analysis.ResultSetID;
import eu.telnoro.manta.connector.java.resolver.analysis.SpecialValues;
import eu.telnoro.manta.connector.java.resolver.analysis.VarFlowData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Data flow analysis plugin for JDBC API.
 */
public class JDBCLibraryPlugin extends LibraryFlowAnalysisPlugin {

	/**
	 * Supplies the package prefixes this plugin registers for; checkMethodForSupportedPrefix below
	 * does the per-signature test with its own literal prefixes.
	 */
	@Override
	protected Set<String> getSupportedMethodPrefixes() {
		Set<String> prefixes = new HashSet<String>();
		prefixes.add("java.sql.");
		prefixes.add("javax.sql");
		return prefixes;
	}
	
	/**
	 * Plain prefix test on the full method signature; any signature outside the two JDBC packages
	 * returns false.
	 */
	@Override
	protected boolean checkMethodForSupportedPrefix(String methodSig) {
		if (methodSig.startsWith("java.sql.")) {
			return true;
		}
		if (methodSig.startsWith("javax.sql.")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false unconditionally, so client application classes are not allowed to stand in for
	 * the JDBC library methods this plugin models.
	 */
	@Override
	public boolean allowsClientAppImplementationsForLibraryMethods() {
		return false;
	}
	
	/**
	 * Names the two attributes this plugin manages; the casts in processMethodCall show that
	 * "jdbc:cna" values are ConnectionAssociations and "jdbc:psi" values are
	 * ParameterizedStatementInfo. The "db_connection_desc" and "db_connection_user_desc"
	 * attributes it reads are not in this set.
	 */
	@Override
	public Set<String> getAttributeNames() {
		Set<String> attrNames = new HashSet<String>();
		attrNames.add("jdbc:cna");
		attrNames.add("jdbc:psi");
		return attrNames;
	}
	
	/**
	 * Applies one JDBC call's effects in a fixed order. First it gathers the SQL text, column ids,
	 * parameter indexes, config string and user name from the argument positions in mthFlowSpec.
	 * Then it runs each effect the spec enables. A later block may reread flow data that an
	 * earlier block placed in newExpr2FlowData, so reordering the blocks changes the results.
	 */
	@Override
	protected void processMethodCall(LibraryMethodCallDescription mthCallDesc,
			LibraryMethodFlowEffectsInfo mthEffectsInfo,
			LibMethodFlowSpec mthFlowSpec,
			Map<Expression, VarFlowData> inputExpr2FlowData,
			Map<Expression, Set<Expression>> inputExpr2AllViews,
			VarFlowData retVFD, VarFlowData cbMergedResVFD) throws Exception {
		// A negative position means the called method has no such argument. Flow data missing from
		// the input map is created and also stored in newExpr2FlowData, so the caller receives it
		// as part of the call's effects.
		int sqlCmdArgPos = mthFlowSpec.getSQLCommandTextArgPos();
		Expression sqlCmdExpr = null;
		VarFlowData sqlCmdVFD = null;
		if (sqlCmdArgPos >= 0) {
			sqlCmdExpr = mthCallDesc.arguments.get(sqlCmdArgPos);
			sqlCmdVFD = inputExpr2FlowData.get(sqlCmdExpr);
			if (sqlCmdVFD == null) {
				sqlCmdVFD = FlowAnalysisUtils.createMissingFlowData(sqlCmdExpr, sqlCmdVFD, inputExpr2FlowData, new EvaluationContext(numAnalysis));
				mthEffectsInfo.newExpr2FlowData.put(sqlCmdExpr, sqlCmdVFD);
			}
	    	// consider empty strings as undefined values:
	    	FlowAnalysisUtils.checkForEmptyStringsMakeUndefined(sqlCmdVFD);
		}
		
    	// Column ids become strings. A constant 3 gives ["3"], a constant "NAME" gives ["NAME"]. A
    	// variable whose concrete values are {"NAME"} and {2} gives ["NAME","2"], in set iteration
    	// order.
    	int colArgPos = mthFlowSpec.getColumnIDArgPos();
    	Expression colExpr = null;
    	String[] colIDs = null;
    	if (colArgPos >= 0) {
    		colExpr = mthCallDesc.arguments.get(colArgPos);
	    	// consider constant and concrete values:
	    	if (colExpr instanceof ConstantExpression) {
	    		ConstantExpression constColExpr = (ConstantExpression)colExpr;
	    		if (constColExpr.value instanceof Number) {
	    			Number colNumObj = (Number)constColExpr.value;
	    			colIDs = new String[1];
	    			colIDs[0] = String.valueOf(colNumObj.intValue());
	    		}
	    		if (constColExpr.value instanceof String) {
	    			colIDs = new String[1];
	    			colIDs[0] = (String)constColExpr.value;
	    		}
	    	}
	    	else {
	    		VarFlowData colExprVFD = inputExpr2FlowData.get(colExpr);
	    		if (colExprVFD == null) {
	    			colExprVFD = FlowAnalysisUtils.createMissingFlowData(colExpr, colExprVFD, inputExpr2FlowData, new EvaluationContext(numAnalysis));
	    			mthEffectsInfo.newExpr2FlowData.put(colExpr, colExprVFD);
	    		}
	        	Set<String> ceStrValues = colExprVFD.getConcreteStringValues();
	        	Set<Number> ceNumValues = colExprVFD.getConcreteNumberValues();
	        	if (!ceStrValues.isEmpty() || !ceNumValues.isEmpty()) {
		        	colIDs = new String[ceStrValues.size() + ceNumValues.size()];
		        	int i = 0;
		        	for (String colStrID : ceStrValues) {
		        		colIDs[i++] = colStrID;
		        	}
		        	for (Number colNumID : ceNumValues) {
		        		// The analysis's unknown-number marker is mapped to the same
		        		// "__UNDEFINED__" id used when nothing concrete is known.
		        		if (colNumID.longValue() == SpecialValues.UNKNOWN_NUMBER_VAL) {
		        			colIDs[i++] = "__UNDEFINED__";
		        		}
		        		else {
		        			colIDs[i++] = colNumID.toString();
		        		}
		        	}
	        	}
	    	}
    	}
    	// Falls back to a single "__UNDEFINED__" id when there is no column argument or no
    	// concrete value, so the later loop over colIDs always runs at least once.
    	if (colIDs == null) {
    		colIDs = new String[1];
    		colIDs[0] = "__UNDEFINED__";
    	}
    	
    	// Mirrors the column-id logic for the statement parameter index, but only numbers count
    	// here. A constant goes through intValue, while flow-data numbers go through toString.
    	int stmtParamIdxArgPos = mthFlowSpec.getStatementParamIndexPos();
    	String[] stmtParamIdxs = null;
    	if (stmtParamIdxArgPos >= 0) {
    		Expression paramIdxExpr = mthCallDesc.arguments.get(stmtParamIdxArgPos);
	    	if (paramIdxExpr instanceof ConstantExpression) {
	    		ConstantExpression constParamIdxExpr = (ConstantExpression)paramIdxExpr;
	    		if (constParamIdxExpr.value instanceof Number) {
	    			Number paramIdxObj = (Number)constParamIdxExpr.value;
	    			stmtParamIdxs = new String[1];
	    			stmtParamIdxs[0] = String.valueOf(paramIdxObj.intValue());
	    		}
	    	}
	    	else {
	    		VarFlowData paramIdxExprVFD = inputExpr2FlowData.get(paramIdxExpr);
	    		if (paramIdxExprVFD == null) {
	    			paramIdxExprVFD = FlowAnalysisUtils.createMissingFlowData(paramIdxExpr, paramIdxExprVFD, inputExpr2FlowData, new EvaluationContext(numAnalysis));
	    			mthEffectsInfo.newExpr2FlowData.put(paramIdxExpr, paramIdxExprVFD);
	    		}
	        	Set<Number> peNumValues = paramIdxExprVFD.getConcreteNumberValues();
	        	if (!peNumValues.isEmpty()) {
	        		stmtParamIdxs = new String[peNumValues.size()];
	        		int i = 0;
	        		for (Number paramIdx : peNumValues) {
	        			if (paramIdx.longValue() == SpecialValues.UNKNOWN_NUMBER_VAL) {
	        				stmtParamIdxs[i++] = "__UNDEFINED__";
	        			}
	        			else {
	        				stmtParamIdxs[i++] = paramIdx.toString();
	        			}
	        		}
	        	}
	    	}
    	}
    	// With no known index, every parameter write lands on the single "__UNDEFINED__" slot of
    	// the statement info.
    	if (stmtParamIdxs == null) {
    		stmtParamIdxs = new String[1];
    		stmtParamIdxs[0] = "__UNDEFINED__";
    	}
    	
		int cfgStringArgPos = mthFlowSpec.getConfigStringArgPos();
		int userNameArgPos = mthFlowSpec.getUserNameArgPos();
		Expression cfgStringExpr = null;
		VarFlowData cfgStringVFD = null;
		Expression userNameExpr = null;
		VarFlowData userNameVFD = null;
		if (cfgStringArgPos >= 0) {
			cfgStringExpr = mthCallDesc.arguments.get(cfgStringArgPos);
			cfgStringVFD = inputExpr2FlowData.get(cfgStringExpr);
			if (cfgStringVFD == null) {
				cfgStringVFD = FlowAnalysisUtils.createMissingFlowData(cfgStringExpr, cfgStringVFD, inputExpr2FlowData, new EvaluationContext(numAnalysis));
				mthEffectsInfo.newExpr2FlowData.put(cfgStringExpr, cfgStringVFD);
			}
	    	// consider empty strings as undefined values:
	    	FlowAnalysisUtils.checkForEmptyStringsMakeUndefined(cfgStringVFD);
		}
		// Unlike the other arguments, the user name is also checked against the actual argument
		// count, so a call with fewer arguments than that position simply has no user name.
		if (userNameArgPos >= 0 && mthCallDesc.arguments.size() > userNameArgPos) {
			userNameExpr = mthCallDesc.arguments.get(userNameArgPos);
			userNameVFD = inputExpr2FlowData.get(userNameExpr);
			if (userNameVFD == null) {
				userNameVFD = FlowAnalysisUtils.createMissingFlowData(userNameExpr, userNameVFD, inputExpr2FlowData, new EvaluationContext(numAnalysis));
				mthEffectsInfo.newExpr2FlowData.put(userNameExpr, userNameVFD);
			}
	    	// consider empty strings as undefined values:
	    	FlowAnalysisUtils.checkForEmptyStringsMakeUndefined(userNameVFD);
		}

		// prepare result variable values based on method call and its parametres:
		ParameterizedStatementInfo retPSI = null;
		Expression retDbConnObj = null;
		Set<ResultSetID> cmdResIDs = null;
		// Each possible SQL text yields a ResultSetID keyed by text and call site. When there is
		// no SQL argument, the texts come from every ParameterizedStatementInfo in the receiver's
		// "jdbc:psi" attribute, which is how executing a prepared statement finds its query.
		if (mthFlowSpec.isSQLQueryWithResultSet()) {
			cmdResIDs = new HashSet<ResultSetID>();

			Set<String> sqlCommands = null;
			if (sqlCmdVFD != null) {
				sqlCommands = sqlCmdVFD.getConcreteStringValues();
			}
			else {
				Expression stmtObj = mthCallDesc.receiverObj;
				VarFlowData stmtObjVFD = getCurrentExprFlowData(stmtObj, inputExpr2FlowData, mthEffectsInfo.newExpr2FlowData);
				Set<Object> attrValuesPSI = stmtObjVFD.getAttributeValues("jdbc:psi");
				
				sqlCommands = new HashSet<String>();
				Iterator<Object> attrIter = attrValuesPSI.iterator();
				while (attrIter.hasNext()) {
					ParameterizedStatementInfo stmtObjPSI = (ParameterizedStatementInfo)attrIter.next();
					sqlCommands.addAll(stmtObjPSI.sqlCommands);
				}
			}
			
			Iterator<String> iter = sqlCommands.iterator();
			while (iter.hasNext()) {
				String sqlCmdText = iter.next();
				ResultSetID rsid = new ResultSetID(sqlCmdText, mthCallDesc.callSiteLoc);
				ResultColumnID rcid = new ResultColumnID(rsid, "__UNDEFINED__");
				// The return value gets one source per result set, with column "__UNDEFINED__";
				// later column reads turn it into concrete column sources.
				retVFD.addDataSource(rcid);
				cmdResIDs.add(rsid);
			}
		}
		// Only the connection expression is remembered here; its "jdbc:cna" values are copied onto
		// the returned statement at the end of the method.
		if (mthFlowSpec.createStatement()) {
			retDbConnObj = mthCallDesc.receiverObj;
		}
		// Reads sqlCmdVFD directly, so this branch relies on the spec giving an SQL text argument
		// position for prepared statement creation.
		if (mthFlowSpec.createPreparedStatement()) {
			retPSI = ParameterizedStatementInfo.makePrepared();
			Iterator<String> iter = sqlCmdVFD.getConcreteStringValues().iterator();
			while (iter.hasNext()) {
				String sqlCmdText = iter.next();
				retPSI.sqlCommands.add(sqlCmdText);
			}
		}
		if (mthFlowSpec.createCallableStatement()) {
			retPSI = ParameterizedStatementInfo.makeCallable();
			Iterator<String> iter = sqlCmdVFD.getConcreteStringValues().iterator();
			while (iter.hasNext()) {
				String sqlCmdText = iter.next();
				retPSI.sqlCommands.add(sqlCmdText);
			}
		}
		
		// clear all parameter values from receiving statement object:
		if (mthFlowSpec.resetStatement()) {
			// The receiver's data is copied and the copy is stored in newExpr2FlowData before the
			// change. Each statement info is copied as well, and only the copies have their
			// parameter values and change points cleared.
			VarFlowData rcvObjVFD = getCurrentExprFlowData(mthCallDesc.receiverObj, inputExpr2FlowData,  mthEffectsInfo.newExpr2FlowData);
			rcvObjVFD = rcvObjVFD.copy();
			mthEffectsInfo.newExpr2FlowData.put(mthCallDesc.receiverObj, rcvObjVFD);
			
			Set<Object> rcvAttrValues = rcvObjVFD.getAttributeValues("jdbc:psi");
			Iterator<Object> attrIter = rcvAttrValues.iterator();
			Set<Object> newAttrValues = new HashSet<Object>();
			while (attrIter.hasNext()) {
				ParameterizedStatementInfo rcvPSI = (ParameterizedStatementInfo)attrIter.next();
				rcvPSI = rcvPSI.copy();
				rcvPSI.paramIdx2FlowData.clear();
				rcvPSI.paramIdx2ChangedAtPPs.clear();
				newAttrValues.add(rcvPSI);
			}
			rcvObjVFD.setAttributeValues("jdbc:psi", newAttrValues);
		}
		
		// create connection associations for the returned connection:
		if (mthFlowSpec.createConnection()) {
			Set<Object> newAttrValues = new HashSet<Object>();
			ConnectionAssociations newCNA = new ConnectionAssociations();
			
			VarFlowData rcvObjVFD = getCurrentExprFlowData(mthCallDesc.receiverObj, inputExpr2FlowData, mthEffectsInfo.newExpr2FlowData);
			if (rcvObjVFD != null) {
				// recover ConnectionAssociations from receiver Driver:
				Set<Object> attrValues;
				
				attrValues = rcvObjVFD.getAttributeValues("db_connection_desc");
				Iterator<Object> iter = attrValues.iterator();
				while (iter.hasNext()) {
					Object attrValue = iter.next();
					if (!(attrValue instanceof String)) {
						continue;
					}
					newCNA.configStrings.add((String)attrValue);
				}
				
				attrValues = rcvObjVFD.getAttributeValues("db_connection_user_desc");
				iter = attrValues.iterator();
				while (iter.hasNext()) {
					Object attrValue = iter.next();
					if (!(attrValue instanceof String)) {
						continue;
					}
					newCNA.userNames.add((String)attrValue);
				}
			}
			
			// pridat data pripadne ze stringu/atributu
			if (cfgStringVFD != null) {
				newCNA.configStrings.addAll(cfgStringVFD.getConcreteStringValues());
			}
			if (userNameVFD != null) {
				newCNA.userNames.addAll(userNameVFD.getConcreteStringValues());
			}
			newCNA.createdAtPPs.add(mthCallDesc.callSiteLoc);

			newAttrValues.add(newCNA);
			retVFD.setAttributeValues("jdbc:cna", newAttrValues);
		}
		
		// set for returned result the list of data source flows from target/source object:
		if (mthFlowSpec.propagateDataSourcesFromReceiverToReturnValue()) {
	    	// load data sources from source object and proceed to cmdRet:
			VarFlowData rcvObjVFD = getCurrentExprFlowData(mthCallDesc.receiverObj, inputExpr2FlowData, mthEffectsInfo.newExpr2FlowData);

			// Only ResultColumnID sources are carried over, each fanned out to every column id of
			// this call. For example, a source (rs1, "__UNDEFINED__") with colIDs ["NAME","2"]
			// gives the return value (rs1,"NAME") and (rs1,"2"), both marked as retrieved at this
			// call site.
			Iterator<FlowDataSourceID> iter = rcvObjVFD.getDataSources().iterator();
			while (iter.hasNext()) {
				FlowDataSourceID dsID = iter.next();
				ResultColumnID rcidDS = null;
				if (dsID instanceof ResultColumnID) {
					rcidDS = (ResultColumnID)dsID;
					for (String colID : colIDs) {
						ResultColumnID rcidCol = new ResultColumnID(rcidDS.resultObjID, colID);
						rcidCol.retrievedAtPPs.add(mthCallDesc.callSiteLoc);
						retVFD.addDataSource(rcidCol);
					}
				}
			}
		}
		
		// set flow of data sources into statement parameter values:
		if (mthFlowSpec.propagateDataSourcesFromParamValueToStatement()) {
			VarFlowData rcvObjVFD = getCurrentExprFlowData(mthCallDesc.receiverObj, inputExpr2FlowData, mthEffectsInfo.newExpr2FlowData);
			rcvObjVFD = rcvObjVFD.copy();
			mthEffectsInfo.newExpr2FlowData.put(mthCallDesc.receiverObj, rcvObjVFD);

			// When the new value has no flow data, it is created but not added to
			// newExpr2FlowData, unlike the argument handling above.
			int paramValArgPos = mthFlowSpec.getStatementParamValuePos();
			Expression paramNewValExpr = mthCallDesc.arguments.get(paramValArgPos);
			VarFlowData vfdParamNewVal = inputExpr2FlowData.get(paramNewValExpr);
			VarFlowData vfdNew = null;
			if (vfdParamNewVal == null) {
				vfdNew = FlowAnalysisUtils.createMissingFlowData(paramNewValExpr, vfdNew, inputExpr2FlowData, new EvaluationContext(numAnalysis));
			}
			else {
				vfdNew = vfdParamNewVal.copy();
			}
			
			Set<Object> rcvAttrValues = rcvObjVFD.getAttributeValues("jdbc:psi");
			Set<Object> newAttrValues;

			// konfluence starych parametru:
			Iterator<Object> attrIter;
			// Merges the new value with the old value at every candidate index in every statement
			// info. For example, for index "1" with old values A and B and new value N, vfdNew
			// becomes the join of N, A and B.
			for (String parIndex : stmtParamIdxs) {
				attrIter = rcvAttrValues.iterator();
				while (attrIter.hasNext()) {
					ParameterizedStatementInfo rcvPSI = (ParameterizedStatementInfo)attrIter.next();
					VarFlowData vfdOld = rcvPSI.paramIdx2FlowData.get(parIndex);
					vfdNew.joinWith(vfdOld);
				}
			}
			
			// zmena preteze starych novym parametrem:
			newAttrValues = new HashSet<Object>();
			// Stores the same merged vfdNew object at each candidate index of a copy of each
			// statement info, and records this call site among the points where that index
			// changed.
			for (String parIndex : stmtParamIdxs) {
				attrIter = rcvAttrValues.iterator();
				while (attrIter.hasNext()) {
					ParameterizedStatementInfo rcvPSI = (ParameterizedStatementInfo)attrIter.next();
					rcvPSI = rcvPSI.copy();
					rcvPSI.paramIdx2FlowData.put(parIndex, vfdNew);
					Set<ProgramPoint> chgPPs = rcvPSI.paramIdx2ChangedAtPPs.get(parIndex);
					if (chgPPs == null) {
						chgPPs = new HashSet<ProgramPoint>();
						rcvPSI.paramIdx2ChangedAtPPs.put(parIndex, chgPPs);
					}
					chgPPs.add(mthCallDesc.callSiteLoc);
					newAttrValues.add(rcvPSI);
				}
			}
			rcvObjVFD.setAttributeValues("jdbc:psi", newAttrValues);
		}
		
		// mark the returned value as possibly a string:
		if (mthFlowSpec.isResultMaybeString()) {
			retVFD.setMaybeStringFlag(true);
		}
		
		// for executeQuery associate CNA with new created ResultSet:
		if (mthFlowSpec.isSQLQueryWithResultSet()) {
			Expression stmtObj = mthCallDesc.receiverObj;
			Expression resObj = mthCallDesc.returnVal;
			
			// associate resulting network operation with statement flow data:
			// pozor je nutne udelat dokonalou kopii !!!
			VarFlowData stmtVFD = getCurrentExprFlowData(stmtObj, inputExpr2FlowData, mthEffectsInfo.newExpr2FlowData);
			VarFlowData dbConnVFD = stmtVFD.getDataCmdAssocDbConn();
			dbConnVFD = dbConnVFD.copy();
			stmtVFD = stmtVFD.copy();
			mthEffectsInfo.newExpr2FlowData.put(stmtObj, stmtVFD);
			stmtVFD.setDataCmdAssocDbConn(dbConnVFD);

			// directly push command into connection association report, just associate ResultSetID in proper places:
			Set<Object> attrValuesCNA = dbConnVFD.getAttributeValues("jdbc:cna");
			Iterator<Object> attrIter = attrValuesCNA.iterator();
			Set<Object> newAttrValues = new HashSet<Object>();
			while (attrIter.hasNext()) {
				ConnectionAssociations dbConnCNA = (ConnectionAssociations)attrIter.next();
				dbConnCNA = dbConnCNA.copy();
				Iterator<ResultSetID> rsidIter = cmdResIDs.iterator();
				while (rsidIter.hasNext()) {
					ResultSetID rsid = rsidIter.next();
					dbConnCNA.sqlCommands.add(rsid.sqlQuery);
					dbConnCNA.queryResults.add(rsid);
				}
				newAttrValues.add(dbConnCNA);
			}
			// copy the updated connection associations into the statement:
			dbConnVFD.setAttributeValues("jdbc:cna", newAttrValues);
			// Keeps the statement's "jdbc:cna" in step with its connection's, so later lookups
			// through either one see the same associations.
			stmtVFD.replaceAttributeValues("jdbc:cna", dbConnVFD.getAttributeValues("jdbc:cna"));
		}
		
		// associate current statement to connection:
		if (mthFlowSpec.createStatement() || mthFlowSpec.createPreparedStatement() || mthFlowSpec.createCallableStatement()) {
			Expression dbConnObj = mthCallDesc.receiverObj;
			Expression stmtObj = mthCallDesc.returnVal;
			
			VarFlowData stmtVFD = getCurrentExprFlowData(stmtObj, inputExpr2FlowData, mthEffectsInfo.newExpr2FlowData);
			// The statement's flow data may not exist yet because the return value is being
			// produced here, so it is created instead of copied.
			if (stmtVFD == null) {
				stmtVFD = FlowAnalysisUtils.createMissingFlowData(stmtObj, stmtVFD, inputExpr2FlowData, new EvaluationContext(numAnalysis));
			}
			else {
				stmtVFD = stmtVFD.copy();
			}
			mthEffectsInfo.newExpr2FlowData.put(stmtObj, stmtVFD);

			VarFlowData dbConnVFD = getCurrentExprFlowData(dbConnObj, inputExpr2FlowData, mthEffectsInfo.newExpr2FlowData);
			dbConnVFD = dbConnVFD.copy();
			mthEffectsInfo.newExpr2FlowData.put(dbConnObj, dbConnVFD);
			stmtVFD.setDataCmdAssocDbConn(dbConnVFD);
			
			// directly push command into connection association report:
			Set<Object> attrValuesCNA = dbConnVFD.getAttributeValues("jdbc:cna");
			Iterator<Object> attrIter = attrValuesCNA.iterator();
			Set<Object> newAttrValues = new HashSet<Object>();
			while (attrIter.hasNext()) {
				ConnectionAssociations dbConnCNA = (ConnectionAssociations)attrIter.next();
				dbConnCNA = dbConnCNA.copy();
				if (sqlCmdVFD != null) {
					Iterator<String> iter = sqlCmdVFD.getConcreteStringValues().iterator();
					while (iter.hasNext()) {
						String sqlCmdText = iter.next();
						dbConnCNA.sqlCommands.add(sqlCmdText);
					}
				}
				newAttrValues.add(dbConnCNA);
			}
			// copy the updated connection associations into the statement:
			dbConnVFD.setAttributeValues("jdbc:cna", newAttrValues);
			stmtVFD.replaceAttributeValues("jdbc:cna", dbConnVFD.getAttributeValues("jdbc:cna"));
		}
		
		// for query command execution direct the result records flow from connection:
		if (mthFlowSpec.isSQLQueryWithResultSet() || mthFlowSpec.isArbitrarySQLCommand()) {
			// Only runs when the SQL text is a call argument. The query action points at that
			// string expression, and the string's flow data gets the updated connection
			// associations so the text can be tied to its connection.
			if (sqlCmdExpr != null) {
				// add execute action for each receiver but with different command string:
				LibraryEndpointAction queryEPA = LibraryEndpointAction.makeJDBCQuery(mthCallDesc.callSiteLoc, sqlCmdExpr);
				mthEffectsInfo.executedActions.add(queryEPA);

				// associate resulting network operation with statement flow data:
				// pozor je nutne udelat dokonalou kopii !!!
				VarFlowData stmtVFD = getCurrentExprFlowData(mthCallDesc.receiverObj, inputExpr2FlowData, mthEffectsInfo.newExpr2FlowData);
				stmtVFD = stmtVFD.copy();
				mthEffectsInfo.newExpr2FlowData.put(mthCallDesc.receiverObj, stmtVFD);
				// Reads the connection link that statement creation set; the copies keep the
				// connection data stored earlier from being changed in place.
				VarFlowData dbConnVFD = stmtVFD.getDataCmdAssocDbConn();
				dbConnVFD = dbConnVFD.copy();
				stmtVFD.setDataCmdAssocDbConn(dbConnVFD);

				Set<Object> attrValuesCNA = dbConnVFD.getAttributeValues("jdbc:cna");
				Iterator<Object> attrIter = attrValuesCNA.iterator();
				Set<Object> newAttrValues = new HashSet<Object>();
				while (attrIter.hasNext()) {
					ConnectionAssociations dbConnCNA = (ConnectionAssociations)attrIter.next();
					dbConnCNA = dbConnCNA.copy();
					if (sqlCmdVFD != null) {
						Iterator<String> iter = sqlCmdVFD.getConcreteStringValues().iterator();
						while (iter.hasNext()) {
							String sqlCmdText = iter.next();
							dbConnCNA.sqlCommands.add(sqlCmdText);
						}
					}
					newAttrValues.add(dbConnCNA);
				}
				dbConnVFD.setAttributeValues("jdbc:cna", newAttrValues);
				if (sqlCmdVFD != null) {
					sqlCmdVFD.addAttributeValues("jdbc:cna", dbConnVFD.getAttributeValues("jdbc:cna"));
				}
			}
			
			// Prepared and callable statements carry their SQL inside the statement, so the
			// actions point at the receiver object. A second, statement-level action covers its
			// parameter flows.
			if (mthFlowSpec.isPreparedStatement() || mthFlowSpec.isCallableStatement()) {
				// read flow data resulting from prepared statement and direct it into resulting connection:
				LibraryEndpointAction queryEPA = LibraryEndpointAction.makeJDBCQuery(mthCallDesc.callSiteLoc, mthCallDesc.receiverObj);
				mthEffectsInfo.executedActions.add(queryEPA);
				// also collect prepared statements data and flows:
				LibraryEndpointAction stmtEPA = LibraryEndpointAction.makeJDBCStmt(mthCallDesc.callSiteLoc, mthCallDesc.receiverObj);
				mthEffectsInfo.executedActions.add(stmtEPA);
			}
		}
		
		// for update command execution direct the flow statement items into the connection:
		if (mthFlowSpec.isSQLUpdateCommand() || mthFlowSpec.isArbitrarySQLCommand()) {
			// Same steps as the query branch, except that the endpoint action is recorded as an
			// update.
			if (sqlCmdExpr != null) {
				// add execute action for each receiver but with different command string:
				LibraryEndpointAction libEPA = LibraryEndpointAction.makeJDBCUpdate(mthCallDesc.callSiteLoc, sqlCmdExpr);
				mthEffectsInfo.executedActions.add(libEPA);

				// associate resulting network operation with statement flow data:
				// pozor je nutne udelat dokonalou kopii !!!
				VarFlowData stmtVFD = getCurrentExprFlowData(mthCallDesc.receiverObj, inputExpr2FlowData, mthEffectsInfo.newExpr2FlowData);
				stmtVFD = stmtVFD.copy();
				mthEffectsInfo.newExpr2FlowData.put(mthCallDesc.receiverObj, stmtVFD);
				VarFlowData dbConnVFD = stmtVFD.getDataCmdAssocDbConn();
				dbConnVFD = dbConnVFD.copy();
				stmtVFD.setDataCmdAssocDbConn(dbConnVFD);

				Set<Object> attrValuesCNA = dbConnVFD.getAttributeValues("jdbc:cna");
				Iterator<Object> attrIter = attrValuesCNA.iterator();
				Set<Object> newAttrValues = new HashSet<Object>();
				while (attrIter.hasNext()) {
					ConnectionAssociations dbConnCNA = (ConnectionAssociations)attrIter.next();
					dbConnCNA = dbConnCNA.copy();
					if (sqlCmdVFD != null) {
						Iterator<String> iter = sqlCmdVFD.getConcreteStringValues().iterator();
						while (iter.hasNext()) {
							String sqlCmdText = iter.next();
							dbConnCNA.sqlCommands.add(sqlCmdText);
						}
					}
					newAttrValues.add(dbConnCNA);
				}
				dbConnVFD.setAttributeValues("jdbc:cna", newAttrValues);
				if (sqlCmdVFD != null) {
					sqlCmdVFD.addAttributeValues("jdbc:cna", dbConnVFD.getAttributeValues("jdbc:cna"));
				}
			}

			if (mthFlowSpec.isPreparedStatement() || mthFlowSpec.isCallableStatement()) {
				// send flow data from prepared statement into resulting connection:
				LibraryEndpointAction updateEPA = LibraryEndpointAction.makeJDBCUpdate(mthCallDesc.callSiteLoc, mthCallDesc.receiverObj);
				mthEffectsInfo.executedActions.add(updateEPA);
				// also writte prepared statements data and flows:
				LibraryEndpointAction stmtEPA = LibraryEndpointAction.makeJDBCStmt(mthCallDesc.callSiteLoc, mthCallDesc.receiverObj);
				mthEffectsInfo.executedActions.add(stmtEPA);
			}
		}
		
		// Flow data gathered from callbacks is joined into the return value and into a copy of the
		// receiver's flow data.
		if (mthFlowSpec.areCallbacksAllowed()) {
			// mix all results obtained in callbacks into return receiver objects:
			if (retVFD != null) {
				retVFD.joinWith(cbMergedResVFD);
			}
			
			VarFlowData rcvObjVFD = getCurrentExprFlowData(mthCallDesc.receiverObj, inputExpr2FlowData, mthEffectsInfo.newExpr2FlowData);
			if (rcvObjVFD != null) {
				rcvObjVFD = rcvObjVFD.copy();
				mthEffectsInfo.newExpr2FlowData.put(mthCallDesc.receiverObj, rcvObjVFD);

				rcvObjVFD.joinWith(cbMergedResVFD);
			}
		}
		
		// assign attributes to returning variable (such as PSI or CNA):
		if (mthCallDesc.returnVal != null && retVFD != null) {
			if (retPSI != null) {
				retVFD.addAttributeValue("jdbc:psi", retPSI);
			}
			if (retDbConnObj != null) {
				VarFlowData retDbConnVFD = getCurrentExprFlowData(retDbConnObj, inputExpr2FlowData, mthEffectsInfo.newExpr2FlowData);
				Set<Object> dbConnCNAs = retDbConnVFD.getAttributeValues("jdbc:cna");
				retVFD.addAttributeValues("jdbc:cna", dbConnCNAs);
			}
		}
	}

	/**
	 * The plugin models no static JDBC objects, so each call returns a new, empty map.
	 */
	@Override
	public Map<Expression, VarFlowData> createGlobalStaticObjectsWithFlowData() {
		return new HashMap<Expression, VarFlowData>();
	}
	
}
