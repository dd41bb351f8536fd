package eu.telnoro.manta.connector.java.resolver.analysis;
import com.ibm.wala.classLoader.IMethod;

import cz.cuni.mff.d3s.manta.Configuration;
import cz.cuni.mff.d3s.manta.Utils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExecutionVisitor;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExpressionUtils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.LocalVarExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ReturnValueExpression;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;
import cz.cuni.mff.d3s.manta.wala.WALAUtils;
import eu.telnoro.manta.connector.java.resolver.FrameworkAnalysisPlugin;
import eu.telnoro.manta.connector.java.resolver.LibraryFlowAnalysisPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects flow information per method by symbolic execution, combining framework and library
 * plug-ins, built-in string handling and summaries of called methods under their invocation
 * contexts.
 */
public class SymbolicFlowInfoAnalysis {

    private static final Logger LOGGER = LoggerFactory.getLogger(SymbolicFlowInfoAnalysis.class);

    private Configuration config;

    private StaticAnalysisContext staCtx;

    /**
     * Methods whose calls are resolved through summaries, keyed by method signature.
     */
    private Map<String, IMethod> analyzedMthSig2Obj;

    /**
     * Invocation contexts under which each method signature has been called.
     */
    private Map<String, Set<InvocationContext>> mthSig2InvokeCtxs;

    private Map<String, Set<Expression>> mthSig2TrackedAccessExprs;

    private Map<String, Map<Expression, Set<Expression>>> mthSig2ExprAllViews;

    private List<FrameworkAnalysisPlugin> frameworkPlugins;

    private List<LibraryFlowAnalysisPlugin> libraryPlugins;

    /**
     * Callback method signatures requested by library plug-ins, keyed by the called library method
     * signature.
     */
    private Map<String, Set<String>> pluginsMthSig2FlowInfoRequests;

    /**
     * For each callback implementation signature, the signatures of analyzed methods whose library
     * calls may trigger it.
     */
    private Map<String, Set<String>> libCallback2TriggerAppMthSigs;

    /**
     * Library methods given identity effects because no plug-in handles them.
     */
    private Set<String> ignoredLibraryMethods;

    /**
     * Visitor that collects flow information during symbolic execution of a method.
     */
    class FlowInformationCollector implements ExecutionVisitor {

        private Configuration config;

        private StaticAnalysisContext staCtx;

        private MethodFlowSummary mthSumm;

        private Map<Expression, Set<Expression>> mthExpr2AllViews;

        private FlowInformationState currentFlowState;

        /**
         * Applies the effects of one call instruction to the current flow state. Plug-ins and
         * string handling run first. Otherwise the call gets identity effects or is resolved
         * through summaries of all possible targets, with flow data mapped between actual
         * arguments and formal parameters in both directions.
         */
        @Override
        public void visitInvokeInsn(ProgramPoint pp, String methodSig, boolean isStaticCall,
                boolean isInterfaceCall, boolean isAbstractCall, Expression rcvObj,
                List<Expression> arguments, ReturnValueExpression retValue) throws Exception {

            // Updates tracked expressions
            updateTrackedExpressions(pp, rcvObj);

            for(Expression arg: arguments){
                updateTrackedExpressions(pp, arg);
            }

            if(retValue != null){
                updateTrackedExpressions(pp, retValue);
            }

            boolean alreadyProcessedMethod = false;

            IMethod mth = WALAUtils.findMethod(methodSig, staCtx);

            // Iterates over used framework plug-ins
            for(FrameworkAnalysisPlugin fwPlugin: frameworkPlugins){
                if(fwPlugin.canHandleMethod(mth)){
                    alreadyProcessedMethod = true;
                    FrameworkAnalysisPlugin.MethodCallDescription mthCallDesc =
                        prepareFrameworkMethodCallDescription(pp, methodSig, rcvObj, arguments, retValue);
                    FrameworkAnalysisPlugin.MethodEffectsDescription mthEffectsDesc =
                            fwPlugin.processMethodCall(mthCallDesc);
                    processFrameworkMethodFlowEffects(pp, methodSig, rcvObj, arguments, retValue,
                            mthEffectsDesc);
                }
            }

            // Iterates over used library plug-ins
            for(LibraryFlowAnalysisPlugin libPlugin: libraryPlugins){
                if(libPlugin.canHandleMethod(methodSig)){
                    alreadyProcessedMethod = true;
                    LibMethodFlowSpec mthFlowSpec = libPlugin.getLibraryMethodExternalFlowSpec(methodSig);
                    // An explicit identity specification replaces this plug-in's processing of the
                    // call. The continue skips only this plug-in, and the others are still
                    // consulted.
                    if (mthFlowSpec.isExplicitIdentity()) {
                        processLibraryMethodWithIdentityEffects(rcvObj, arguments, retValue, isStaticCall);
                        continue;
                    }

                    LibraryFlowAnalysisPlugin.LibraryMethodCallDescription mthCallDesc =
                            prepareLibraryMethodCallDescription(pp, methodSig, rcvObj, arguments, retValue);
                    LibraryFlowAnalysisPlugin.LibraryMethodFlowEffectsInfo mthEffectsInfo =
                            libPlugin.processMethodCall(mthCallDesc, currentFlowState.curExpr2FlowData,
                                    mthSig2ExprAllViews.get(pp.methodSig));

                    // Joins new expression flow data
                    for(Expression expr: mthEffectsInfo.newExpr2FlowData.keySet()){
                        VarFlowData newVFD = mthEffectsInfo.newExpr2FlowData.get(expr);
                        VarFlowData oldVFD = currentFlowState.curExpr2FlowData.get(expr);
                        // New flow data is joined with the existing data, not put in its place, so
                        // flow collected earlier for the expression is kept.
                        newVFD.joinWith(oldVFD);
                        currentFlowState.curExpr2FlowData.put(expr, newVFD);
                    }

                    // Updates of executed actions
                    for(LibraryEndpointAction libEPA: mthEffectsInfo.executedActions){

                        // One action can set several flags and is then recorded in several maps. A
                        // later action at the same program point overwrites an earlier one.
                        if(libEPA.isJDBCQuery){
                            mthSumm.pp2ExecutedJDBCQueries.put(libEPA.execPP, (Expression) libEPA.actionData);
                        }

                        if(libEPA.isJDBCUpdate){
                            mthSumm.pp2ExecutedJDBCUpdates.put(libEPA.execPP, (Expression) libEPA.actionData);
                        }

                        if(libEPA.isJDBCStmt){
                            mthSumm.pp2ExecutedJDBCStmts.put(libEPA.execPP, (Expression) libEPA.actionData);
                        }

                        if(libEPA.isStreamAction){
                            mthSumm.pp2ExecutedStreamActions.put(libEPA.execPP, (StreamIOEndpointAction) libEPA.actionData);
                        }
                    }

                    for(Map.Entry<ImmutableTriple<ImmutablePair<Expression, String>, Set<String>, ImmutablePair<Expression, String>>,
                            LinkedHashSet<Expression>> me: mthEffectsInfo.propagationFromToExprsWithAccessPaths.entrySet()){
                        ImmutableTriple<ImmutablePair<Expression, String>, Set<String>, ImmutablePair<Expression, String>> srcTriple =
                                me.getKey();
                        Expression fromExpr = srcTriple.getLeft().getLeft();
                        String fromBox = srcTriple.getLeft().getRight();
                        Set<String> propagatedBoxes = srcTriple.getMiddle();
                        Expression relationKeyExpr = srcTriple.getRight().getLeft();
                        String relationKeyBoxName = srcTriple.getRight().getRight();
                        LinkedHashSet<Expression> toExprs = me.getValue();
                        for(Expression tgtExpr: toExprs){
                            // Propagates boxed flow data from the source expression to the target expression
                            propagateBoxedFlowDataBetweenExpressionsWithAccessPaths(fromExpr, tgtExpr, fromBox,
                                    propagatedBoxes, relationKeyExpr, relationKeyBoxName);
                        }
                    }

                    // Propagates the whole flow data of a boxed expression to relevant expressions including
                    // all of their boxes
                    for(Map.Entry<VarFlowData, LinkedHashSet<Expression>> me: mthEffectsInfo.propagationFlowDataToExprsWithAccessPaths.entrySet()){
                        VarFlowData srcVFD = me.getKey();
                        LinkedHashSet<Expression> toExprs = me.getValue();
                        for (Expression tgtExpr : toExprs) {
                            // Propagates the whole flow data including all relevant boxes to the target expression
                            propagateFlowDataToExpressionWithAccessPaths(srcVFD, tgtExpr);
                        }
                    }

                    // Updates views information available in library method call
                    for(Expression expr: mthEffectsInfo.newExpr2AllViews.keySet()){
                        Set<Expression> newAV = mthEffectsInfo.newExpr2AllViews.get(expr);
                        // Views reported by the plug-in replace the stored views for the
                        // expression rather than being merged with them.
                        mthExpr2AllViews.put(expr, newAV);
                    }

                    // Propagates flow information to the new views of relevant expressions
                    for(Expression expr: mthEffectsInfo.updateViewsForExprs){
                        Set<Expression> views = mthExpr2AllViews.get(expr);
                        // The stored views may be absent, so missing views are created before flow
                        // data is propagated to them.
                        views = createMissingExprViews(expr, views);
                        for(Expression tgtView: views){
                            propagateExpressionFlowDataToView(expr, tgtView);
                        }
                    }

                    // Processes application implementations of the library method when the plug-in allows them
                    if(libPlugin.allowsClientAppImplementationsForLibraryMethods()){
                        // Obtains all concrete implementations of the library method
                        Set<String> implAppMethods = FlowAnalysisUtils.getAllConcreteImplMethods(methodSig,
                                false, staCtx);

                        for(String implMthSig: implAppMethods){
                            if(config.isExplicitApplicationMethod(implMthSig)){
                                // Collects the actual arguments of the library method call
                                List<Expression> libMthCallActualArgs = new ArrayList<>();
                                // The receiver goes first, before the declared arguments, and only
                                // for instance calls. This is the order checked by
                                // subsumesArguments.
                                if(!isStaticCall){
                                    libMthCallActualArgs.add(rcvObj);
                                }

                                libMthCallActualArgs.addAll(arguments);

                                Map<InvocationContext, MethodFlowSummary> implMthSummaries =
                                        getSummariesForMethod(implMthSig);
                                for(Map.Entry<InvocationContext, MethodFlowSummary> me: implMthSummaries.entrySet()){
                                    InvocationContext implMthInvCtx = me.getKey();
                                    MethodFlowSummary implMthSumm = me.getValue();
                                    // Null contexts are skipped. Only contexts that subsume the
                                    // current actual arguments contribute flow data.
                                    if(implMthInvCtx != null && implMthInvCtx.subsumesArguments(libMthCallActualArgs,
                                            currentFlowState.curExpr2FlowData)){
                                        // Flow data from every return point of a matching
                                        // implementation is propagated, so all exit paths reach
                                        // the caller.
                                        for(ProgramPoint implMthRetPP: implMthSumm.returnLoc2Expr.keySet()){
                                            // Propagates flow information from the final version of the
                                            // receiver object in the implementation
                                            Map<Expression, VarFlowData> implMthExpr2FlowData =
                                                    implMthSumm.pp2VarNamesFlowData.get(implMthRetPP);
                                            VarFlowData implMthRcvObjVFD = implMthExpr2FlowData.get(rcvObj);
                                            FlowAnalysisUtils.propagateFlowDataToExpr(rcvObj,
                                                    currentFlowState.curExpr2FlowData, implMthRcvObjVFD);

                                            // Propagates flow information from the return expression
                                            Expression implMthRetExpr = implMthSumm.returnLoc2Expr.get(implMthRetPP);
                                            VarFlowData implMthRetExprVFD = implMthExpr2FlowData.get(implMthRetExpr);
                                            FlowAnalysisUtils.propagateFlowDataToExpr(retValue,
                                                    currentFlowState.curExpr2FlowData, implMthRetExprVFD);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Processes callbacks implemented in client application
                    for(String cbMthSig: mthEffectsInfo.callbackMethodsToAnalyze ){
                        Set<String> implCallbackMethodSigs =
                                FlowAnalysisUtils.getAllConcreteImplMethods(cbMthSig, true, staCtx);
                        // Adds found implementing methods of the provided callback
                        mthSumm.libraryCallbacks.addAll(implCallbackMethodSigs);
                    }

                    // Updates information on all found callback method sigs that should be analyzed
                    Set<String> reqs = pluginsMthSig2FlowInfoRequests.get(methodSig);
                    // An entry for methodSig is created even when the plug-in reports no
                    // callbacks.
                    if(reqs == null){
                        reqs = new HashSet<>();
                        pluginsMthSig2FlowInfoRequests.put(methodSig, reqs);
                    }
                    reqs.addAll(mthEffectsInfo.callbackMethodsToAnalyze);

                    // Updates information on callback methods called by the currently processed method
                    for(String cbMthSig: mthEffectsInfo.callbackMethodsToAnalyze){
                        Set<String> implCallbackMethodSigs =
                                FlowAnalysisUtils.getAllConcreteImplMethods(cbMthSig, true, staCtx);
                        for(String implCbMthSig: implCallbackMethodSigs){
                            Set<String> triggerMthSigs = libCallback2TriggerAppMthSigs.get(implCbMthSig);
                            if(triggerMthSigs == null){
                                triggerMthSigs = new HashSet<>();
                                libCallback2TriggerAppMthSigs.put(implCbMthSig, triggerMthSigs);
                            }
                            // Marks that the currently processed method might trigger the given callback
                            triggerMthSigs.add(pp.methodSig);
                        }
                    }
                }
            }

            // Handles string methods using built-in knowledge
            if(isStringMethod(methodSig)) {
                alreadyProcessedMethod = true;
                processStringMethod(pp, methodSig, rcvObj, arguments, retValue);
            }

            // Handles string building methods using built-in knowledge
            if(isStringBuildingMethod(methodSig)) {
                alreadyProcessedMethod = true;
                processStringBuildingMethod(methodSig, rcvObj, arguments, retValue);
            }

            // Saves the current flow data at this program point
            saveCurrentFlowData(pp);

            // Operator precedence reads this as (concrete call) || (not an application method). A
            // call that is not handled above and not in analyzedMthSig2Obj gets identity effects
            // unless it is an interface or abstract call to an application method. That case falls
            // through to the summary-based branch below.
            if(!alreadyProcessedMethod &&
                    !analyzedMthSig2Obj.containsKey(methodSig) &&
                    (!isInterfaceCall && !isAbstractCall || !config.isExplicitApplicationMethod(methodSig))) {
                // Methods without other handling are processed with identity effects
                alreadyProcessedMethod = true;

                if(config.isExplicitApplicationMethod(methodSig)){
                    LOGGER.debug("application method '{}' implicitly processed using the identity function that computes new flow data (the method is not in the call graph and its symbolic analysis was not required by framework plugins)", methodSig);
                } else {
                    LOGGER.debug("library method '{}' implicitly processed using the identity function that computes new flow data (the method is not handled by registered framework plugins and library plugins)", methodSig);
                    // Only library methods are recorded as ignored. Application methods get
                    // identity effects without being recorded.
                    ignoredLibraryMethods.add(methodSig);
                }

                processLibraryMethodWithIdentityEffects(rcvObj, arguments, retValue, isStaticCall);
            }

            // This branch never runs after the identity branch, because that branch sets
            // alreadyProcessedMethod. It covers analyzed methods, plus interface or abstract calls
            // that the identity condition rejected.
            if(!alreadyProcessedMethod && (analyzedMthSig2Obj.containsKey(methodSig) || isInterfaceCall ||
                    isAbstractCall)){

                // Creates a new invocation context for the call's arguments
                int mthArgsCount = arguments.size();
                if(!isStaticCall){
                    mthArgsCount += 1;
                }

                InvocationContext invCtx = new InvocationContext(mthArgsCount);

                IMethod calleeMth = WALAUtils.findMethod(methodSig, staCtx);
                Map<Expression, Expression> trCallerActual2CalleeFormal = new HashMap<>();
                Map<Expression, Expression> trCalleeFormal2CallerActual = new HashMap<>();

                // Maps actual arguments to formal parameters and back
                int formalParamIndex = 0;
                int formalParamSlot = 0;

                // For instance calls 'this' takes index 0 and slot 0, so declared parameters start
                // at index 1 and slot 1.
                if(!isStaticCall){
                    // A method has an actual 'this' parameter
                    LocalVarExpression thisExpr = createMethodFormalArgumentExpr(calleeMth, 0, 0);
                    formalParamIndex = 1;
                    formalParamSlot = 1;
                    trCallerActual2CalleeFormal.put(rcvObj, thisExpr);
                    trCalleeFormal2CallerActual.put(thisExpr, rcvObj);
                }

                for (Expression actualArgExpr : arguments) {
                    LocalVarExpression paramExpr = createMethodFormalArgumentExpr(calleeMth, formalParamIndex, formalParamSlot);
                    formalParamIndex += 1;
                    // Long and double parameters take two local variable slots, so the slot moves
                    // by 2 while the index moves by 1. For an instance method m(long a, int b),
                    // 'this' is index 0 at slot 0, a is index 1 at slot 1, and b is index 2 at
                    // slot 3.
                    if (Utils.isTypeWithSizeTwoWords(paramExpr.varType)) {
                        formalParamSlot += 2;
                    } else {
                        formalParamSlot += 1;
                    }

                    trCallerActual2CalleeFormal.put(actualArgExpr, paramExpr);
                    trCalleeFormal2CallerActual.put(paramExpr, actualArgExpr);
                }

                // Copies flow data of actual arguments into an invocation context for the concrete method
                formalParamIndex = 0;
                formalParamSlot = 0;

                if(!isStaticCall){
                    // A method has an actual 'this' parameter
                    LocalVarExpression thisExpr = createMethodFormalArgumentExpr(calleeMth, 0, 0);
                    formalParamIndex = 1;
                    formalParamSlot = 1;
                    propagateFlowDataToInvokeCtx(pp, methodSig, invCtx, rcvObj, trCallerActual2CalleeFormal);
                }

                for (Expression actualArgExpr : arguments) {
                    LocalVarExpression paramExpr = createMethodFormalArgumentExpr(calleeMth, formalParamIndex, formalParamSlot);
                    formalParamIndex += 1;
                    if (Utils.isTypeWithSizeTwoWords(paramExpr.varType)) {
                        formalParamSlot += 2;
                    } else {
                        formalParamSlot += 1;
                    }

                    // A missing entry for an argument is created and stored before it is copied
                    // into the context, so later reads of the caller state find it. The receiver
                    // above is not given this treatment.
                    VarFlowData exprVFD = currentFlowState.curExpr2FlowData.get(actualArgExpr);
                    if(exprVFD == null){
                        exprVFD = createMissingFlowData(actualArgExpr, exprVFD);
                        currentFlowState.curExpr2FlowData.put(actualArgExpr, exprVFD);
                    }
                    propagateFlowDataToInvokeCtx(pp, methodSig, invCtx, actualArgExpr, trCallerActual2CalleeFormal);
                }


                // Finds all concrete methods that should be used as the method call's targets
                Map<String, InvocationContext> concreteTgtMethodSig2InvCtx = new HashMap<>();
                Set<String> calleeImplMethodSigs = new HashSet<>();

                // A concrete instance call may reach overriding methods in subclasses, so those
                // are targets too. Interface and abstract calls use only the implementing methods.
                if(!isInterfaceCall && !isAbstractCall) {
                    // The calling code expects a concrete method
                    if (isStaticCall) {
                        // Static methods are independent of any class hierarchy
                        calleeImplMethodSigs.add(methodSig);
                    } else {
                        // Non-static methods might be overridden in subclasses
                        calleeImplMethodSigs.add(methodSig);
                        calleeImplMethodSigs.addAll(WALAUtils.getMethodSigsForSubclasses(methodSig, staCtx));
                    }
                } else {
                    calleeImplMethodSigs.addAll(WALAUtils.gatherAllImplementingMethodsForAbsItf(methodSig, staCtx));
                }

                // Stores a copy of the invocation context for each target method
                for(String implMthSig: calleeImplMethodSigs){
                    Set<InvocationContext> mthInvCtxSet = mthSig2InvokeCtxs.get(implMthSig);
                    if(mthInvCtxSet == null){
                        mthInvCtxSet = new HashSet<>();
                        mthSig2InvokeCtxs.put(implMthSig, mthInvCtxSet);
                    }

                    // Each target method gets its own copy of the invocation context
                    InvocationContext implInvCtx = invCtx.copy();

                    // Updates context for tracked local variables
                    implInvCtx.updateMethodSigsForLocalVars(methodSig, implMthSig);

                    // Contexts are held in a set, so a context equal to an existing one for the
                    // same target is not added again.
                    mthInvCtxSet.add(implInvCtx);
                    concreteTgtMethodSig2InvCtx.put(implMthSig, implInvCtx);
                }

                // Propagates views relation flow data from the caller to each concrete target
                for (String concreteMthSig : concreteTgtMethodSig2InvCtx.keySet()) {
                    propagateViewsRelationFlowDataOverMethodCallBoundary(pp.methodSig, currentFlowState.curExpr2FlowData,
                            concreteMthSig, new HashMap<Expression, VarFlowData>(), trCallerActual2CalleeFormal);
                }

                // Joins summaries and tracked expressions of all concrete targets
                MethodFlowSummary tgtMthSumm = createEmptySummaryForMethod(methodSig);
                Set<Expression> tgtMthTrackedExprs = new HashSet<>();

                for(Map.Entry<String, InvocationContext> me: concreteTgtMethodSig2InvCtx.entrySet()){
                    String concreteMthSig = me.getKey();
                    InvocationContext concreteMthInvCtx = me.getValue();

                    // Obtains a summary for a target method, creates an empty one if the summary is not available
                    Map<InvocationContext, MethodFlowSummary> concreteMethodSummaries = getSummariesForMethod(concreteMthSig);
                    MethodFlowSummary concreteMthSumm = concreteMethodSummaries.get(concreteMthInvCtx);

                    // A target without a summary for this context still counts as a target. It
                    // adds an empty summary to the join.
                    if(concreteMthSumm == null){
                        concreteMthSumm = createEmptySummaryForMethod(concreteMthSig);
                    }

                    Set<Expression> concreteMthTrackedExprs = mthSig2TrackedAccessExprs.get(concreteMthSig);
                    if(concreteMthTrackedExprs == null){
                        concreteMthTrackedExprs = new HashSet<>();
                    }

                    if(!concreteMthSig.equals(methodSig)){

                        // Summaries of other targets are copied with local variables renamed to the called method signature
                        concreteMthSumm = concreteMthSumm.copy();
                        // Local variables of another target are renamed to the called signature.
                        // They then match the formal parameter expressions built from calleeMth,
                        // which is the method found for methodSig.
                        concreteMthSumm.updateMethodSigsForLocalVars(concreteMthSig, methodSig);

                        // Joins method call targets' summaries
                        tgtMthSumm.joinWith(concreteMthSumm);

                        for(Expression cmtExpr: concreteMthTrackedExprs){
                            Expression newExpr = ExpressionUtils.updateMethodSigsForLocalVars(cmtExpr,
                                    concreteMthSig, methodSig);
                            // A null result from the renaming keeps the original expression.
                            if(newExpr != null){
                                tgtMthTrackedExprs.add(newExpr);
                            } else {
                                tgtMthTrackedExprs.add(cmtExpr);
                            }
                        }
                    } else {
                        // Joins method call targets' summaries
                        tgtMthSumm.joinWith(concreteMthSumm);
                        tgtMthTrackedExprs.addAll(concreteMthTrackedExprs);
                    }
                }

                // Propagates tracked access paths over the method call boundary
                propagateTrackedAccessPathsOverMethodCallBoundary(pp, methodSig, tgtMthSumm, tgtMthTrackedExprs,
                        rcvObj, arguments, retValue,
                        WALAUtils.getMethodParamCount(methodSig, staCtx),
                        trCallerActual2CalleeFormal, trCalleeFormal2CallerActual);


                // When the called method itself is not a target, records for it the tracked expressions
                // that contain only its parameter local variables
                if(!concreteTgtMethodSig2InvCtx.keySet().contains(methodSig)){
                    Set<Expression> methodTrackedExprs = mthSig2TrackedAccessExprs.get(methodSig);
                    if(methodTrackedExprs == null){
                        methodTrackedExprs = new HashSet<>();
                        mthSig2TrackedAccessExprs.put(methodSig, methodTrackedExprs);
                    }

                    for(Expression trExpr: tgtMthTrackedExprs){
                        // The maximum parameter slot of methodSig sets which local variables count
                        // as parameters.
                        if(ExpressionUtils.containsJustParamLocalVarsForMethod(trExpr, methodSig,
                                WALAUtils.getMethodParamMaxSlot(methodSig, staCtx))){
                            methodTrackedExprs.add(trExpr);
                        }
                    }
                }

                // Records tracked expressions for each concrete target, renamed to the target's method signature
                for(String concreteMthSig: concreteTgtMethodSig2InvCtx.keySet()){
                    Set<Expression> concreteMthTrackedExprs = mthSig2TrackedAccessExprs.get(concreteMthSig);

                    if(concreteMthTrackedExprs == null){
                        concreteMthTrackedExprs = new HashSet<>();
                        mthSig2TrackedAccessExprs.put(concreteMthSig, concreteMthTrackedExprs);
                    }

                    for(Expression trExpr: tgtMthTrackedExprs){
                        if(ExpressionUtils.containsJustParamLocalVarsForMethod(trExpr, methodSig,
                                WALAUtils.getMethodParamMaxSlot(methodSig, staCtx))){
                            Expression newExpr = ExpressionUtils.updateMethodSigsForLocalVars(trExpr, methodSig, concreteMthSig);
                            if(newExpr != null){
                                concreteMthTrackedExprs.add(newExpr);
                            } else {
                                concreteMthTrackedExprs.add(trExpr);
                            }
                        }
                    }
                }

                // Propagate return value of the method call via the joined summaries of all concrete targets
                if(retValue != null){
                    propagateFlowDataFromReturnExpr(pp, tgtMthSumm, retValue);
                }


                // Now propagate actual args from joined flow information
                // to the current method flow data
                formalParamIndex = 0;
                formalParamSlot = 0;
                if(!isStaticCall){
                    // Creates a 'this' parameter expression
                    LocalVarExpression thisExpr = createMethodFormalArgumentExpr(calleeMth, 0, 0);
                    formalParamIndex = 1;
                    formalParamSlot = 1;
                    propagateFlowDataFromParamExpr(pp, tgtMthSumm, pp.methodSig, thisExpr, trCalleeFormal2CallerActual);
                }

                for (Expression actualArgExpr : arguments) {
                    LocalVarExpression paramExpr = createMethodFormalArgumentExpr(calleeMth, formalParamIndex, formalParamSlot);
                    formalParamIndex += 1;
                    if (Utils.isTypeWithSizeTwoWords(paramExpr.varType)) {
                        formalParamSlot += 2;
                    } else {
                        formalParamSlot += 1;
                    }

                    propagateFlowDataFromParamExpr(pp, tgtMthSumm, pp.methodSig, paramExpr, trCalleeFormal2CallerActual);
                }

                // Propagates views relation flow data at each return point of the joined target summary
                // back to the current method
                Set<ProgramPoint> tgtMthReturnPPs = tgtMthSumm.returnLoc2Expr.keySet();
                // Views relation flow data is propagated back from every return point of the
                // joined summary. Return points with no recorded flow data are skipped.
                for(ProgramPoint tgtMthRetPP: tgtMthReturnPPs){
                    Map<Expression, VarFlowData> tgtMthExpr2FlowData = tgtMthSumm.pp2VarNamesFlowData.get(tgtMthRetPP);
                    if(tgtMthExpr2FlowData == null){
                        continue;
                    }
                    propagateViewsRelationFlowDataOverMethodCallBoundary(tgtMthSumm.methodSig,
                            tgtMthExpr2FlowData, pp.methodSig,
                            currentFlowState.curExpr2FlowData,
                            trCalleeFormal2CallerActual);
                }
            }
        }
    }

}
