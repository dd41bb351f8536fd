package eu.telnoro.manta.connector.java.resolver.libplugins;

import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExpressionUtils;

import eu.telnoro.manta.connector.java.resolver.LibraryFlowAnalysisPlugin;
import eu.telnoro.manta.connector.java.resolver.analysis.LibMethodFlowSpec;
import eu.telnoro.manta.connector.java.resolver.analysis.VarFlowData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Library analysis plugin for core Java libraries (java.lang.* and java.util.*) and
 * com.google.common.collect.*.
 */
public class CoreJavaLibraryPlugin extends LibraryFlowAnalysisPlugin {

    /**
     * {@inheritDoc}
     * <p>
     * This plugin processes methods from {@code java.lang}, {@code java.util} and
     * {@code com.google.common.collect}.
     */
    @Override
    protected Set<String> getSupportedMethodPrefixes() {
        // A fresh set is built on every call, so a caller may modify the result without affecting
        // later calls.
        final Set<String> prefixes = new HashSet<>();
        prefixes.add("java.lang.");
        prefixes.add("java.util.");
        prefixes.add("com.google.common.collect.");

        return prefixes;
    }

    /**
     * Checks whether the supplied method signature starts with a supported prefix.
     *
     * @param methodSig
     *            The method to check.
     * @return {@code true} if the method starts with a supported prefix, {@code false} otherwise.
     */
    @Override
    protected boolean checkMethodForSupportedPrefix(final String methodSig) {
        // These prefixes must stay in sync with getSupportedMethodPrefixes. The trailing dot keeps
        // look-alike package names out, but subpackages such as java.util.concurrent still match.
        // A null signature throws.
        if (methodSig.startsWith("java.lang.")) {
            return true;
        }
        if (methodSig.startsWith("java.util.")) {
            return true;
        }
        if (methodSig.startsWith("com.google.common.collect.")) {
            return true;
        }

        // no more supported paths
        return false;
    }

    @Override
    public boolean allowsClientAppImplementationsForLibraryMethods() {
        return true;
    }

    @Override
    public Set<String> getAttributeNames() {
        // This plugin defines no attributes, so the set is always empty.
        return new HashSet<>();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Handles the following method effects:
     * <ul>
     * <li>propagating information from a param expr to the receiver object,</li>
     * <li>propagating information from a param expr to another param expr,</li>
     * <li>propagating information from the receiver to the return value,</li>
     * <li>propagating information from a param expr to the return value,</li>
     * <li>propagating information from a collection receiver to the return value,</li>
     * <li>propagating information from a param expr to a collection receiver,</li>
     * <li>propagating information from a collection receiver to a param expr,</li>
     * <li>resetting information in the receiver object (removing all data from the object and all its fields),</li>
     * <li>creating a view on a collection passed as a param or used as the receiver.</li>
     * </ul>
     */
    @Override
    protected void processMethodCall(final LibraryMethodCallDescription mthCallDesc,
            final LibraryMethodFlowEffectsInfo mthEffectsInfo, final LibMethodFlowSpec mthFlowSpec,
            final Map<Expression, VarFlowData> inputExpr2FlowData,
            final Map<Expression, Set<Expression>> inputExpr2AllViews, final VarFlowData retVFD,
            final VarFlowData cbMergedResVFD) throws Exception {

        // *** propagate information from param expr to receiver
        final int[] srcParamExprPos = mthFlowSpec.getSourceParamExpressionPos();
        // All position and box arrays are read once and shared by every effect block below.
        // srcParamBox is indexed in parallel with srcParamExprPos, so it must be at least as long.
        // Several flags may be set on one spec; the blocks then run in this fixed order.
        final int[] tgtParamExprPos = mthFlowSpec.getTargetParamExpressionPos();
        final String[] srcParamBox = mthFlowSpec.getSourceParamBox();
        final Set<String> propagatedCollElemBoxes = mthFlowSpec.getPropagatedCollectionElementBoxes();
        final int relKeyParamExprPos = mthFlowSpec.getRelationKeyParamExprPos();
        final String relKeyBox = mthFlowSpec.getRelationKeyBox();
        if (mthFlowSpec.propagateInformationFromParamExprToReceiver()) {
            // perform flow propagation from param expr to the receiver
            for (int i = 0; i < srcParamExprPos.length; i++) {
                // Each position indexes mthCallDesc.arguments and must be below the argument
                // count, or the list throws.
                final Expression srcParamExpr = mthCallDesc.arguments.get(srcParamExprPos[i]);
                Expression relKeyParamExpr = null;
                // A negative position means there is no relation key. A key that is the source
                // param itself is also dropped, and null is passed instead.
                if (relKeyParamExprPos >= 0 && relKeyParamExprPos != srcParamExprPos[i]) {
                    relKeyParamExpr = mthCallDesc.arguments.get(relKeyParamExprPos);
                }
                recordPropagationFromToExprsWithAccessPaths(mthEffectsInfo, srcParamExpr, srcParamBox[i],
                        mthCallDesc.receiverObj, propagatedCollElemBoxes, relKeyParamExpr, relKeyBox);
                // propagate the data from the merged result VFD (used for callback param processing)
                if (mthFlowSpec.areCallbacksAllowed()) {
                    // The merged callback data is recorded again on every pass over the sources,
                    // each time into the same receiver.
                    recordFlowDataPropagationToExprWithAccessPaths(mthEffectsInfo, cbMergedResVFD,
                            mthCallDesc.receiverObj);
                }

                // also, as we are modifying the receiver object, we might need to update views for it;
                // the param expr was not modified, so its views are not updated
                mthEffectsInfo.updateViewsForExprs.add(mthCallDesc.receiverObj);
            }
        }

        // *** propagate information from param expr to param expr
        if (mthFlowSpec.propagateInformationFromParamExprToParamExpr()) {
            // perform flow propagation from param expr to the other param expr
            for (int i = 0; i < srcParamExprPos.length; i++) {
                final Expression srcParamExpr = mthCallDesc.arguments.get(srcParamExprPos[i]);
                for (int j = 0; j < tgtParamExprPos.length; j++) {
                    final Expression tgtParamExpr = mthCallDesc.arguments.get(tgtParamExprPos[j]);

                    // Every source is paired with every target. For example, 2 sources and 3
                    // targets give 6 propagations.
                    recordPropagationFromToExprsWithAccessPaths(mthEffectsInfo, srcParamExpr, srcParamBox[i],
                            tgtParamExpr, propagatedCollElemBoxes);
                    // the target param expr is modified, so its views need to be updated
                    mthEffectsInfo.updateViewsForExprs.add(tgtParamExpr);
                }
            }
            // propagate the data from the merged result VFD (used for callback param processing)
            if (mthFlowSpec.areCallbacksAllowed()) {
                // Callback data goes to each target once, outside the source-by-target loop.
                for (int k = 0; k < tgtParamExprPos.length; k++) {
                    final Expression tgtParamExpr = mthCallDesc.arguments.get(tgtParamExprPos[k]);
                    recordFlowDataPropagationToExprWithAccessPaths(mthEffectsInfo, cbMergedResVFD, tgtParamExpr);
                }
            }
        }

        // *** propagate information from receiver to return value
        if (mthFlowSpec.propagateInformationFromReceiverToReturnValue()) {
            // transfer the state info in the receiver to the return expr; no relation key is used here as the
            // receiver is being processed as a whole (along with its contents)
            recordPropagationFromToExprsWithAccessPaths(mthEffectsInfo, mthCallDesc.receiverObj, mthCallDesc.returnVal,
                    propagatedCollElemBoxes);
            // propagate the data from the merged result VFD (used for callback param processing)
            if (mthFlowSpec.areCallbacksAllowed()) {
                recordFlowDataPropagationToExprWithAccessPaths(mthEffectsInfo, cbMergedResVFD, mthCallDesc.returnVal);
            }
        }

        // *** propagate information from param expr to return value
        if (mthFlowSpec.propagateInformationFromParamExprToReturnValue()) {
            // perform flow propagation from all param exprs to return value; there may be several such 1:1
            // propagations; if a relation key param is specified (and differs from the source param), it is used
            // along with the relation key box
            for (int i = 0; i < srcParamExprPos.length; i++) {
                final Expression srcParamExpr = mthCallDesc.arguments.get(srcParamExprPos[i]);
                Expression relKeyParamExpr = null;
                if (relKeyParamExprPos >= 0 && relKeyParamExprPos != srcParamExprPos[i]) {
                    relKeyParamExpr = mthCallDesc.arguments.get(relKeyParamExprPos);
                }
                recordPropagationFromToExprsWithAccessPaths(mthEffectsInfo, srcParamExpr, srcParamBox[i],
                        mthCallDesc.returnVal, propagatedCollElemBoxes, relKeyParamExpr, relKeyBox);
                // propagate the data from the merged result VFD (used for callback param processing)
                if (mthFlowSpec.areCallbacksAllowed()) {
                    recordFlowDataPropagationToExprWithAccessPaths(mthEffectsInfo, cbMergedResVFD,
                            mthCallDesc.returnVal);
                }
            }
        }

        // *** propagate information from collection to return value
        if (mthFlowSpec.propagateInformationFromCollectionToReturnValue()) {
            // perform flow propagation from collection (used as receiver object) to return value; if relation key
            // position is specified, we also need to use the key param to perform the propagation
            final Expression collObj = mthCallDesc.receiverObj;
            Expression relKeyParamExpr = null;
            // Unlike the param-to-receiver and param-to-return blocks, there is no check against a
            // source position here. The receiver is the source, so any non-negative key position
            // is used.
            if (relKeyParamExprPos >= 0) {
                relKeyParamExpr = mthCallDesc.arguments.get(relKeyParamExprPos);
            }
            recordPropagationFromToExprsWithAccessPaths(mthEffectsInfo, collObj, mthCallDesc.returnVal,
                    propagatedCollElemBoxes, relKeyParamExpr, relKeyBox);
            // propagate the data from the merged result VFD (used for callback param processing)
            if (mthFlowSpec.areCallbacksAllowed()) {
                recordFlowDataPropagationToExprWithAccessPaths(mthEffectsInfo, cbMergedResVFD, mthCallDesc.returnVal);
            }
        }

        // *** propagate information from param expr to collection
        if (mthFlowSpec.propagateInformationFromParamExprToCollection()) {
            // perform flow propagation from all param exprs to the collection used as the 'receiver object'; we may have
            // several such 1:1 propagations (from multiple param exprs to a single collection obj)
            final Expression collObj = mthCallDesc.receiverObj;
            for (int i = 0; i < srcParamExprPos.length; i++) {
                final Expression srcParamExpr = mthCallDesc.arguments.get(srcParamExprPos[i]);

                recordPropagationFromToExprsWithAccessPaths(mthEffectsInfo, srcParamExpr, srcParamBox[i], collObj,
                        propagatedCollElemBoxes);
                // propagate the data from the merged result VFD (used for callback param processing)
                if (mthFlowSpec.areCallbacksAllowed()) {
                    recordFlowDataPropagationToExprWithAccessPaths(mthEffectsInfo, cbMergedResVFD, collObj);
                }

                // also, as we are modifying the collection receiver object, we might need to update views for this
                // collection
                mthEffectsInfo.updateViewsForExprs.add(collObj);
            }
        }
        // *** propagate information from collection to param expr
        if (mthFlowSpec.propagateInformationFromCollectionToParamExpr()) {
            // perform flow propagation from collection used as the 'receiver object' to all param exprs (tgtParamExprPos
            // contains positions of all such exprs)
            final Expression collObj = mthCallDesc.receiverObj;
            for (int i = 0; i < tgtParamExprPos.length; i++) {
                final Expression tgtParamExpr = mthCallDesc.arguments.get(tgtParamExprPos[i]);

                recordPropagationFromToExprsWithAccessPaths(mthEffectsInfo, collObj, tgtParamExpr,
                        propagatedCollElemBoxes);
                // propagate the data from the merged result VFD (used for callback param processing)
                if (mthFlowSpec.areCallbacksAllowed()) {
                    recordFlowDataPropagationToExprWithAccessPaths(mthEffectsInfo, cbMergedResVFD, tgtParamExpr);
                }

                // also, as we are modifying the param expr, we might need to update views for it
                mthEffectsInfo.updateViewsForExprs.add(tgtParamExpr);
            }
        }

        // *** reset information in the receiver object
        if (mthFlowSpec.resetInformationAtReceiver()) {
            // forget everything about the object
            mthEffectsInfo.newExpr2FlowData.put(mthCallDesc.receiverObj, new VarFlowData(true));
            // also 'forget' everything about access path below the receiver object
            for (final Expression accExpr : inputExpr2FlowData.keySet()) {
                if (ExpressionUtils.containsPrefix(accExpr, mthCallDesc.receiverObj)) {
                    mthEffectsInfo.newExpr2FlowData.put(accExpr, new VarFlowData(true));
                }
            }
            // also, as we are erasing data in an object (including collections), we might need to update views for
            // this object
            mthEffectsInfo.updateViewsForExprs.add(mthCallDesc.receiverObj);
        }

        // *** create a view on a collection passed as a param or used as a receiver object
        if (mthFlowSpec.createView()) {
            // newly created view depends on the object passed as the first source param, if there is one,
            // otherwise on the receiver object
            Expression collObj = null;
            // Only the first source position counts. Any further positions are ignored when
            // creating a view.
            if (srcParamExprPos.length >= 1) {
                collObj = mthCallDesc.arguments.get(srcParamExprPos[0]);
            } else {
                collObj = mthCallDesc.receiverObj;
            }
            final Expression iterObj = mthCallDesc.returnVal;

            // propagate collection-related information to the view
            recordPropagationFromToExprsWithAccessPaths(mthEffectsInfo, collObj, iterObj);
            // also, propagate the data from the merged result VFD (used for callback param processing)
            if (mthFlowSpec.areCallbacksAllowed()) {
                recordFlowDataPropagationToExprWithAccessPaths(mthEffectsInfo, cbMergedResVFD, iterObj);
            }

            // collect all objects that should be visible from the view: the collection used to create it and all
            // current views of that collection
            Set<Expression> collObjViews = getCurrentExprAllViews(collObj, inputExpr2AllViews,
                    mthEffectsInfo.newExpr2AllViews);
            final Set<Expression> iterObjViews = new HashSet<>();
            // add the original collection and its views
            iterObjViews.add(collObj);
            if (collObjViews != null) {
                iterObjViews.addAll(collObjViews);
            }
            // the view must not contain itself
            iterObjViews.remove(iterObj);

            // store the view's collection views
            mthEffectsInfo.newExpr2AllViews.put(iterObj, iterObjViews);

            // also, add this view to all collections mentioned in the view's collection views
            for (final Expression collExpr : iterObjViews) {
                Set<Expression> collExprViews = getCurrentExprAllViews(collExpr, inputExpr2AllViews,
                        mthEffectsInfo.newExpr2AllViews);
                // make sure not to modify the original data in the input 'all views' map
                final Set<Expression> newCollExprViews = new HashSet<>();
                if (collExprViews != null) {
                    newCollExprViews.addAll(collExprViews);
                }
                // add our view to the collection's views
                newCollExprViews.add(iterObj);
                // store the collection's new views
                mthEffectsInfo.newExpr2AllViews.put(collExpr, newCollExprViews);
            }
        }
    }

    @Override
    public Map<Expression, VarFlowData> createGlobalStaticObjectsWithFlowData() {

        // This plugin creates no global static objects, so the map is always empty.
        return new HashMap<>();
    }

}
