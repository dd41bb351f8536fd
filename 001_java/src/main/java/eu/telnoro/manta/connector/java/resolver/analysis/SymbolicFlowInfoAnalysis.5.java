package eu.telnoro.manta.connector.java.resolver.analysis;

import cz.cuni.mff.d3s.manta.bytecode.symbolic.ClassNameExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ConstantExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExecutionVisitor;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExpressionUtils;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;
import cz.cuni.mff.d3s.manta.wala.WALAUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-method state keyed by method signature. Entries are also created for target methods first
 * reached across a call.
 */
public class SymbolicFlowInfoAnalysis {
    /** Underlying static analysis context. */
    private StaticAnalysisContext staCtx;
    /** Identifiers of all the heap access expressions for each method. */
    private Map<String, Set<Expression>> mthSig2TrackedAccessExprs;
    /** View relations between access expressions for each method. */
    private Map<String, Map<Expression, Set<Expression>>> mthSig2ExprAllViews;
    /** Analysis of numeric constants. */
    private NumericConstantsAnalysis numAnalysis;


    /**
     * Reads and writes the outer per-method maps directly. Its own staCtx field shadows the outer
     * one, so staCtx inside refers to the collector's field. mthTrackedAccessExprs and
     * mthExpr2AllViews hold the current method's sets, while the boundary methods look up other
     * methods by signature.
     */
    class FlowInformationCollector implements ExecutionVisitor {
        /** Underlying static analysis context. */
        private StaticAnalysisContext staCtx;
        /** Identifiers of all the heap access expressions for current method. */
        private Set<Expression> mthTrackedAccessExprs;
        /** Identifiers of all heap access expressions with their current views. */
        private Map<Expression, Set<Expression>> mthExpr2AllViews;
        /** Current flow information state. */
        private FlowInformationState currentFlowState;

        /**
         * Works in two phases. First, each source tracked expression that extends a covered form
         * of sourceExpr is rewritten to start with sourceExpr and translated into the target
         * context. For example, with covered form q, tracked q.f and p mapped to x, sourceExpr p
         * yields x.f. Second, each target tracked expression extending targetExpr, and each of its
         * relevant aliases, receives the join of all translated data that covers or summarizes it.
         */
        private void propagateFlowDataOverMethodCallBoundary(boolean invokeDirection, boolean returnDirection,
                                                             Expression sourceExpr, String sourceMthSig, Set<Expression> sourceMthTrackedExprs,
                                                             int sourceMthParamMaxSlot, Expression targetExpr, String targetMthSig, ProgramPoint targetMthCurPP,
                                                             Set<Expression> targetMthTrackedExprs, int targetMthParamMaxSlot, Map<Expression, Expression> translationSource2Target,
                                                             Map<Expression, VarFlowData> sourceMthExpr2FlowData, Map<Expression, VarFlowData> targetMthExpr2FlowData) {

            // A target method not seen before gets an empty tracked set registered in the shared
            // map. With that set empty, the second loop writes nothing in this call.
            if (targetMthTrackedExprs == null) {
                targetMthTrackedExprs = new HashSet<>();
                mthSig2TrackedAccessExprs.put(targetMthSig, targetMthTrackedExprs);
            }

            Map<Expression, VarFlowData> translatedExprs2FlowData = new HashMap<>();
            Set<Expression> coveredSourceExpressions = resolveCoveredExpressions(sourceExpr, sourceMthTrackedExprs);
            for (Expression cvdSrcExpr: coveredSourceExpressions) {
                for (Expression srcTrackedExpr: sourceMthTrackedExprs) {
                    if (ExpressionUtils.containsPrefix(srcTrackedExpr, cvdSrcExpr)) { // srcTrackedExpr covers cvdSrcExpr
                        // extract flow data
                        VarFlowData srcTrackedVFD = sourceMthExpr2FlowData.get(srcTrackedExpr);
                        srcTrackedVFD = FlowAnalysisUtils.createMissingFlowData(srcTrackedExpr, srcTrackedVFD, sourceMthExpr2FlowData,
                                new EvaluationContext(numAnalysis));
                        // replace the covered prefix in srcTrackedExpr by the source expression
                        Expression srcOrigAccExpr = ExpressionUtils.checkForPrefixAndReplace(srcTrackedExpr, cvdSrcExpr, sourceExpr);
                        // translate all subexpressions into the target method context
                        Expression trExpr = ExpressionUtils.translateAllSubexpressions(srcOrigAccExpr, translationSource2Target);
                        // copy conservatively to target method context
                        if (invokeDirection && !ExpressionUtils.containsJustParamLocalVarsForMethod(trExpr, targetMthSig, targetMthParamMaxSlot)) {
                            continue;
                        }
                        // Several source expressions can translate to the same target expression,
                        // so their data are joined rather than the last one winning.
                        VarFlowData trExprVFD = translatedExprs2FlowData.get(trExpr);
                        if (trExprVFD == null) {
                            trExprVFD = new VarFlowData(true);
                        }
                        trExprVFD.joinWith(srcTrackedVFD);
                        translatedExprs2FlowData.put(trExpr, trExprVFD);
                    }
                }
            }
            for (Expression tgtTrackedExpr: targetMthTrackedExprs) {
                if (ExpressionUtils.containsPrefix(tgtTrackedExpr, targetExpr)) { // tgtTrackedExpr covers targetExpr
                    Set<Expression> aliasedTargetExprs = selectRelevantAliasedExpressions(targetMthCurPP, tgtTrackedExpr);
                    for (Expression alsTgtExpr: aliasedTargetExprs) {
                        // compute joined VFD from translatedExprs2FlowData and current targetMthExpr2FlowData
                        VarFlowData alsTgtVFD = new VarFlowData(true);
                        // The join depends only on tgtTrackedExpr, so every alias of it receives
                        // the same translated data.
                        for (Map.Entry<Expression, VarFlowData> me: translatedExprs2FlowData.entrySet()) {
                            Expression transExpr = me.getKey();
                            VarFlowData transVFD = me.getValue();
                            if (FlowAnalysisUtils.existsCoveringRelationBetweenExpressions(transExpr, tgtTrackedExpr, targetMthTrackedExprs) || FlowAnalysisUtils.existsSummaryRelationBetweenExpressions(transExpr, tgtTrackedExpr)) {
                                // covering or summary relation -> join
                                alsTgtVFD.joinWith(transVFD);
                            }
                        }
                        // This is a weak update: the target's earlier data is joined in, not
                        // replaced, so crossing a boundary only adds facts.
                        VarFlowData prevAlsTgtVFD = targetMthExpr2FlowData.get(alsTgtExpr);
                        if (prevAlsTgtVFD != null) {
                            alsTgtVFD.joinWith(prevAlsTgtVFD);
                        }
                        targetMthExpr2FlowData.put(alsTgtExpr, alsTgtVFD);
                    }
                }
            }
        }

        private void propagateFlowDataToInvokeCtx(ProgramPoint srcCallerCurPP, String tgtCalleeMthSig, InvocationContext tgtCalleeInvCtx,
                                                  Expression srcCallerActualArgExpr, Map<Expression, Expression> trCallerActual2CalleeFormal) throws Exception {
            // SOURCE_CALLER
            String srcCallerMthSig = srcCallerCurPP.methodSig;
            Set<Expression> srcCallerTrackedExprs = mthSig2TrackedAccessExprs.get(srcCallerMthSig);
            int srcCallerParamMaxSlot = WALAUtils.getMethodParamMaxSlot(srcCallerMthSig, staCtx);
            // TARGET_CALLEE
            Expression tgtCalleeFormalParamExpr = trCallerActual2CalleeFormal.get(srcCallerActualArgExpr);
            Set<Expression> tgtCalleeTrackedExprs = mthSig2TrackedAccessExprs.get(tgtCalleeMthSig);
            int tgtCalleeParamMaxSlot = WALAUtils.getMethodParamMaxSlot(tgtCalleeMthSig, staCtx);
            // The target map starts empty, so the join with previous target data adds nothing. The
            // map then holds only data for this argument, and the callee's own state is left
            // untouched.
            Map<Expression, VarFlowData> tgtCalleeFormalParamVFD = new HashMap<>(); // contains just relevant new flow data to be transferred to invoke ctx
            // targetMthCurPP is passed as null here. invokeDirection true turns on the
            // parameter-only filter.
            propagateFlowDataOverMethodCallBoundary(true, false, srcCallerActualArgExpr, srcCallerMthSig, srcCallerTrackedExprs, srcCallerParamMaxSlot,
                    tgtCalleeFormalParamExpr, tgtCalleeMthSig, null, tgtCalleeTrackedExprs, tgtCalleeParamMaxSlot, trCallerActual2CalleeFormal,
                    currentFlowState.curExpr2FlowData, tgtCalleeFormalParamVFD);

            // Drops every key not rooted at this formal parameter, because the alias and covering
            // lookups in the boundary step can write other expressions. Iterator.remove is used
            // because the key set is changed while it is being walked.
            Iterator<Expression> exprIt = tgtCalleeFormalParamVFD.keySet().iterator();
            while (exprIt.hasNext()) {
                Expression expr = exprIt.next();
                if (!ExpressionUtils.containsPrefix(expr, tgtCalleeFormalParamExpr)) {
                    exprIt.remove();
                }
            }
            // Appends one map per call, so the list order follows the order of calls.
            tgtCalleeInvCtx.argsFlowData.add(tgtCalleeFormalParamVFD);
        }

        /**
         * tgtCallerCurPP is target context, summary is from source context (callee), expr belongs to callee context, relatives can be looked up in target caller context
         */
        private void propagateFlowDataFromParamExpr(ProgramPoint tgtCallerCurPP, MethodFlowSummary srcCalleeMthSumm,
                                                    String tgtCallerMthSig, Expression srcCalleeFormalParamExpr, Map<Expression, Expression> trCalleeFormal2CallerActual) throws Exception {
            // SOURCE_CALLEE
            String srcCalleeMthSig = srcCalleeMthSumm.methodSig;
            Set<Expression> srcCalleeTrackedExprs = mthSig2TrackedAccessExprs.get(srcCalleeMthSig);
            int srcCalleeParamMaxSlot = WALAUtils.getMethodParamMaxSlot(srcCalleeMthSig, staCtx);
            // TARGET_CALLER
            Expression tgtCallerActualArgExpr = trCalleeFormal2CallerActual.get(srcCalleeFormalParamExpr);
            Set<Expression> tgtCallerTrackedExprs = mthSig2TrackedAccessExprs.get(tgtCallerMthSig);
            int tgtCallerParamMaxSlot = WALAUtils.getMethodParamMaxSlot(tgtCallerMthSig, staCtx);
            Set<ProgramPoint> srcCalleeReturnPPs = srcCalleeMthSumm.returnLoc2Expr.keySet();
            // Data from every return point that has recorded flow data is joined into the caller
            // state, and points without a map are skipped. Because the boundary step only joins,
            // later points add to earlier ones.
            for (ProgramPoint calleeRetPP: srcCalleeReturnPPs) {
                Map<Expression, VarFlowData> srcCalleeExpr2FlowData = srcCalleeMthSumm.pp2VarNamesFlowData.get(calleeRetPP);
                if (srcCalleeExpr2FlowData == null) {
                    continue;
                }
                propagateFlowDataOverMethodCallBoundary(false, true, srcCalleeFormalParamExpr, srcCalleeMthSig, srcCalleeTrackedExprs, srcCalleeParamMaxSlot,
                        tgtCallerActualArgExpr, tgtCallerMthSig, tgtCallerCurPP, tgtCallerTrackedExprs, tgtCallerParamMaxSlot, trCalleeFormal2CallerActual,
                        srcCalleeExpr2FlowData, currentFlowState.curExpr2FlowData);
            }
        }

        /**
         * tgtCallerCurPP is target context, summary is from source context (callee), expr belongs to callee context, relatives can be looked up in target caller context
         */
        private void propagateFlowDataFromReturnExpr(ProgramPoint tgtCallerCurPP, MethodFlowSummary srcCalleeMthSumm,
                                                     Expression tgtCallerResultValue) throws Exception {
            // SOURCE_CALLEE
            String srcCalleeMthSig = srcCalleeMthSumm.methodSig;
            Set<Expression> srcCalleeTrackedExprs = mthSig2TrackedAccessExprs.get(srcCalleeMthSig);
            int srcCalleeParamMaxSlot = WALAUtils.getMethodParamMaxSlot(srcCalleeMthSig, staCtx);
            // TARGET_CALLER
            String tgtCallerMthSig = tgtCallerCurPP.methodSig;
            Set<Expression> tgtCallerTrackedExprs = mthSig2TrackedAccessExprs.get(tgtCallerMthSig);
            int tgtCallerParamMaxSlot = WALAUtils.getMethodParamMaxSlot(tgtCallerMthSig, staCtx);
            Set<ProgramPoint> srcCalleeReturnPPs = srcCalleeMthSumm.returnLoc2Expr.keySet();
            for (ProgramPoint calleeRetPP: srcCalleeReturnPPs) {
                Expression srcCalleeReturnExpr = srcCalleeMthSumm.returnLoc2Expr.get(calleeRetPP);
                Map<Expression, VarFlowData> srcCalleeExpr2FlowData = srcCalleeMthSumm.pp2VarNamesFlowData.get(calleeRetPP);
                if (srcCalleeExpr2FlowData == null) {
                    continue;
                }
                Map<Expression, Expression> trCalleeReturn2CallerResult = new HashMap<>();
                // The translation map holds only the callee's return expression, mapped to the
                // caller's result value. It is rebuilt per return point because each point can
                // return a different expression; other subexpressions stay as they are.
                trCalleeReturn2CallerResult.put(srcCalleeReturnExpr, tgtCallerResultValue);
                propagateFlowDataOverMethodCallBoundary(false, true, srcCalleeReturnExpr, srcCalleeMthSig, srcCalleeTrackedExprs, srcCalleeParamMaxSlot,
                        tgtCallerResultValue, tgtCallerMthSig, tgtCallerCurPP, tgtCallerTrackedExprs, tgtCallerParamMaxSlot, trCalleeReturn2CallerResult,
                        srcCalleeExpr2FlowData, currentFlowState.curExpr2FlowData);
            }
        }

        private void propagateFlowDataToGlobalContext(Map<Expression, VarFlowData> allExpr2FlowData, GlobalContext globCtx) {
            for (Expression expr: allExpr2FlowData.keySet()) {
                Set<Expression> coveredExpressions = resolveCoveredExpressions(expr);
                Set<Expression> summaryExprs = FlowAnalysisUtils.resolveSummaryExpressions(expr);
                List<VarFlowData> summaryVFDs = new ArrayList<>();
                // Summary data is gathered once per expression and joined into each of its
                // class-rooted covered expressions. A summary expression with no entry adds null
                // to the list.
                for (Expression summExpr: summaryExprs) {
                    summaryVFDs.add(allExpr2FlowData.get(summExpr));
                }
                for (Expression cvdExpr: coveredExpressions) {
                    Expression rootExpr = ExpressionUtils.extractRootObjectAccessPath(cvdExpr);
                    // Only covered expressions rooted at a class name go into the global context.
                    if (!(rootExpr instanceof ClassNameExpression)) {
                        continue;
                    }
                    // propagate to new VFD
                    VarFlowData cvdExprVFD = allExpr2FlowData.get(cvdExpr);
                    cvdExprVFD = FlowAnalysisUtils.createMissingFlowData(cvdExpr, cvdExprVFD, allExpr2FlowData,
                            new EvaluationContext(numAnalysis));
                    VarFlowData newExprVFD = globCtx.staticExpr2FlowData.get(cvdExpr);
                    if (newExprVFD == null) {
                        newExprVFD = new VarFlowData(true);
                    }
                    else {
                        // The object already held by the global context is never mutated in place.
                        // A joined copy replaces it.
                        newExprVFD = newExprVFD.copy();
                    }
                    newExprVFD.joinWith(cvdExprVFD);
                    for (VarFlowData summVFD: summaryVFDs) {
                        newExprVFD.joinWith(summVFD);
                    }
                    globCtx.staticExpr2FlowData.put(cvdExpr, newExprVFD);
                }
            }
        }

        private void propagateBoxedFlowDataBetweenExpressionsWithAccessPaths(Expression srcExpr, Expression tgtExpr, String srcBox,
                                                                             Set<String> preservedBoxes, Expression relKeyExpr, String relKeyBoxName) {
            // join source and target flow data (for each access path + the expression itself)
            VarFlowData srcVFD = currentFlowState.curExpr2FlowData.get(srcExpr);
            srcVFD = createMissingFlowData(srcExpr, srcVFD);
            VarFlowData tgtVFD = currentFlowState.curExpr2FlowData.get(tgtExpr);
            if (tgtVFD == null) {
                tgtVFD = new VarFlowData(true);
            }
            else {
                // The current state follows the same rule: existing flow data is copied before any
                // join and the copy is stored. Earlier holders of the old object therefore keep it
                // unchanged.
                tgtVFD = tgtVFD.copy();
            }
            currentFlowState.curExpr2FlowData.put(tgtExpr, tgtVFD);
            // compute concrete key value from relKeyExpr
            Object concreteRelKey = null;
            if (relKeyExpr != null) {
                if (relKeyExpr instanceof ConstantExpression) {
                    ConstantExpression constRelKeyExpr = (ConstantExpression)relKeyExpr;
                    // Only String and Number constants become a concrete key. Any other constant,
                    // or key data without a single constant value, leaves the key null.
                    if (constRelKeyExpr.value instanceof String || constRelKeyExpr.value instanceof Number) {
                        concreteRelKey = constRelKeyExpr.value;
                    }
                }
                else {
                    VarFlowData relKeyVFD = currentFlowState.curExpr2FlowData.get(relKeyExpr);
                    if (relKeyVFD != null) {
                        concreteRelKey = relKeyVFD.extractSingleConstantValueOrNull();
                    }
                }
            }
            if (srcBox != null) {
                // With srcBox set, source data goes into that box of the target, while preserved
                // boxes are joined in every case. Access paths below are joined with a null key,
                // so the key applies only to the expression itself.
                tgtVFD.joinIntoBox(srcVFD, srcBox, concreteRelKey, relKeyBoxName);
            }
            tgtVFD.joinWithBoxes(srcVFD, preservedBoxes, concreteRelKey, relKeyBoxName);
            // propagate the access paths of the source expression and their VFDs to the target expression
            Set<Expression> newTrackedExprs = new HashSet<>();
            for (Expression accExpr: mthTrackedAccessExprs) {
                if (accExpr.equals(srcExpr)) {
                    continue;
                }
                if (ExpressionUtils.containsPrefix(accExpr, srcExpr)) {
                    VarFlowData accVFD = currentFlowState.curExpr2FlowData.get(accExpr);
                    accVFD = createMissingFlowData(accExpr, accVFD);
                    // For example, srcExpr a, tgtExpr b and tracked path a.f yield b.f, which
                    // receives a.f's data.
                    Expression tgtAccExpr = ExpressionUtils.checkForPrefixAndReplace(accExpr, srcExpr, tgtExpr);
                    VarFlowData tgtAccVFD = currentFlowState.curExpr2FlowData.get(tgtAccExpr);
                    if (tgtAccVFD == null) {
                        tgtAccVFD = new VarFlowData(true);
                    }
                    else {
                        tgtAccVFD = tgtAccVFD.copy();
                    }
                    if (srcBox != null) {
                        tgtAccVFD.joinIntoBox(accVFD, srcBox, null, null);
                    }
                    tgtAccVFD.joinWithBoxes(accVFD, preservedBoxes, null, null);
                    currentFlowState.curExpr2FlowData.put(tgtAccExpr, tgtAccVFD);
                    // Paths that repeat a field access still get the flow data written above, but
                    // they are not tracked. This keeps the tracked set from growing with such
                    // paths.
                    if (!ExpressionUtils.containsDuplicateFieldAccessSubexpressions(tgtAccExpr)) {
                        newTrackedExprs.add(tgtAccExpr);
                    }
                }
            }
            // New paths are collected first and added after the loop, because the loop walks
            // mthTrackedAccessExprs itself. Paths added here are not extended again within this
            // call.
            mthTrackedAccessExprs.addAll(newTrackedExprs);
        }

        private void propagateFlowDataToExpressionWithAccessPaths(VarFlowData srcVFD, Expression tgtExpr) {
            VarFlowData tgtVFD = currentFlowState.curExpr2FlowData.get(tgtExpr);
            if (tgtVFD == null) {
                tgtVFD = new VarFlowData(true);
            }
            else {
                tgtVFD = tgtVFD.copy();
            }
            currentFlowState.curExpr2FlowData.put(tgtExpr, tgtVFD);
            tgtVFD.joinWith(srcVFD);
            // This is a weak update: srcVFD is joined into tgtExpr and into every tracked path
            // extending it. Nothing is removed, and each entry is copied before the join.
            for (Expression accExpr: mthTrackedAccessExprs) {
                if (accExpr.equals(tgtExpr)) {
                    continue;
                }
                if (ExpressionUtils.containsPrefix(accExpr, tgtExpr)) {
                    VarFlowData accVFD = currentFlowState.curExpr2FlowData.get(accExpr);
                    if (accVFD == null) {
                        accVFD = new VarFlowData(true);
                    }
                    else {
                        accVFD = accVFD.copy();
                    }
                    accVFD.joinWith(srcVFD);
                    currentFlowState.curExpr2FlowData.put(accExpr, accVFD);
                }
            }
        }

        private Set<Expression> createMissingExprViews(Expression expr, Set<Expression> views) {
            return FlowAnalysisUtils.createMissingExprViews(expr, views, mthExpr2AllViews);
        }

        /**
         * Propagates the views relation from temporary (srcExpr) to targetExpr (lhs of assignment). This is a strong update
         * and therefore there is a start from the new set of views from srcExpr.
         */
        private void propagateViewsRelationOverLocalAssignment(ProgramPoint pp, Expression tgtExpr, Expression srcExpr) {
            Set<Expression> srcViews = mthExpr2AllViews.get(srcExpr);
            srcViews = createMissingExprViews(srcExpr, srcViews);
            Set<Expression> tgtViews = mthExpr2AllViews.get(tgtExpr);
            tgtViews = createMissingExprViews(tgtExpr, tgtViews);

            // This is a strong update only when the source has views. With an empty source view
            // set, the target keeps its previous views.
            if (!srcViews.isEmpty()) {
                // replace the target's views by the source's views and the source itself
                tgtViews.clear();
                tgtViews.addAll(srcViews);
                // An expression never lists itself as a view, and tgtExpr may be among the
                // source's views. srcExpr is added because after the assignment the target is a
                // view of the temporary.
                tgtViews.remove(tgtExpr);
                tgtViews.add(srcExpr);
            }
            // propagate views relation for tgtExpr to all views (since his views could have been learned)
            for (Expression expr: tgtViews) {
                // Views are kept symmetric: every view of tgtExpr also lists tgtExpr. Views
                // dropped by the clear above are not updated and still list tgtExpr.
                Set<Expression> exprViews = mthExpr2AllViews.get(expr);
                exprViews = createMissingExprViews(expr, exprViews);
                exprViews.add(tgtExpr);
            }
        }

        private void propagateViewsRelationFlowDataOverMethodCallBoundary(String sourceMthSig, Map<Expression, VarFlowData> sourceMthExpr2FlowData,
                                                                          String targetMthSig, Map<Expression, VarFlowData> targetMthExpr2FlowData,
                                                                          Map<Expression, Expression> translationSource2Target) {
            Map<Expression, Set<Expression>> sourceMthExpr2AllViews = mthSig2ExprAllViews.get(sourceMthSig);
            Set<Expression> sourceMthTrackedExprs = mthSig2TrackedAccessExprs.get(sourceMthSig);
            Map<Expression, Set<Expression>> targetMthExpr2AllViews = mthSig2ExprAllViews.get(targetMthSig);
            Set<Expression> targetMthTrackedExprs = mthSig2TrackedAccessExprs.get(targetMthSig);
            if (targetMthExpr2AllViews == null) {
                targetMthExpr2AllViews = new HashMap<>();
                mthSig2ExprAllViews.put(targetMthSig, targetMthExpr2AllViews);
            }
            if (targetMthTrackedExprs == null) {
                targetMthTrackedExprs = new HashSet<>();
                mthSig2TrackedAccessExprs.put(targetMthSig, targetMthTrackedExprs);
            }
            for (Expression srcTrackedExpr: sourceMthTrackedExprs) {
                Expression trTgtExpr = ExpressionUtils.translateAllSubexpressions(srcTrackedExpr, translationSource2Target);
                // Only expressions tracked on both sides are handled. Both source maps are read
                // without a null check, so the source method must already be registered in
                // mthSig2ExprAllViews and mthSig2TrackedAccessExprs.
                if (targetMthTrackedExprs.contains(trTgtExpr) && sourceMthExpr2AllViews.containsKey(srcTrackedExpr)) {
                    Set<Expression> srcExprViews = sourceMthExpr2AllViews.get(srcTrackedExpr);
                    VarFlowData srcExprVFD = sourceMthExpr2FlowData.get(srcTrackedExpr);
                    Set<Expression> trTgtExprViews = targetMthExpr2AllViews.get(trTgtExpr);
                    trTgtExprViews = FlowAnalysisUtils.createMissingExprViews(trTgtExpr, trTgtExprViews, targetMthExpr2AllViews);
                    for (Expression srcView: srcExprViews) {
                        Expression trTgtView = ExpressionUtils.translateAllSubexpressions(srcView, translationSource2Target);
                        if (targetMthTrackedExprs.contains(trTgtView)) {
                            // update flow data and views
                            trTgtExprViews.add(trTgtView);
                            VarFlowData oldTrTgtViewVFD = targetMthExpr2FlowData.get(trTgtView);
                            VarFlowData newTrTgtViewVFD = new VarFlowData(true);
                            // Each view receives the data of the viewed source expression, joined
                            // with what the target already holds for that view.
                            newTrTgtViewVFD.joinWith(srcExprVFD);
                            newTrTgtViewVFD.joinWith(oldTrTgtViewVFD);
                            targetMthExpr2FlowData.put(trTgtView, newTrTgtViewVFD);
                        }
                    }
                    // propagate views relation for tgtExpr to all views (since his views could have been learned)
                    for (Expression expr: trTgtExprViews) {
                        Set<Expression> exprViews = targetMthExpr2AllViews.get(expr);
                        exprViews = FlowAnalysisUtils.createMissingExprViews(expr, exprViews, targetMthExpr2AllViews);
                        exprViews.add(trTgtExpr);
                    }
                }
            }
        }
    }
}
