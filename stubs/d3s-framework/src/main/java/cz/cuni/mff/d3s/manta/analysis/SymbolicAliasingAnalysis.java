// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.analysis;

import com.ibm.wala.classLoader.IBytecodeMethod;
import com.ibm.wala.classLoader.IMethod;

import cz.cuni.mff.d3s.manta.Configuration;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ArrayAccessExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExecutionSimulator;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExecutionVisitor;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.Expression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ExpressionUtils;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.FieldAccessExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.InterpretationContext;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.LocalVarExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.NewObjectExpression;
import cz.cuni.mff.d3s.manta.bytecode.symbolic.ReturnValueExpression;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;
import cz.cuni.mff.d3s.manta.wala.WALAUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Flow-sensitive may-alias analysis of copy assignments. Storing an access path (local, field or
 * array element path) into a local, field or array element makes the two aliases, together with
 * every alias of the source; any store first kills the old aliases of the target and of every path
 * rooted at it. Alias sets join at control-flow merges (union). The set recorded at an instruction
 * is the state in effect when it executes; at a store it is the state after the kill and before the
 * new alias is added, i.e. the other names of the location being written. Groups and states are
 * bounded ({@link #MAX_GROUP_SIZE}, {@link #MAX_STATE_SIZE}); beyond that, no new aliases are added.
 */
public class SymbolicAliasingAnalysis {

    /** At most this many names per alias group (k-limit). */
    private static final int MAX_GROUP_SIZE = 16;

    /** At most this many aliased expressions per state (k-limit). */
    private static final int MAX_STATE_SIZE = 256;

    private final Configuration config;

    private final StaticAnalysisContext staCtx;

    /** Alias state (expression to its other names) in effect at each program point; states are never mutated. */
    private final Map<ProgramPoint, Map<Expression, Set<Expression>>> pp2Aliases =
            new HashMap<ProgramPoint, Map<Expression, Set<Expression>>>();

    public SymbolicAliasingAnalysis(Configuration cfg, StaticAnalysisContext staCtx) {
        this.config = cfg;
        this.staCtx = staCtx;
    }

    /**
     * Interprets every method of {@code methodSigs} (unknown, abstract, native and non-bytecode
     * methods are skipped) and records the alias sets at each of its program points.
     */
    public void analyzeProgram(Set<String> methodSigs) throws Exception {
        if (methodSigs == null) return;
        for (String sig : new TreeSet<String>(methodSigs)) {
            IMethod mth = WALAUtils.findMethod(sig, staCtx);
            if (mth == null || mth.isAbstract() || mth.isNative() || !(mth instanceof IBytecodeMethod)) continue;
            // branch IDs are per method, so each method gets its own collector
            ExecutionSimulator.processMethod((IBytecodeMethod<?>) mth, new InterpretationContext(), new AliasCollector(),
                    config, staCtx);
        }
    }

    /** The expressions that may refer to the same value as {@code e} at {@code pp}, including {@code e}; an empty set (never null) if the analysis knows no aliases of {@code e} there. */
    public Set<Expression> getAliasesForExpression(ProgramPoint pp, Expression e) {
        Map<Expression, Set<Expression>> state = (pp == null || e == null) ? null : pp2Aliases.get(pp);
        Set<Expression> aliases = (state == null) ? null : state.get(e);
        if (aliases == null) return new HashSet<Expression>();
        Set<Expression> res = new HashSet<Expression>(aliases);
        res.add(e);
        return res;
    }

    /** True iff the analysis knows aliases of {@code e} at {@code pp}. */
    public boolean definesAliasesForExpression(ProgramPoint pp, Expression e) {
        Map<Expression, Set<Expression>> state = (pp == null || e == null) ? null : pp2Aliases.get(pp);
        return state != null && state.containsKey(e);
    }

    /** Access paths are the values that can be aliased. */
    private static boolean isAccessPath(Expression e) {
        return e instanceof LocalVarExpression || e instanceof FieldAccessExpression || e instanceof ArrayAccessExpression;
    }

    /** Collects the alias states of one method run; follows the interpreter's branch protocol. */
    private class AliasCollector implements ExecutionVisitor {

        private final Map<Integer, Map<Expression, Set<Expression>>> branch2State =
                new HashMap<Integer, Map<Expression, Set<Expression>>>();

        private Map<Expression, Set<Expression>> current = Collections.emptyMap();

        private int currentBranchID = 0;

        private void record(ProgramPoint pp) {
            if (current.isEmpty()) pp2Aliases.remove(pp);
            else pp2Aliases.put(pp, current);
        }

        private void setCurrent(Map<Expression, Set<Expression>> state) {
            current = state;
            branch2State.put(currentBranchID, state);
        }

        /** {@code state} without every expression rooted at {@code target}; the same object if nothing is removed. */
        private Map<Expression, Set<Expression>> kill(Map<Expression, Set<Expression>> state, Expression target) {
            boolean affected = false;
            for (Map.Entry<Expression, Set<Expression>> me : state.entrySet()) {
                if (ExpressionUtils.containsPrefix(me.getKey(), target)) affected = true;
                for (Expression o : me.getValue()) if (ExpressionUtils.containsPrefix(o, target)) affected = true;
                if (affected) break;
            }
            if (!affected) return state;
            Map<Expression, Set<Expression>> res = new HashMap<Expression, Set<Expression>>();
            for (Map.Entry<Expression, Set<Expression>> me : state.entrySet()) {
                if (ExpressionUtils.containsPrefix(me.getKey(), target)) continue;
                Set<Expression> others = me.getValue();
                for (Expression o : me.getValue()) {
                    if (ExpressionUtils.containsPrefix(o, target)) {
                        others = new LinkedHashSet<Expression>();
                        for (Expression o2 : me.getValue()) if (!ExpressionUtils.containsPrefix(o2, target)) others.add(o2);
                        break;
                    }
                }
                if (!others.isEmpty()) res.put(me.getKey(), others);
            }
            return res;
        }

        /**
         * Handles {@code target := value} at {@code pp}. States are never mutated once published, so
         * program points and branches share them; unchanged alias sets are shared between states too.
         */
        private void assign(ProgramPoint pp, Expression target, Expression value) {
            Map<Expression, Set<Expression>> state = kill(current, target);
            if (state != current) setCurrent(state);
            record(pp);
            if (!isAccessPath(value) || ExpressionUtils.containsPrefix(value, target)) return;
            Set<Expression> group = new LinkedHashSet<Expression>();
            group.add(value);
            if (state.containsKey(value)) group.addAll(state.get(value));
            group.remove(target);
            // k-limit: bounded groups and states keep huge initializers tractable
            if (group.isEmpty() || group.size() >= MAX_GROUP_SIZE || state.size() >= MAX_STATE_SIZE) return;
            Map<Expression, Set<Expression>> res = new HashMap<Expression, Set<Expression>>(state);
            res.put(target, group);
            for (Expression member : group) {
                Set<Expression> s = new LinkedHashSet<Expression>();
                if (state.containsKey(member)) s.addAll(state.get(member));
                s.add(target);
                res.put(member, s);
            }
            setCurrent(res);
        }

        @Override
        public void visitLoadInsn(ProgramPoint pp, LocalVarExpression localVar) {
            record(pp);
        }

        @Override
        public void visitStoreInsn(ProgramPoint pp, LocalVarExpression localVar, Expression newValue) {
            assign(pp, localVar, newValue);
        }

        @Override
        public void visitNewInsn(ProgramPoint pp, NewObjectExpression newObj) {
            record(pp);
        }

        @Override
        public void visitGetInsn(ProgramPoint pp, Expression obj, String className, String fieldName, String fieldType,
                boolean isStatic) {
            record(pp);
        }

        @Override
        public void visitPutInsn(ProgramPoint pp, Expression obj, String className, String fieldName, String fieldType,
                boolean isStatic, Expression newValue) {
            assign(pp, new FieldAccessExpression(obj, className, fieldName, fieldType, isStatic), newValue);
        }

        @Override
        public void visitArrayLoadInsn(ProgramPoint pp, Expression arrayObj, String arrayClassName,
                Expression elementIndex, String elementType) {
            record(pp);
        }

        @Override
        public void visitArrayStoreInsn(ProgramPoint pp, Expression arrayObj, String arrayClassName,
                Expression elementIndex, String elementType, Expression newValue) {
            assign(pp, new ArrayAccessExpression(arrayObj, arrayClassName, elementIndex, elementType), newValue);
        }

        @Override
        public void visitInvokeInsn(ProgramPoint pp, String methodSig, boolean isStaticCall, boolean isInterfaceCall,
                boolean isAbstractCall, Expression rcvObj, List<Expression> arguments, ReturnValueExpression retValue) {
            record(pp);
        }

        @Override
        public void visitReturnInsn(ProgramPoint pp, Expression retValue) {
            record(pp);
        }

        @Override
        public void visitLocalVarScopeEnd(ProgramPoint pp, Set<LocalVarExpression> leavingVars) {
            record(pp);
            Map<Expression, Set<Expression>> state = current;
            for (LocalVarExpression lv : leavingVars) state = kill(state, lv);
            setCurrent(state);
        }

        @Override
        public void visitNewActiveBranch(int oldBranchID, int newBranchID, Set<Integer> mergedBranchIDs) {
            currentBranchID = newBranchID;
            Map<Expression, Set<Expression>> res = branch2State.get(oldBranchID);
            if (res == null) res = current;
            for (Integer id : mergedBranchIDs) {
                Map<Expression, Set<Expression>> other = branch2State.get(id);
                if (other == null || other == res || other.isEmpty()) continue;
                Map<Expression, Set<Expression>> joined = new HashMap<Expression, Set<Expression>>(res);
                join(joined, other);
                res = joined;
            }
            setCurrent(res);
        }

        private void join(Map<Expression, Set<Expression>> into, Map<Expression, Set<Expression>> from) {
            for (Map.Entry<Expression, Set<Expression>> me : from.entrySet()) {
                Set<Expression> s = into.get(me.getKey());
                if (s == null) {
                    into.put(me.getKey(), me.getValue());
                } else if (s != me.getValue() && !s.containsAll(me.getValue())) {
                    Set<Expression> u = new LinkedHashSet<Expression>(s);
                    u.addAll(me.getValue());
                    into.put(me.getKey(), u);
                }
            }
        }
    }
}
