package eu.telnoro.manta.connector.java.resolver.libplugins;

import cz.cuni.mff.d3s.manta.bytecode.symbolic.ClassNameExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExpressionUtils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.FieldAccessExpression;

import eu.telnoro.manta.connector.java.resolver.LibraryFlowAnalysisPlugin;
import eu.telnoro.manta.connector.java.resolver.analysis.EvaluationContext;
import eu.telnoro.manta.connector.java.resolver.analysis.FlowAnalysisUtils;
import eu.telnoro.manta.connector.java.resolver.analysis.LibMethodFlowSpec;
import eu.telnoro.manta.connector.java.resolver.analysis.LibraryEndpointAction;
import eu.telnoro.manta.connector.java.resolver.analysis.StreamIOEndpointAction;
import eu.telnoro.manta.connector.java.resolver.analysis.VarFlowData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Library flow analysis profile for i/o library operations, based on general flow analysis
 * engine.
 * Supports mainly methods from the following classes:
 * <ul>
 * <li>java.io.*</li>
 * </ul>
 *
 */
public class InputOutputLibraryPlugin extends LibraryFlowAnalysisPlugin {
    @Override
    protected Set<String> getSupportedMethodPrefixes() {
        Set<String> prefixes = new HashSet<String>();
        // matches methods from classes in java.io.
        // this includes BufferedReaders, Writers, PrintWriters...
        prefixes.add("java.io.");
        // methods for loading streams into Properties
        prefixes.add("java.util.Properties.load");
        return prefixes;
    }

    /**
     * This check must accept the same prefixes that getSupportedMethodPrefixes lists, and the two
     * are kept in step by hand.
     */
    @Override
    protected boolean checkMethodForSupportedPrefix(String methodSig) {
        // in java.io. package
        if (methodSig.startsWith("java.io.")) {
            return true;
        }
        // Because this is startsWith, any Properties method whose name begins with "load" matches,
        // not only load itself.
        if (methodSig.startsWith("java.util.Properties.load")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean allowsClientAppImplementationsForLibraryMethods() {
        return true;
    }

    @Override
    public Set<String> getAttributeNames() {
        Set<String> attrNames = new HashSet<String>();
        // The name must match the "io:epa" key used when attributes are read and written
        // throughout this class.
        attrNames.add("io:epa");
        return attrNames;
    }

    @Override
    protected void processMethodCall(LibraryMethodCallDescription mthCallDesc,
            LibraryMethodFlowEffectsInfo mthEffectsInfo, LibMethodFlowSpec mthFlowSpec,
            Map<Expression, VarFlowData> inputExpr2FlowData,
            Map<Expression, Set<Expression>> inputExpr2AllViews, VarFlowData retVFD,
            VarFlowData cbMergedResVFD) throws Exception {
        // obtain arguments to the method from the current analysis state and results of
        // callbacks

        int streamLocArgPos = mthFlowSpec.getStreamLocationArgPos();
        Expression streamLocExpr = null;
        VarFlowData streamLocVFD = null;
        // A negative position means the spec has no location argument, and all location data stays
        // null.
        if (streamLocArgPos >= 0) {
            streamLocExpr = mthCallDesc.arguments.get(streamLocArgPos);
            streamLocVFD = inputExpr2FlowData.get(streamLocExpr);
            // Unlike the stream object and input arguments, a missing location gets synthesized
            // flow data. It is recorded in newExpr2FlowData so the effects include it.
            if (streamLocVFD == null) {
                streamLocVFD =
                        FlowAnalysisUtils.createMissingFlowData(streamLocExpr, streamLocVFD,
                                inputExpr2FlowData, new EvaluationContext(numAnalysis));
                // record new flow data for the argument
                mthEffectsInfo.newExpr2FlowData.put(streamLocExpr, streamLocVFD);
            }
        }

        int streamObjArgPos = mthFlowSpec.getStreamObjectArgPos();
        Expression streamObjExpr = null;
        VarFlowData streamObjVFD = null;
        if (streamObjArgPos >= 0) {
            streamObjExpr = mthCallDesc.arguments.get(streamObjArgPos);
            streamObjVFD = inputExpr2FlowData.get(streamObjExpr);
            // A stream object argument may not have a flow data entry associated with it.
            // This occurs often for implicitly declared in variables (static fields).
            // Missing flow data is handled during setting the attributes, if needed.
        }

        int streamInputArgPos = mthFlowSpec.getStreamInputArgPos();
        Expression streamInputExpr = null;
        VarFlowData streamInputVFD = null;
        if (streamInputArgPos >= 0) {
            streamInputExpr = mthCallDesc.arguments.get(streamInputArgPos);
            streamInputVFD = inputExpr2FlowData.get(streamInputExpr);
            // A stream input object argument may also not have a flow data entry. In this case,
            // the stream is empty in general.
        }

        int streamContentArgPos = mthFlowSpec.getStreamContentArgPos();
        Expression streamContentExpr = null;
        VarFlowData streamContentVFD = null;
        if (streamContentArgPos >= 0) {
            streamContentExpr = mthCallDesc.arguments.get(streamContentArgPos);
            streamContentVFD = inputExpr2FlowData.get(streamContentExpr);
            if (streamContentVFD == null) {
                streamContentVFD =
                        FlowAnalysisUtils.createMissingFlowData(streamContentExpr, streamContentVFD,
                                inputExpr2FlowData, new EvaluationContext(numAnalysis));
                // record new flow data for the argument
                mthEffectsInfo.newExpr2FlowData.put(streamContentExpr, streamContentVFD);
            }
        }

        // process main part of the action - calling with stream and content

        // open a stream
        if (mthFlowSpec.isStreamOpenAction()) {
            // create EPA data
            Expression newStreamObj = mthCallDesc.receiverObj;
            Set<Object> newAttrValues = new HashSet<Object>();
            StreamIOEndpointAction newEPA = new StreamIOEndpointAction();
            Set<Object> attrValuesEPA;

            if (streamLocVFD != null) {
                // add stream locations
                newEPA.locations.addAll(streamLocVFD.getConcreteStringValues());
                attrValuesEPA = streamLocVFD.getAttributeValues("io:epa");
                for (Object obj : attrValuesEPA) {
                    // Every value stored under "io:epa" by this class is a StreamIOEndpointAction.
                    // A value of another type would fail this cast.
                    StreamIOEndpointAction streamLocEPA = (StreamIOEndpointAction)obj;
                    newEPA.locations.addAll(streamLocEPA.locations);
                }
                // propagate information about some location entrypoints to the EPA
                propagateLocationAttributesToEPA(streamLocVFD, newEPA);
            }

            if (streamObjVFD != null) {
                attrValuesEPA = streamObjVFD.getAttributeValues("io:epa");
                for (Object obj : attrValuesEPA) {
                    StreamIOEndpointAction streamObjEPA = (StreamIOEndpointAction)obj;
                    newEPA.locations.addAll(streamObjEPA.locations);
                    propagateLocationAttributes(streamObjEPA, newEPA);
                }
                // Tagging System streams must come before propagateLocationAttributesToEPA reads
                // "entrypoint_desc" from the same flow data, or the tag would not reach the EPA.
                setLocationAttributes(streamObjExpr, streamObjVFD);
                // propagate information about some location entrypoints to the EPA
                propagateLocationAttributesToEPA(streamObjVFD, newEPA);
            }

            // Content strings are taken only from the content argument's concrete values. EPAs it
            // carries are not consulted.
            if (streamContentVFD != null) {
                // propagate information from the content expr
                newEPA.contentStrings.addAll(streamContentVFD.getConcreteStringValues());
            }

            // The open site goes into both sets. Later read and write actions copy only
            // tgtStreamOpenedAtPPs from earlier EPAs, so this is how the opening call stays
            // visible on them.
            newEPA.isOpen = true;
            newEPA.actionExecutedAtPPs.add(mthCallDesc.callSiteLoc);
            newEPA.tgtStreamOpenedAtPPs.add(mthCallDesc.callSiteLoc);
            newAttrValues.add(newEPA);

            // get/create flow data object associated with the new stream object
            VarFlowData newStreamObjVFD =
                    getCurrentExprFlowData(newStreamObj, inputExpr2FlowData,
                            mthEffectsInfo.newExpr2FlowData);
            // The flow data is copied before attributes are added, so the object held in
            // inputExpr2FlowData is left unchanged. The copy replaces it in newExpr2FlowData.
            newStreamObjVFD = newStreamObjVFD.copy();
            mthEffectsInfo.newExpr2FlowData.put(newStreamObj, newStreamObjVFD);
            // set new attribute values for the stream object variable
            newStreamObjVFD.addAttributeValues("io:epa", newAttrValues);

            // create detailed report of the executed action
            LibraryEndpointAction libEPA =
                    LibraryEndpointAction.makeStreamAction(mthCallDesc.callSiteLoc, newEPA);
            mthEffectsInfo.executedActions.add(libEPA);
        }

        // read from stream, propagate information from tgt stream to return value
        if (mthFlowSpec.isStreamReadAction()) {
            // determine tgtStreamObj and targetStreamObjVFD
            // determine the resulting/returned object that will be updated
            Expression tgtStreamObj = null;
            // If both flags hold, case (b) runs after case (a) and overwrites tgtStreamObj and
            // resDataVFD, so the receiver-to-return-value flow wins. In case (a), the receiver
            // gets a copy of its own flow data so the read result can be attached without touching
            // the input map's object.
            VarFlowData resDataVFD = null;
            // (a) if information flows from a parameter expression to receiver
            if (streamObjExpr != null && mthFlowSpec.propagateInformationFromParamExprToReceiver()) {
                // then determine tgt stream obj and resulting (returned) flow data
                tgtStreamObj = streamObjExpr;
                resDataVFD =
                        getCurrentExprFlowData(mthCallDesc.receiverObj, inputExpr2FlowData,
                                mthEffectsInfo.newExpr2FlowData);
                resDataVFD = resDataVFD.copy();
                mthEffectsInfo.newExpr2FlowData.put(mthCallDesc.receiverObj, resDataVFD);
            }
            // (b) if information flows from the receiver
            if (mthFlowSpec.propagateInformationFromReceiverToReturnValue()) {
                // then determine actually what will be considered as return value
                tgtStreamObj = mthCallDesc.receiverObj;
                resDataVFD = retVFD;
            }

            VarFlowData tgtStreamObjVFD =
                    getCurrentExprFlowData(tgtStreamObj, inputExpr2FlowData,
                            mthEffectsInfo.newExpr2FlowData);
            // With no flow data for the target, a fresh object is used, so the read still produces
            // an EPA, though without earlier locations.
            if (tgtStreamObjVFD == null) {
                tgtStreamObjVFD = new VarFlowData(true);
            } else {
                // copy the flow data object to avoid modifying existing objects
                tgtStreamObjVFD = tgtStreamObjVFD.copy();
            }
            mthEffectsInfo.newExpr2FlowData.put(tgtStreamObj, tgtStreamObjVFD);
            // This runs after the copy is put into newExpr2FlowData, on that same object, so
            // System stream tags added here are read just below by
            // propagateLocationAttributesToEPA.
            setLocationAttributes(tgtStreamObj, tgtStreamObjVFD);

            Set<Object> newAttrValues = new HashSet<Object>();
            StreamIOEndpointAction newEPA = new StreamIOEndpointAction();
            // This merges every EPA the target may already carry into one new EPA. It unions
            // locations, location attributes, content strings and open sites over all possible
            // earlier states of the stream.
            Set<Object> attrValuesEPA = tgtStreamObjVFD.getAttributeValues("io:epa");
            for (Object obj : attrValuesEPA) {
                StreamIOEndpointAction tgtStreamObjEPA = (StreamIOEndpointAction)obj;
                newEPA.locations.addAll(tgtStreamObjEPA.locations);
                propagateLocationAttributes(tgtStreamObjEPA, newEPA);
                newEPA.contentStrings.addAll(tgtStreamObjEPA.contentStrings);
                newEPA.tgtStreamOpenedAtPPs.addAll(tgtStreamObjEPA.tgtStreamOpenedAtPPs);
            }
            // propagate information about some location entrypoints to the EPA
            propagateLocationAttributesToEPA(tgtStreamObjVFD, newEPA);

            // Only the new EPA gets the read flag. The EPAs merged into it keep their own flags.
            newEPA.isRead = true;
            newEPA.actionExecutedAtPPs.add(mthCallDesc.callSiteLoc);
            newAttrValues.add(newEPA);

            // set as attribute value
            tgtStreamObjVFD.addAttributeValues("io:epa", newAttrValues);
            // add attribute value and a data source to the returned value
            resDataVFD.addAttributeValues("io:epa", newAttrValues);

            // The data source is the new EPA, not the earlier ones, so the returned value traces
            // back to this read call site and to every location merged into it above.
            resDataVFD.addDataSource(newEPA); // data is associated with NEW EPA

            // create detailed report of the executed action
            LibraryEndpointAction libEPA =
                    LibraryEndpointAction.makeStreamAction(mthCallDesc.callSiteLoc, newEPA);
            mthEffectsInfo.executedActions.add(libEPA);
        }

        // propagate information from parameter expression to the stream obj (receiver)
        if (mthFlowSpec.isStreamWriteAction()) {
            // stream obj (receiver)
            Expression tgtStreamObj = mthCallDesc.receiverObj;
            VarFlowData tgtStreamObjVFD =
                    getCurrentExprFlowData(tgtStreamObj, inputExpr2FlowData,
                            mthEffectsInfo.newExpr2FlowData);
            if (tgtStreamObjVFD == null) {
                tgtStreamObjVFD = new VarFlowData(true);
            } else {
                // copy the flow data object to avoid modifying existing objects
                tgtStreamObjVFD = tgtStreamObjVFD.copy();
            }
            mthEffectsInfo.newExpr2FlowData.put(tgtStreamObj, tgtStreamObjVFD);
            setLocationAttributes(tgtStreamObj, tgtStreamObjVFD);

            Set<Object> newAttrValues = new HashSet<Object>();
            StreamIOEndpointAction newEPA = new StreamIOEndpointAction();
            Set<Object> attrValuesEPA = tgtStreamObjVFD.getAttributeValues("io:epa");
            for (Object obj : attrValuesEPA) {
                StreamIOEndpointAction tgtStreamObjEPA = (StreamIOEndpointAction)obj;
                newEPA.locations.addAll(tgtStreamObjEPA.locations);
                propagateLocationAttributes(tgtStreamObjEPA, newEPA);
                newEPA.contentStrings.addAll(tgtStreamObjEPA.contentStrings);
                newEPA.tgtStreamOpenedAtPPs.addAll(tgtStreamObjEPA.tgtStreamOpenedAtPPs);
            }
            // propagate information about some location entrypoints to the EPA
            propagateLocationAttributesToEPA(tgtStreamObjVFD, newEPA);

            newEPA.isWrite = true;
            newEPA.actionExecutedAtPPs.add(mthCallDesc.callSiteLoc);
            // streamInputVFD is added even when it is null, that is, when there is no input
            // argument or it has no flow data. The comment above treats that case as an empty
            // stream.
            newEPA.inputFlowData.add(streamInputVFD);
            // Callback results count as written input only when the spec allows callbacks.
            if (mthFlowSpec.areCallbacksAllowed()) {
                newEPA.inputFlowData.add(cbMergedResVFD);
            }
            newAttrValues.add(newEPA);

            // set as attribute value
            tgtStreamObjVFD.addAttributeValues("io:epa", newAttrValues);

            // create detailed report of the executed action
            LibraryEndpointAction libEPA =
                    LibraryEndpointAction.makeStreamAction(mthCallDesc.callSiteLoc, newEPA);
            mthEffectsInfo.executedActions.add(libEPA);
        }

        // create new stream location
        if (mthFlowSpec.isCreateStreamLocAction()) {
            // create EPA data
            Expression newStreamLocObj = mthCallDesc.receiverObj;
            Set<Object> newAttrValues = new HashSet<Object>();
            StreamIOEndpointAction newEPA = new StreamIOEndpointAction();
            Set<Object> attrValuesEPA;

            // join string concatenation of all arguments
            Set<String> resLocations = new HashSet<String>();
            // Each argument is visited in call order, so the path is assembled left to right.
            for (Expression argExpr : mthCallDesc.arguments) {
                VarFlowData argVFD = inputExpr2FlowData.get(argExpr);
                // Missing flow data is synthesized and recorded, so every argument has flow data
                // to read strings and EPAs from.
                if (argVFD == null) {
                    argVFD =
                            FlowAnalysisUtils.createMissingFlowData(argExpr, argVFD,
                                    inputExpr2FlowData, new EvaluationContext(numAnalysis));
                    // record new flow data for the argument
                    mthEffectsInfo.newExpr2FlowData.put(argExpr, argVFD);
                }

                // string concatenation
                Set<String> argLocs = new HashSet<String>();
                argLocs.addAll(argVFD.getConcreteStringValues());
                attrValuesEPA = argVFD.getAttributeValues("io:epa");
                for (Object obj : attrValuesEPA) {
                    StreamIOEndpointAction epa = (StreamIOEndpointAction)obj;
                    argLocs.addAll(epa.locations);
                }
                // The first argument with any candidate strings seeds the path, and each later
                // argument is joined to it with "/". An argument contributing nothing while the
                // set is still empty is skipped, so the next one starts the path.
                if (resLocations.isEmpty()) {
                    resLocations.addAll(argLocs);
                } else {
                    resLocations =
                            FlowAnalysisUtils.evaluateStringConcatenation(resLocations, argLocs, "/");
                }

                // propagate information about some location entrypoints to the EPA
                propagateLocationAttributesToEPA(argVFD, newEPA);
            }

            // add stream location to the result
            newEPA.locations.addAll(resLocations);

            newEPA.isCreateLoc = true;
            newEPA.actionExecutedAtPPs.add(mthCallDesc.callSiteLoc);
            newAttrValues.add(newEPA);

            // get/create flow data object associated with the new stream object
            VarFlowData newStreamLocObjVFD =
                    getCurrentExprFlowData(newStreamLocObj, inputExpr2FlowData,
                            mthEffectsInfo.newExpr2FlowData);
            // As for stream opening, the location object's flow data is copied before the new EPA
            // is attached.
            newStreamLocObjVFD = newStreamLocObjVFD.copy();
            mthEffectsInfo.newExpr2FlowData.put(newStreamLocObj, newStreamLocObjVFD);
            // set new attribute values for the stream object variable
            newStreamLocObjVFD.addAttributeValues("io:epa", newAttrValues);

            // create detailed report of the executed action
            LibraryEndpointAction libEPA =
                    LibraryEndpointAction.makeStreamAction(mthCallDesc.callSiteLoc, newEPA);
            mthEffectsInfo.executedActions.add(libEPA);
        }

        // handle information propagation from receiver to return value
        if (mthFlowSpec.propagateInformationFromReceiverToReturnValue()) {
            // propagate flow data (attributes and data sources) from receiver to return value
            recordPropagationFromToExprsWithAccessPaths(mthEffectsInfo, mthCallDesc.receiverObj,
                    mthCallDesc.returnVal);
            // merge callback analysis results
            // only when the information from receiver obj is propagated to return value, then
            // also the information from callbacks is associated with the return value
            if (mthFlowSpec.areCallbacksAllowed()) {
                // Callback results reach the returned value through this path only when receiver
                // information also flows to it.
                recordFlowDataPropagationToExprWithAccessPaths(mthEffectsInfo, cbMergedResVFD,
                        mthCallDesc.returnVal);
            }
        }

        // handle propagation from callback method return values to the ret value
        if (mthFlowSpec.areCallbacksAllowed() && retVFD != null) {
            retVFD.joinWith(cbMergedResVFD);
        }
    }

    /**
     * If the target stream object expression is a system stream (System.{in,out,err}), then
     * set attributes 'entrypoint_desc' => entrypoint in the flow data.
     * @param tgtStreamObj target object for set attributes
     * @param tgtStreamObjVFD target flow data
     */
    private void setLocationAttributes(Expression tgtStreamObj, VarFlowData tgtStreamObjVFD) {
        // The stream object's flow data may be absent, and then there is nothing to tag.
        if (tgtStreamObjVFD == null) { return; }

        // special location attribute values for system streams
        if (ExpressionUtils.isStaticAccessExprOverClassField(tgtStreamObj, "java.lang.System", "in")) {
            tgtStreamObjVFD.addAttributeValue("entrypoint_desc", "__ENTRYPOINT_SYSTEM_IN__");
        }
        if (ExpressionUtils.isStaticAccessExprOverClassField(tgtStreamObj, "java.lang.System", "out")) {
            tgtStreamObjVFD.addAttributeValue("entrypoint_desc", "__ENTRYPOINT_SYSTEM_OUT__");
        }
        if (ExpressionUtils.isStaticAccessExprOverClassField(tgtStreamObj, "java.lang.System", "err")) {
            tgtStreamObjVFD.addAttributeValue("entrypoint_desc", "__ENTRYPOINT_SYSTEM_ERR__");
        }
    }

    /**
     * Custom propagation of location-related attributes to the EPA object.
     * @param srcVFD source flow data object
     * @param tgtEPA target EPA object
     */
    private void propagateLocationAttributesToEPA(VarFlowData srcVFD, StreamIOEndpointAction tgtEPA) {
        // Only "entrypoint_desc" is carried from flow data to the EPA. Other attributes of the
        // source stay behind.
        tgtEPA.addLocationAttributeValues("entrypoint_desc",
                                            srcVFD.getAttributeValues("entrypoint_desc"));
    }

    /**
     * Custom propagation of location-related attributes between EPA objects.
     * @param srcEPA source EPA object
     * @param tgtEPA target EPA object
     */
    private void propagateLocationAttributes(StreamIOEndpointAction srcEPA,
            StreamIOEndpointAction tgtEPA) {
        // Values are unioned per attribute name. A target set is created on first sight, so the
        // target never shares a set object with the source.
        for (Map.Entry<String, Set<Object>> meLA : srcEPA.locationAttributes.entrySet()) {
            String locAttrName = meLA.getKey();
            Set<Object> locAttrVals = meLA.getValue();

            Set<Object> tgtAttrVals = tgtEPA.locationAttributes.get(locAttrName);
            if (tgtAttrVals == null) {
                tgtAttrVals = new HashSet<Object>();
                tgtEPA.locationAttributes.put(locAttrName, tgtAttrVals);
            }
            tgtAttrVals.addAll(locAttrVals);
        }
    }

    @Override
    public Map<Expression, VarFlowData> createGlobalStaticObjectsWithFlowData() {
        // System.in, System.out and System.err are seeded as already-open streams keyed by their
        // static field access expressions. This lets reads and writes on them find EPA data
        // without an open call.
        Map<Expression, VarFlowData> expr2vfd = new HashMap<Expression, VarFlowData>();

        // java.lang.System.{in,out,err}
        Expression sysObj = new ClassNameExpression("java.lang.System");
        // System.in
        FieldAccessExpression feSysIn =
                new FieldAccessExpression(sysObj, "java.lang.System",
                        "in", "java.io.InputStream", true);
        VarFlowData vfdSysIn = createGlobalStreamFlowData("java.lang.System", "in");
        expr2vfd.put(feSysIn, vfdSysIn);
        // System.out
        FieldAccessExpression feSysOut =
                new FieldAccessExpression(sysObj, "java.lang.System",
                        "out", "java.io.PrintStream", true);
        VarFlowData vfdSysOut = createGlobalStreamFlowData("java.lang.System", "out");
        expr2vfd.put(feSysOut, vfdSysOut);
        // System.err
        FieldAccessExpression feSysErr =
                new FieldAccessExpression(sysObj, "java.lang.System",
                        "err", "java.io.PrintStream", true);
        VarFlowData vfdSysErr = createGlobalStreamFlowData("java.lang.System", "err");
        expr2vfd.put(feSysErr, vfdSysErr);

        return expr2vfd;
    }

    /**
     * Creates flow data for a global stream with the given name.
     * @param className name of the class
     * @param fieldName name of the field
     */
    private static VarFlowData createGlobalStreamFlowData(String className, String fieldName) {
        StreamIOEndpointAction streamEPA = new StreamIOEndpointAction();
        // This gives the location "java.lang.System.out" for the out field.
        streamEPA.locations.add(className + "." + fieldName);
        // No call site is recorded, so these EPAs have empty actionExecutedAtPPs and
        // tgtStreamOpenedAtPPs sets.
        streamEPA.isOpen = true;

        VarFlowData streamVFD = new VarFlowData(true);
        streamVFD.addAttributeValue("io:epa", streamEPA);
        return streamVFD;
    }
}
