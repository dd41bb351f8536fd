package eu.telnoro.manta.connector.java.resolver.analysis;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExecutionVisitor;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExpressionUtils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.FieldAccessExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.LocalVarExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.NewObjectExpression;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracked access expression sets are kept per method signature. A call site reads both the
 * caller's set and the callee's set, and extends both.
 */
public class SymbolicFlowInfoAnalysis {
	// Tracked access expressions per method signature:
	private Map<String, Set<Expression>> mthSig2TrackedAccessExprs;

	/**
	 * Symbolic execution visitor handler aimed to collect flow summary data.
	 */
	class FlowInformationCollector
		implements ExecutionVisitor {
		// Method flow summary collected in one symbolic execution analysis run
		// of one method:
		private MethodFlowSummary mthSumm;
		// List of tracked expressions of method, collected by CDFG builder / Symbolic Flow Info Analysis:
		private Set<Expression> mthTrackedAccessExprs;
		// Map from branch ID's to flow information stored at the branch nodes:
		private Map<Integer, FlowInformationState> branch2FlowState;
		// ID of current active branch:
		private int currentBranchID;
		// Current view of flow information state at the program point where analysis is currently waiting:
		private FlowInformationState currentFlowState;

		// ====== Visit handlers ======
		/**
		 * Handle load instruction (variable/object/array loading). Would put new object local variable into state map.
		 */
		@Override
		public void visitLoadInsn(ProgramPoint pp, LocalVarExpression localVar) {
			updateTrackedExpressions(pp, localVar);

			// The loaded variable is given flow data before the state is saved, so the snapshot at
			// this point includes it.
			checkForEmptyFlowDataInit(localVar);
			saveCurrentFlowData(pp);
		}

		/**
		 * Handle object introduction such as DUP instruction for object in stack. Will introduce the object to
		 * map. Will initialize flow data for corresponding object.
		 */
		@Override
		public void visitNewInsn(ProgramPoint pp, NewObjectExpression newObj) {
			// A new object always gets fresh flow data, replacing any data already mapped to an
			// equal expression. No state is saved at this point.
			updateTrackedExpressions(pp, newObj);

			// New object expression: initialize flow data corresponding to the newly introduced object:
			VarFlowData newObjVFD = new VarFlowData(true);
			// TODO: additionally initialize new object's fields - the problem is that we don't
			// know which fields will be accessed and valued inside the treated new object.

			currentFlowState.curExpr2FlowData.put(newObj, newObjVFD);
		}

		/**
		 * Handle putfield instruction: update flow data for newly set field.
		 */
		@Override
		public void visitPutInsn(ProgramPoint pp, Expression obj, String className, String fieldName, String fieldType, boolean isStatic,
		                         Expression newValue) throws Exception {

			// A field store is handled as a local assignment whose target is the field access
			// expression.
			Expression tgtFieldExpr = new FieldAccessExpression(obj, className, fieldName, fieldType, isStatic);
			updateTrackedExpressions(pp, tgtFieldExpr);

			// Trigger flow data update like executing local assignment (since field assignment is basically assignment of
			// value to "local variable" which is only referenced from the outside through a "long handle"):
			propagateTrackedAccessPathsOverLocalAssignment(pp, tgtFieldExpr, newValue);
			// Tracked paths are extended first, then flow data, which also saves the state at this
			// point, then the views relation.
			propagateFlowDataOverLocalAssignment(pp, tgtFieldExpr, newValue);
			propagateViewsRelationOverLocalAssignment(pp, tgtFieldExpr, newValue);
		}

		/**
		 * Handle return instruction: update flow exit point set of method with this new point.
		 */
		@Override
		public void visitReturnInsn(ProgramPoint pp, Expression retExpr) {
			updateTrackedExpressions(pp, retExpr);

			// One entry is kept per return point. These entries are the return expressions used
			// when translating the result value across a call.
			mthSumm.returnLoc2Expr.put(pp, retExpr);
			saveCurrentFlowData(pp);
		}

		/**
		 * Handle store instruction (variable/object/array store): update tracked expressions and propagate
		 * flow information from original expression to corresponding target expression.
		 */
		@Override
		public void visitStoreInsn(ProgramPoint pp, LocalVarExpression localVar, Expression newValue) {
			updateTrackedExpressions(pp, localVar);

			propagateTrackedAccessPathsOverLocalAssignment(pp, localVar, newValue);
			propagateFlowDataOverLocalAssignment(pp, localVar, newValue);
			propagateViewsRelationOverLocalAssignment(pp, localVar, newValue);
		}

		/**
		 * Handle local variable scope end: update state information mapping by removing the flow information
		 * trace entries for leaving local variable.
		 */
		@Override
		public void visitLocalVarScopeEnd(ProgramPoint pp, Set<LocalVarExpression> leavingVars) {
			// Store information that variable scope ended at current program point:
			mthSumm.varScopeEndPPs.add(pp);

			// The state is saved before the leaving variables are removed, so the state recorded
			// at this point still contains them.
			saveCurrentFlowData(pp);

			// Every expression rooted at a leaving variable is dropped, including longer access
			// paths: leaving lv removes lv, lv.f and lv.f.g.
			for (LocalVarExpression lv : leavingVars) {
				Iterator<Map.Entry<Expression, VarFlowData>> meIt = currentFlowState.curExpr2FlowData.entrySet().iterator();
				while (meIt.hasNext()) {
					Map.Entry<Expression, VarFlowData> me = meIt.next();
					Expression expr = me.getKey();

					if (ExpressionUtils.containsPrefix(expr, lv)) {
						// Removal goes through the iterator, because removing from the map
						// directly during iteration would throw ConcurrentModificationException.
						meIt.remove();
					}
				}
			}
		}

		/**
		 * Handle new active branch: store information flow state to corresponding branch node and activate
		 * joined incoming branch.
		 */
		@Override
		public void visitNewActiveBranch(int oldBranchID, int newBranchID, Set<Integer> mergedBranchIDs) {
			// The current branch ID changes even when the old branch has no stored state.
			currentBranchID = newBranchID;

			// Continue evolving flow information here - fork branch information to new branch:
			FlowInformationState oldFlowState = branch2FlowState.get(oldBranchID);
			if (oldFlowState != null) {
				// The stored state is copied so that changes made on the new branch do not alter
				// the state kept for the old branch. If the old branch has no stored state, the
				// current state object is kept and shared.
				currentFlowState = oldFlowState.copy();
			}

			// If some branches were merged, join their flow information with
			// this new branch information:
			for (Integer branchID : mergedBranchIDs) {
				// Merged branches are joined into the state that is continuing on the new branch.
				FlowInformationState branchFlowState = branch2FlowState.get(branchID);

				// Merge flow state to branch state:
				currentFlowState.joinWith(branchFlowState);
			}

			// The map holds the same object as currentFlowState, so later visits on this branch
			// keep updating the stored state until the next branch switch.
			branch2FlowState.put(currentBranchID, currentFlowState);
		}

		/**
		 * Returns true if provided expression is one of the tracked access path expressions of the current method.
		 *
		 * @return true if expression is tracked
		 */
		private boolean isTrackedExpression(ProgramPoint pp, Expression expr) {
			// Local class / missing tracked access expressions information:
			if (mthTrackedAccessExprs == null) {
				// Without a tracked set, no expression counts as tracked.
				return false;
			}

			// Membership is by equals on the whole expression, not by prefix.
			return mthTrackedAccessExprs.contains(expr);

			// TODO: add support for some kind of clever structural analyzis for this decision,
			// since trivial only-corresponding-tracked-expression decision misses all "object"
			// expressions (read: target objects), which could have been assigned into therefore
			// the their access expressions were tracked...
		}

		/**
		 * Provided expression was encountered at given program point of processed method. Adds it
		 * to the set of tracked access expressions of the method, if that set is available.
		 */
		private void updateTrackedExpressions(ProgramPoint pp, Expression expr) {
			// Without a tracked set the visitors still run; nothing is recorded.
			if (mthTrackedAccessExprs == null) {
				return;
			}

			// Just add provided expression to set:
			mthTrackedAccessExprs.add(expr);
		}

		/**
		 * Update flow tracked access paths: All tracked access paths that have flow (assignment) relation
		 * to original expression are added to set of tracked access paths of current method under scrutiny.
		 * Thus while propagating the flow/assignment from original expression, also all tracked access paths
		 * will be replaced to target expression to set of actual tracked access paths of currently examined
		 * method and by this, new tracked access paths instances will be discovered.
		 */
		@SuppressWarnings("unused")
		private void propagateTrackedAccessPathsOverLocalAssignment(ProgramPoint currentMthPP, Expression tgtExpr, Expression srcExpr) {
			// The map must hold a set for the current method's signature, because the loop below
			// iterates it without a null check.
			Set<Expression> currentMthTrackedExprs = mthSig2TrackedAccessExprs.get(currentMthPP.methodSig);

			// New paths are gathered here and added only after the loops, because adding to
			// currentMthTrackedExprs while it is being iterated would throw
			// ConcurrentModificationException.
			Set<Expression> newTrackedExprs = new HashSet<Expression>();

			// Resolve all subexpressions of original expression that could influence flow to target expression:
			Set<Expression> coveredSourceExpressions = resolveCoveredExpressions(srcExpr);

			// Resolve all aliased target expressions of provided original target expression:
			Set<Expression> aliasedTargetExpressions = selectRelevantAliasedExpressions(currentMthPP, tgtExpr);

			// Propagate relation between all current method's tracked access paths
			// upon the considered flow/assignment:
			for (Expression cvdSrcExpr : coveredSourceExpressions) {
				for (Expression alsTgtExpr : aliasedTargetExpressions) {
					for (Expression accExpr : currentMthTrackedExprs) {
						// Suffixes corresponding to covered pairs (srcExpr -> tgtExpr):
						if (ExpressionUtils.containsPrefix(accExpr, alsTgtExpr)) {
							// Assignment a = b with tracked path a.f.g gives b.f.g: the target
							// prefix is replaced by the covered source.
							Expression srcAccExpr = ExpressionUtils.checkForPrefixAndReplace(accExpr, alsTgtExpr, cvdSrcExpr);

							// Already tracked:
							if (currentMthTrackedExprs.contains(srcAccExpr)) {
								continue;
							}

							// Only valid expressions are registered:
							if (ExpressionUtils.isValidExpression(srcAccExpr)
								&& !ExpressionUtils.containsDuplicateFieldAccessSubexpressions(srcAccExpr)
								&& !ExpressionUtils.containsDuplicateArithmeticSubexpressions(srcAccExpr)) {
								// Paths that fail validation, or that contain duplicate
								// field-access or arithmetic subexpressions, are never registered.
								// This keeps repeated assignments from adding ever longer paths.
								newTrackedExprs.add(srcAccExpr);

								// Resolve all summary subexpression of newly discovered tracked access expression
								// and add-register local summary versions corresponding to discovered
								// tracked access expression:
								Set<Expression> summarySrcAccExprs = FlowAnalysisUtils.resolveSummaryExpressions(srcAccExpr);
								newTrackedExprs.addAll(summarySrcAccExprs);
							}
						}
						// This is the mirror case: a tracked path under the source, b.f, yields
						// the target path a.f.
						if (ExpressionUtils.containsPrefix(accExpr, cvdSrcExpr)) {
							Expression tgtAccExpr = ExpressionUtils.checkForPrefixAndReplace(accExpr, cvdSrcExpr, alsTgtExpr);

							// Already tracked:
							if (currentMthTrackedExprs.contains(tgtAccExpr)) {
								continue;
							}

							// Only valid expressions are registered:
							if (!ExpressionUtils.isValidExpression(tgtAccExpr)
								|| ExpressionUtils.containsDuplicateFieldAccessSubexpressions(tgtAccExpr)
								|| ExpressionUtils.containsDuplicateArithmeticSubexpressions(tgtAccExpr)) {
								continue;
							}
							newTrackedExprs.add(tgtAccExpr);

							// Resolve all summary subexpression of newly discovered tracked access expression
							// and add-register local summary versions corresponding to discovered
							// tracked access expression:
							Set<Expression> summaryTgtAccExprs = FlowAnalysisUtils.resolveSummaryExpressions(tgtAccExpr);
							newTrackedExprs.addAll(summaryTgtAccExprs);
						}
					}
				}
			}

			// Add newly discovered tracked access paths into current method's tracked access paths:
			currentMthTrackedExprs.addAll(newTrackedExprs);
		}

		/**
		 * Propagate the known relation between all tracked access paths of invoked method and
		 * all tracked access paths of current method under scrutiny. Identify / discover
		 * all actually used tracked access path instances (according to observed actual
		 * invocation parameters). Add each such found translated access expression to
		 * tracked access paths of current method and to tracked access paths of invoked
		 * method.
		 *
		 * @param invokedMthSumm method flow summary of invoked method
		 */
		private void propagateTrackedAccessPathsOverMethodCallBoundary(ProgramPoint currentMthPP, String invokedMthSig,
		                                                               MethodFlowSummary invokedMthSumm, Set<Expression> invokedMthTrackedExprs,
		                                                               Expression callerActualRcvObj, List<Expression> callerActualArguments,
		                                                               Expression currentMthResultValue, int invokedMthParamCount,
		                                                               Map<Expression, Expression> translationCallerActual2CalleeFormal,
		                                                               Map<Expression, Expression> translationCalleeFormal2CallerActual) {
			// All tracked access expressions of current MTH:
			Set<Expression> currentMthTrackedExprs = mthSig2TrackedAccessExprs.get(currentMthPP.methodSig);

			// All program points of return instructions of invoked method:
			Set<ProgramPoint> invokedMthReturnPPs = invokedMthSumm.returnLoc2Expr.keySet();

			// Resolve all required versions of expressions for access expressions computation:
			Expression calleeFormalRcvObj = translationCallerActual2CalleeFormal.get(callerActualRcvObj);
			// The formal parameter set is taken from the keys of the formal-to-actual map, so it
			// holds every formal that has a caller counterpart.
			Set<Expression> calleeFormalParams = translationCalleeFormal2CallerActual.keySet();

			// Set of access expressions to be added:
			Set<Expression> newTrackedExprs = new HashSet<Expression>();

			// Propagate relation between all current method's tracked access paths
			// upon method invocation boundary:
			// 1. Over translation direction: callerMTH -> calleeMTH

			// Let's pass from access expressions in current method body representation
			// (taken from tracked access expressions of current method) over the boundary
			// to matching access expressions of invoked method's body representation.
			// Translated expressions are kept only if they contain local variables of the
			// invoked method only.
			newTrackedExprs.clear();
			// Direction 1 carries caller paths rooted at the receiver, at the arguments or at the
			// result into the callee's terms.
			for (Expression accExpr : currentMthTrackedExprs) {
				// 1.1 All prefix expressions corresponding to receiver object could translate into MTH body
				//     over receiver object prefix (this is/formal_0).
				if (ExpressionUtils.containsPrefix(accExpr, callerActualRcvObj)) {
					// The identity-hub rule: a path under the receiver is translated only if it is
					// the receiver itself or its type name differs from the receiver's. Longer
					// paths of the same type as the receiver are skipped.
					String accExprType = ExpressionUtils.getAccessExprTypeName(accExpr);
					String callerActualRcvObjType = ExpressionUtils.getAccessExprTypeName(callerActualRcvObj);
					// Check for identity expressions hub
					if (accExpr.equals(callerActualRcvObj) || !accExprType.equals(callerActualRcvObjType)) {
						// Every caller actual in the path is replaced by its callee formal. The
						// result is kept only if it uses only the callee's local variables.
						Expression calleeFormalAccExpr = ExpressionUtils.translateAllSubexpressions(accExpr,
							translationCallerActual2CalleeFormal);
						if (ExpressionUtils.containsLocalVarsOnlyFromMethod(calleeFormalAccExpr, invokedMthSig)
							&& !ExpressionUtils.containsDuplicateFieldAccessSubexpressions(calleeFormalAccExpr)
							&& !ExpressionUtils.containsDuplicateArithmeticSubexpressions(calleeFormalAccExpr)) {
							newTrackedExprs.add(calleeFormalAccExpr);
						}
					}
				}
				// 1.2 All prefix expressions corresponding to argument object could translate into MTH body
				//     over argument object prefix (formal_1..formal_n)
				for (Expression callerArgExpr : callerActualArguments) {
					if (ExpressionUtils.containsPrefix(accExpr, callerArgExpr)) {
						String accExprType = ExpressionUtils.getAccessExprTypeName(accExpr);
						String callerArgExprType = ExpressionUtils.getAccessExprTypeName(callerArgExpr);
						// Check for identity expressions hub
						if (accExpr.equals(callerArgExpr) || !accExprType.equals(callerArgExprType)) {
							Expression calleeParamAccExpr = ExpressionUtils.translateAllSubexpressions(accExpr,
								translationCallerActual2CalleeFormal);
							if (!ExpressionUtils.containsLocalVarsOnlyFromMethod(calleeParamAccExpr, invokedMthSig)) {
								continue;
							}
							if (ExpressionUtils.containsDuplicateFieldAccessSubexpressions(calleeParamAccExpr)
								|| ExpressionUtils.containsDuplicateArithmeticSubexpressions(calleeParamAccExpr)) {
								continue;
							}
							newTrackedExprs.add(calleeParamAccExpr);
						}
					}
				}
				// 1.3 All prefix expressions corresponding to result object could translate into MTH body
				//     over all return object expressions (disregarding index).
				if (currentMthResultValue != null) {
					// Each return point of the callee gives its own candidate, so a callee with
					// three returns can add up to three translations of one caller path.
					for (ProgramPoint retPP : invokedMthReturnPPs) {
						Expression invokedMthReturnExpr = invokedMthSumm.returnLoc2Expr.get(retPP);
						if (ExpressionUtils.containsPrefix(accExpr, currentMthResultValue)) {
							String accExprType = ExpressionUtils.getAccessExprTypeName(accExpr);
							String curMthResValueType = ExpressionUtils.getAccessExprTypeName(currentMthResultValue);
							// Check for identity expressions hub
							if (accExpr.equals(currentMthResultValue) || !accExprType.equals(curMthResValueType)) {
								// Result values are not in the translation maps, so the result
								// prefix is replaced directly by each return expression of the
								// callee.
								Expression calleeRetAccExpr = ExpressionUtils.checkForPrefixAndReplace(accExpr, currentMthResultValue,
									invokedMthReturnExpr);
								if (!ExpressionUtils.containsLocalVarsOnlyFromMethod(calleeRetAccExpr, invokedMthSig)) {
									continue;
								}
								if (ExpressionUtils.containsDuplicateFieldAccessSubexpressions(calleeRetAccExpr)
									|| ExpressionUtils.containsDuplicateArithmeticSubexpressions(calleeRetAccExpr)) {
									continue;
								}
								newTrackedExprs.add(calleeRetAccExpr);
							}
						}
					}
				}
			}

			// Store newly discovered tracked expression to callee method's tracked expressions:
			invokedMthTrackedExprs.addAll(newTrackedExprs);

			// 2. Over translation direction: calleeMTH -> callerMTH
			// Do the same process for callerMTH access path instances update (add missing translated access paths)
			// but over opposite direction.
			newTrackedExprs.clear();
			// This loop runs over the callee set after direction 1 has extended it, so paths just
			// carried into the callee are also translated back to the caller here.
			for (Expression accExpr : invokedMthTrackedExprs) {
				// 2.1 Translate back from receiver prefix
				if (ExpressionUtils.containsPrefix(accExpr, calleeFormalRcvObj)) {
					String accExprType = ExpressionUtils.getAccessExprTypeName(accExpr);
					String calleeFormalRcvObjType = ExpressionUtils.getAccessExprTypeName(calleeFormalRcvObj);
					// Check for identity expressions hub
					if (accExpr.equals(calleeFormalRcvObj) || !accExprType.equals(calleeFormalRcvObjType)) {
						Expression callerActualAccExpr = ExpressionUtils.translateAllSubexpressions(accExpr,
							translationCalleeFormal2CallerActual);
						if (ExpressionUtils.containsLocalVarsOnlyFromMethod(callerActualAccExpr, currentMthPP.methodSig)
							&& !ExpressionUtils.containsDuplicateFieldAccessSubexpressions(callerActualAccExpr)
							&& !ExpressionUtils.containsDuplicateArithmeticSubexpressions(callerActualAccExpr)) {
							newTrackedExprs.add(callerActualAccExpr);
						}
					}
				}

				// 2.2 Translate back from argument prefixes
				for (Expression calleeParamExpr : calleeFormalParams) {
					if (ExpressionUtils.containsPrefix(accExpr, calleeParamExpr)) {
						String accExprType = ExpressionUtils.getAccessExprTypeName(accExpr);
						String calleeParamExprType = ExpressionUtils.getAccessExprTypeName(calleeParamExpr);
						// Check for identity expressions hub
						if (!accExpr.equals(calleeParamExpr) && accExprType.equals(calleeParamExprType)) {
							continue;
						}

						Expression callerActualAccExpr = ExpressionUtils.translateAllSubexpressions(accExpr,
							translationCalleeFormal2CallerActual);
						if (ExpressionUtils.containsLocalVarsOnlyFromMethod(callerActualAccExpr, currentMthPP.methodSig)) {
							if (ExpressionUtils.containsDuplicateFieldAccessSubexpressions(callerActualAccExpr)
								|| ExpressionUtils.containsDuplicateArithmeticSubexpressions(callerActualAccExpr)) {
								continue;
							}
							newTrackedExprs.add(callerActualAccExpr);
						}
					}
				}
				// 2.3 Translate back from return expressions to the caller's result value
				if (currentMthResultValue != null) {
					for (ProgramPoint retPP : invokedMthReturnPPs) {
						Expression invokedMthReturnExpr = invokedMthSumm.returnLoc2Expr.get(retPP);
						if (ExpressionUtils.containsPrefix(accExpr, invokedMthReturnExpr)) {
							String accExprType = ExpressionUtils.getAccessExprTypeName(accExpr);
							String invMthRetExprType = ExpressionUtils.getAccessExprTypeName(invokedMthReturnExpr);
							// Check for identity expressions hub
							if (!accExpr.equals(invokedMthReturnExpr) && accExprType.equals(invMthRetExprType)) {
								continue;
							}

							Expression callerResAccExpr = ExpressionUtils.checkForPrefixAndReplace(accExpr, invokedMthReturnExpr,
								currentMthResultValue);
							if (!ExpressionUtils.containsLocalVarsOnlyFromMethod(callerResAccExpr, currentMthPP.methodSig)) {
								continue;
							}
							if (ExpressionUtils.containsDuplicateFieldAccessSubexpressions(callerResAccExpr)
								|| ExpressionUtils.containsDuplicateArithmeticSubexpressions(callerResAccExpr)) {
								continue;
							}
							newTrackedExprs.add(callerResAccExpr);
						}
					}
				}
			}
			// Finally, add newly discovered tracked expressions into caller's set of tracked access path expressions:
			currentMthTrackedExprs.addAll(newTrackedExprs);
		}


		/**
		 * Update flow information data: All flow information of the source of assignment
		 * is propagated to the aliased target expressions and to the access path
		 * expressions derived from them.
		 */
		private void propagateFlowDataOverLocalAssignment(ProgramPoint pp, Expression tgtExpr, Expression srcExpr) {
			// Resolve all covered subexpressions of processed assignment's expressions - these are the only
			// expressions to be updated:
			Set<Expression> coveredSourceExpressions = resolveCoveredExpressions(srcExpr);
			// Resolve summary subexpressions of source expression:
			Set<Expression> summarySrcExprs = FlowAnalysisUtils.resolveSummaryExpressions(srcExpr);
			// Resolve all summary VFDs of summary source expressions:
			List<VarFlowData> summarySrcVFDs = new ArrayList<VarFlowData>();
			// Summary data is looked up once per assignment and joined into every target and
			// derived path below.
			for (Expression summSrcExpr : summarySrcExprs) {
				summarySrcVFDs.add(currentFlowState.curExpr2FlowData.get(summSrcExpr));
			}

			// Resolve actually used aliased target expressions:
			Set<Expression> aliasedTargetExpressions = selectRelevantAliasedExpressions(pp, tgtExpr);

			// Propagate all flow data from source expression to all aliased expressions (access expressions
			// are propagated as well)
			for (Expression alsTgtExpr : aliasedTargetExpressions) {
				// Resolve aliased target expression value:
				VarFlowData alsTgtVFD = currentFlowState.curExpr2FlowData.get(alsTgtExpr);
				if (alsTgtVFD == null) {
					alsTgtVFD = new VarFlowData(true);
				} else {
					// The target data is copied before joining, so the object previously in the
					// map, which saved states may also reference, is left unchanged.
					alsTgtVFD = alsTgtVFD.copy();
				}

				for (Expression cvdSrcExpr : coveredSourceExpressions) {
					// Resolve covered source expression value:
					VarFlowData cvdSrcVFD = currentFlowState.curExpr2FlowData.get(cvdSrcExpr);
					// A covered source with no flow data gets it from createMissingFlowData before
					// it is joined.
					cvdSrcVFD = createMissingFlowData(cvdSrcExpr, cvdSrcVFD);

					// Join (propagate) all information from source expression to target expression again:
					alsTgtVFD.joinWith(cvdSrcVFD);

					// Join (propagate) all the summary information available to this VFD as well:
					for (VarFlowData summSrcVFD : summarySrcVFDs) {
						alsTgtVFD.joinWith(summSrcVFD);
					}

					// Update target expression:
					currentFlowState.curExpr2FlowData.put(alsTgtExpr, alsTgtVFD);

					// Resolve all summary subexpression of target expression and reflect the same flow information
					// (update all VFD mapped to all summary expressions):
					Set<Expression> summaryAlsTgtExprs = FlowAnalysisUtils.resolveSummaryExpressions(alsTgtExpr);
					for (Expression summAlsTgtExpr : summaryAlsTgtExprs) {
						// Summary subexpressions of the target get the same joined data, so a
						// summary view cannot lag behind its concrete expression.
						FlowAnalysisUtils.propagateFlowDataToExpr(summAlsTgtExpr, currentFlowState.curExpr2FlowData, alsTgtVFD);
					}

					// Propagate flow information of tracked access paths prefixed by the covered source
					// expression to the corresponding access paths prefixed by the aliased target expression:
					for (Expression accExpr : mthTrackedAccessExprs) {
						if (ExpressionUtils.containsPrefix(accExpr, cvdSrcExpr)) {
							// With a = b and tracked path b.f, the path a.f receives b.f's flow
							// data joined with the source summaries.
							Expression alsTgtAccExpr = ExpressionUtils.checkForPrefixAndReplace(accExpr, cvdSrcExpr, alsTgtExpr);

							// Resolve aliased target access expression value:
							VarFlowData alsTgtAccVFD = currentFlowState.curExpr2FlowData.get(alsTgtAccExpr);
							if (alsTgtAccVFD == null) {
								alsTgtAccVFD = new VarFlowData(true);
							} else {
								// The access-path data is copied before joining, for the same
								// reason as the target data above.
								alsTgtAccVFD = alsTgtAccVFD.copy();
							}

							VarFlowData accVFD = currentFlowState.curExpr2FlowData.get(accExpr);
							accVFD = createMissingFlowData(accExpr, accVFD);
							// Join (propagate) all relevant information from access expression to expression:
							alsTgtAccVFD.joinWith(accVFD);

							// Join (propagate) all the summary information again
							for (VarFlowData summSrcVFD : summarySrcVFDs) {
								alsTgtAccVFD.joinWith(summSrcVFD);
							}

							// Update aliased target access expression value:
							currentFlowState.curExpr2FlowData.put(alsTgtAccExpr, alsTgtAccVFD);

							// Update the flow data of all summary subexpressions of the resolved
							// aliased target access expression as well:
							Set<Expression> summaryAlsTgtAccExprs = FlowAnalysisUtils.resolveSummaryExpressions(alsTgtAccExpr);
							for (Expression summAlsTgtAccExpr : summaryAlsTgtAccExprs) {
								FlowAnalysisUtils.propagateFlowDataToExpr(summAlsTgtAccExpr, currentFlowState.curExpr2FlowData, alsTgtAccVFD);
							}
						}
					} // End of for over all access paths
				} // End of for over all covered source expressions
			} // End of for over aliased target expressions

			// Store information flow data to corresponding branch node:
			saveCurrentFlowData(pp);
		}
	}

}
