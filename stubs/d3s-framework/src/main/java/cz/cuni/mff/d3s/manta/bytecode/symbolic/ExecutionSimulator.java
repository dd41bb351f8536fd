// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.bytecode.symbolic;

import com.ibm.wala.classLoader.IBytecodeMethod;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.classLoader.ShrikeBTMethod;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.shrike.shrikeBT.ArrayLengthInstruction;
import com.ibm.wala.shrike.shrikeBT.ConstantInstruction;
import com.ibm.wala.shrike.shrikeBT.DupInstruction;
import com.ibm.wala.shrike.shrikeBT.ExceptionHandler;
import com.ibm.wala.shrike.shrikeBT.GotoInstruction;
import com.ibm.wala.shrike.shrikeBT.IArrayLoadInstruction;
import com.ibm.wala.shrike.shrikeBT.IArrayStoreInstruction;
import com.ibm.wala.shrike.shrikeBT.IBinaryOpInstruction;
import com.ibm.wala.shrike.shrikeBT.IComparisonInstruction;
import com.ibm.wala.shrike.shrikeBT.IConditionalBranchInstruction;
import com.ibm.wala.shrike.shrikeBT.IConversionInstruction;
import com.ibm.wala.shrike.shrikeBT.IGetInstruction;
import com.ibm.wala.shrike.shrikeBT.IInstanceofInstruction;
import com.ibm.wala.shrike.shrikeBT.IInstruction;
import com.ibm.wala.shrike.shrikeBT.IInvokeInstruction;
import com.ibm.wala.shrike.shrikeBT.ILoadIndirectInstruction;
import com.ibm.wala.shrike.shrikeBT.ILoadInstruction;
import com.ibm.wala.shrike.shrikeBT.IPutInstruction;
import com.ibm.wala.shrike.shrikeBT.IShiftInstruction;
import com.ibm.wala.shrike.shrikeBT.IStoreIndirectInstruction;
import com.ibm.wala.shrike.shrikeBT.IStoreInstruction;
import com.ibm.wala.shrike.shrikeBT.ITypeTestInstruction;
import com.ibm.wala.shrike.shrikeBT.IUnaryOpInstruction;
import com.ibm.wala.shrike.shrikeBT.InvokeDynamicInstruction;
import com.ibm.wala.shrike.shrikeBT.MonitorInstruction;
import com.ibm.wala.shrike.shrikeBT.NewInstruction;
import com.ibm.wala.shrike.shrikeBT.PopInstruction;
import com.ibm.wala.shrike.shrikeBT.ReturnInstruction;
import com.ibm.wala.shrike.shrikeBT.SwapInstruction;
import com.ibm.wala.shrike.shrikeBT.SwitchInstruction;
import com.ibm.wala.shrike.shrikeBT.ThrowInstruction;
import com.ibm.wala.shrike.shrikeBT.Util;
import com.ibm.wala.shrike.shrikeCT.BootstrapMethodsReader;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.MethodReference;
import com.ibm.wala.types.Selector;
import com.ibm.wala.types.TypeReference;

import cz.cuni.mff.d3s.manta.Configuration;
import cz.cuni.mff.d3s.manta.common.ProgramPoint;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;
import cz.cuni.mff.d3s.manta.wala.WALAUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Symbolic JVM operand-stack interpreter over the ShrikeBT instructions of one method.
 *
 * <p>The method is split into basic blocks (leaders: branch targets, instructions after branches,
 * returns and throws, handler starts, and changes of the covering handler set). Blocks reachable
 * from the entry (over normal and exception edges) are interpreted in reverse post-order. A method
 * with loops gets two more walks per loop nesting level, from the first loop header on, where a
 * block also joins the predecessors that the previous walk finished after it (back edges), so
 * values assigned inside a loop (also from values assigned in the previous iteration) reach the
 * loop header and the code after the loop.
 *
 * <p>Branch protocol: the entry block is branch 0 (announced only when a loop starts at the first
 * instruction, in the later walks); every other block has the ID
 * {@code firstInstructionIndex + 1}. On entering a block, {@code visitNewActiveBranch(P1, B, {P2..Pn})}
 * is called with its already interpreted predecessors in reverse post-order (one predecessor = a
 * fork, more = a join). Where the predecessors leave different values on the operand stack, a phi
 * local (slot {@code maxLocals + stackIndex}) is stored at the end of each predecessor in a
 * synthetic branch (IDs above {@code instructionCount + 1}) and the join merges those branches. A
 * handler block starts with one value on the stack, a {@link NewObjectExpression} of the caught
 * class at the handler's first instruction. After the last block, the blocks that end with a
 * return (or, without any, with a throw) are joined into the exit branch
 * {@code instructionCount + 1}, so the visitor ends in the joined exit state.
 */
public final class ExecutionSimulator {

    private ExecutionSimulator() {
    }

    /**
     * Interprets {@code mth} once, reporting every instruction to {@code visitor} with
     * {@code ProgramPoint(mth.getSignature(), insnIndex, bytecodePos)}.
     */
    public static void processMethod(IBytecodeMethod<?> mth, InterpretationContext ctx, ExecutionVisitor visitor,
            Configuration cfg, StaticAnalysisContext staCtx) throws Exception {
        if (mth == null || visitor == null) return;
        Object[] raw = mth.getInstructions();
        if (raw == null || raw.length == 0) return;
        IInstruction[] insns = new IInstruction[raw.length];
        for (int i = 0; i < raw.length; i++) insns[i] = (IInstruction) raw[i];
        if (ctx == null) ctx = new InterpretationContext();
        ctx.reset();
        new Run(mth, insns, ctx, visitor, staCtx).execute();
    }

    /** A basic block: instructions {@code start..end} (inclusive). */
    private static final class Block {
        final int start;
        int end;
        final int id;
        final List<Block> succs = new ArrayList<Block>();
        final List<Block> handlerSuccs = new ArrayList<Block>();
        final List<Block> preds = new ArrayList<Block>();
        int rpo = -1;

        Block(int start) {
            this.start = start;
            this.id = (start == 0) ? 0 : start + 1;
        }
    }

    /** Carries a checked exception of a visitor callback through the ShrikeBT visitor. */
    private static final class CallbackException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        CallbackException(Exception cause) {
            super(cause);
        }
    }

    /** The interpretation of one method. */
    private static final class Run extends IInstruction.Visitor {
        private final IBytecodeMethod<?> mth;
        private final String sig;
        private final IInstruction[] insns;
        private final ExceptionHandler[][] handlers;
        private final InterpretationContext ctx;
        private final ExecutionVisitor visitor;
        private final StaticAnalysisContext staCtx;
        private final IClassHierarchy cha;
        private final ClassLoaderReference loaderRef;
        private final Map<Integer, String> paramSlotTypes = new HashMap<Integer, String>();
        private int paramMaxSlot = -1;
        private int maxLocals;
        private boolean hasLVT;
        private final List<Expression> stack;
        private ProgramPoint pp;

        Run(IBytecodeMethod<?> mth, IInstruction[] insns, InterpretationContext ctx, ExecutionVisitor visitor,
                StaticAnalysisContext staCtx) throws Exception {
            this.mth = mth;
            this.sig = mth.getSignature();
            this.insns = insns;
            ExceptionHandler[][] hs = mth.getHandlers();
            this.handlers = (hs != null) ? hs : new ExceptionHandler[insns.length][];
            this.ctx = ctx;
            this.stack = ctx.stack;
            this.visitor = visitor;
            this.staCtx = staCtx;
            IClassHierarchy h = (staCtx != null) ? staCtx.cha : null;
            if (h == null && mth.getDeclaringClass() != null) h = mth.getDeclaringClass().getClassHierarchy();
            this.cha = h;
            this.loaderRef = (mth.getDeclaringClass() != null)
                    ? mth.getDeclaringClass().getClassLoader().getReference() : ClassLoaderReference.Application;
            int slot = 0;
            for (int p = 0; p < mth.getNumberOfParameters(); p++) {
                TypeReference t = mth.getParameterType(p);
                paramSlotTypes.put(slot, WALAUtils.getTypeNameStr(t, staCtx));
                slot += (t == TypeReference.Long || t == TypeReference.Double) ? 2 : 1;
            }
            paramMaxSlot = slot - 1;
            int computed = slot;
            for (IInstruction in : insns) {
                if (in instanceof ILoadInstruction) computed = Math.max(computed, ((ILoadInstruction) in).getVarIndex() + 2);
                if (in instanceof IStoreInstruction) computed = Math.max(computed, ((IStoreInstruction) in).getVarIndex() + 2);
            }
            maxLocals = (mth instanceof ShrikeBTMethod) ? Math.max(((ShrikeBTMethod) mth).getMaxLocals(), slot) : computed;
            try {
                hasLVT = mth.hasLocalVariableTable();
            } catch (RuntimeException ex) {
                hasLVT = false;
            }
        }

        void execute() throws Exception {
            List<Block> blocks = buildBlocks();
            List<Block> rpo = reversePostOrder(blocks.get(0));
            ctx.nextSyntheticBranchID = insns.length + 2;
            int firstHeader = rpo.size();
            for (Block b : rpo) for (Block p : b.preds) if (p.rpo >= b.rpo) firstHeader = Math.min(firstHeader, b.rpo);
            // a value computed in a loop from a value the loop changes needs a walk more to get out
            int passes = 1 + 2 * loopNestingDepth(rpo);
            for (int pass = 0; pass < passes; pass++) {
                // blocks before the first loop header see no back edge: a later walk would repeat them unchanged
                for (Block b : (pass == 0) ? rpo : rpo.subList(firstHeader, rpo.size())) {
                    enterBlock(b, pass > 0);
                    for (int i = b.start; i <= b.end; i++) executeInsn(i);
                    ctx.exitStacks.put(b.id, new ArrayList<Expression>(stack));
                    ctx.exitScopes.put(b.id, new TreeSet<Integer>(ctx.scope));
                }
            }
            List<Block> exits = new ArrayList<Block>();
            for (Block b : rpo) if (insns[b.end] instanceof ReturnInstruction) exits.add(b);
            if (exits.isEmpty()) {
                for (Block b : rpo) if (insns[b.end] instanceof ThrowInstruction) exits.add(b);
            }
            if (!exits.isEmpty()) {
                Set<Integer> merged = new LinkedHashSet<Integer>();
                for (int k = 1; k < exits.size(); k++) merged.add(exits.get(k).id);
                visitor.visitNewActiveBranch(exits.get(0).id, insns.length + 1, merged);
            }
        }

        // ---- control flow ----

        private List<Block> buildBlocks() {
            int n = insns.length;
            boolean[] leader = new boolean[n + 1];
            leader[0] = true;
            for (int i = 0; i < n; i++) {
                IInstruction in = insns[i];
                int[] targets = in.getBranchTargets();
                for (int t : targets) if (t >= 0 && t < n) leader[t] = true;
                if (targets.length > 0 || !in.isFallThrough()) leader[i + 1] = true;
                for (ExceptionHandler h : handlersAt(i)) if (h.getHandler() >= 0 && h.getHandler() < n) leader[h.getHandler()] = true;
                if (i > 0 && !Arrays.equals(handlersAt(i - 1), handlersAt(i))) leader[i] = true;
            }
            List<Block> blocks = new ArrayList<Block>();
            Block[] blockAt = new Block[n];
            Block cur = null;
            for (int i = 0; i < n; i++) {
                if (leader[i] || cur == null) {
                    cur = new Block(i);
                    blocks.add(cur);
                }
                cur.end = i;
                blockAt[i] = cur;
            }
            for (Block b : blocks) {
                IInstruction last = insns[b.end];
                if (last.isFallThrough() && b.end + 1 < n) addEdge(b, blockAt[b.end + 1], false);
                for (int t : last.getBranchTargets()) if (t >= 0 && t < n) addEdge(b, blockAt[t], false);
                for (ExceptionHandler h : handlersAt(b.start)) {
                    if (h.getHandler() >= 0 && h.getHandler() < n) addEdge(b, blockAt[h.getHandler()], true);
                }
            }
            return blocks;
        }

        private ExceptionHandler[] handlersAt(int i) {
            ExceptionHandler[] hs = (i < handlers.length) ? handlers[i] : null;
            return (hs != null) ? hs : new ExceptionHandler[0];
        }

        private static void addEdge(Block from, Block to, boolean exceptional) {
            List<Block> list = exceptional ? from.handlerSuccs : from.succs;
            if (!list.contains(to)) list.add(to);
            if (!to.preds.contains(from)) to.preds.add(from);
        }

        /** Reverse post-order of the blocks reachable from {@code entry}: fall-through first, handlers last. */
        private static List<Block> reversePostOrder(Block entry) {
            List<Block> post = new ArrayList<Block>();
            Set<Block> visited = new HashSet<Block>();
            Deque<Object[]> work = new ArrayDeque<Object[]>();
            visited.add(entry);
            work.push(new Object[] {entry, visitOrder(entry), 0});
            while (!work.isEmpty()) {
                Object[] top = work.peek();
                @SuppressWarnings("unchecked")
                List<Block> order = (List<Block>) top[1];
                int next = (Integer) top[2];
                if (next < order.size()) {
                    top[2] = next + 1;
                    Block s = order.get(next);
                    if (visited.add(s)) work.push(new Object[] {s, visitOrder(s), 0});
                } else {
                    work.pop();
                    post.add((Block) top[0]);
                }
            }
            Collections.reverse(post);
            for (int k = 0; k < post.size(); k++) post.get(k).rpo = k;
            return post;
        }

        /** The largest number of natural loops (merged by header) that contain one block. */
        private static int loopNestingDepth(List<Block> rpo) {
            Map<Block, Set<Block>> header2body = new HashMap<Block, Set<Block>>();
            for (Block h : rpo) {
                for (Block latch : h.preds) {
                    if (latch.rpo < h.rpo) continue;
                    Set<Block> body = header2body.computeIfAbsent(h, k -> new HashSet<Block>(Collections.singleton(k)));
                    Deque<Block> work = new ArrayDeque<Block>();
                    if (body.add(latch)) work.push(latch);
                    while (!work.isEmpty()) {
                        for (Block p : work.pop().preds) if (p.rpo >= 0 && body.add(p)) work.push(p);
                    }
                }
            }
            int depth = 0;
            for (Block b : rpo) {
                int d = 0;
                for (Set<Block> body : header2body.values()) if (body.contains(b)) d++;
                depth = Math.max(depth, d);
            }
            return depth;
        }

        /** DFS visiting order; the child visited last comes first in the reverse post-order. */
        private static List<Block> visitOrder(Block b) {
            List<Block> order = new ArrayList<Block>();
            for (int k = b.handlerSuccs.size() - 1; k >= 0; k--) order.add(b.handlerSuccs.get(k));
            for (int k = b.succs.size() - 1; k >= 0; k--) order.add(b.succs.get(k));
            return order;
        }

        /** Announces the block's branch; {@code withBackEdges}: also join predecessors later in the order. */
        private void enterBlock(Block b, boolean withBackEdges) throws Exception {
            stack.clear();
            List<Block> preds = new ArrayList<Block>();
            for (Block p : b.preds) if (p.rpo >= 0 && (p.rpo < b.rpo || withBackEdges)) preds.add(p);
            if (b.rpo == 0) {
                ctx.scope = new TreeSet<Integer>();
                if (preds.isEmpty()) return;
                // a loop at the method start: continue from the entry branch joined with the loop ends
                Set<Integer> merged = new LinkedHashSet<Integer>();
                for (Block p : preds) merged.add(p.id);
                visitor.visitNewActiveBranch(b.id, b.id, merged);
                return;
            }
            preds.sort((x, y) -> Integer.compare(x.rpo, y.rpo));
            Set<Integer> scope = new TreeSet<Integer>();
            for (Block p : preds) scope.addAll(ctx.exitScopes.get(p.id));
            ctx.scope = scope;
            boolean handlerEntry = false;
            for (Block p : preds) if (p.handlerSuccs.contains(b)) handlerEntry = true;
            if (handlerEntry) {
                String exClass = "java.lang.Throwable";
                for (int i = 0; i < insns.length && exClass.equals("java.lang.Throwable"); i++) {
                    for (ExceptionHandler h : handlersAt(i)) {
                        if (h.getHandler() == b.start && h.getCatchClass() != null) {
                            exClass = WALAUtils.getTypeNameStr(h.getCatchClass());
                            break;
                        }
                    }
                }
                announce(preds, b);
                stack.add(new NewObjectExpression(exClass, point(b.start)));
                return;
            }
            List<Expression> first = ctx.exitStacks.get(preds.get(0).id);
            List<Integer> differing = new ArrayList<Integer>();
            for (int k = 0; k < first.size(); k++) {
                for (Block p : preds) {
                    List<Expression> ps = ctx.exitStacks.get(p.id);
                    if (ps.size() == first.size() && !ps.get(k).equals(first.get(k))) {
                        differing.add(k);
                        break;
                    }
                }
            }
            stack.addAll(first);
            if (differing.isEmpty()) {
                announce(preds, b);
                return;
            }
            // Different values on the stack: store them into phi locals in one synthetic branch per
            // predecessor, then join those branches.
            List<Integer> synIDs = new ArrayList<Integer>();
            for (Block p : preds) {
                int syn = ctx.nextSyntheticBranchID++;
                synIDs.add(syn);
                visitor.visitNewActiveBranch(p.id, syn, new LinkedHashSet<Integer>());
                List<Expression> ps = ctx.exitStacks.get(p.id);
                if (ps.size() != first.size()) continue;
                ProgramPoint predPP = point(p.end);
                for (int k : differing) visitor.visitStoreInsn(predPP, phiVar(k, first.get(k)), ps.get(k));
            }
            for (int k : differing) stack.set(k, phiVar(k, first.get(k)));
            Set<Integer> merged = new LinkedHashSet<Integer>(synIDs.subList(1, synIDs.size()));
            visitor.visitNewActiveBranch(synIDs.get(0), b.id, merged);
        }

        private void announce(List<Block> preds, Block b) {
            Set<Integer> merged = new LinkedHashSet<Integer>();
            for (int k = 1; k < preds.size(); k++) merged.add(preds.get(k).id);
            visitor.visitNewActiveBranch(preds.get(0).id, b.id, merged);
        }

        private LocalVarExpression phiVar(int stackIndex, Expression sample) {
            int slot = maxLocals + stackIndex;
            String t = ExpressionUtils.getAccessExprTypeName(sample);
            return new LocalVarExpression(sig, slot, "local" + slot, (t != null) ? t : "java.lang.Object");
        }

        // ---- instructions ----

        private ProgramPoint point(int i) throws Exception {
            return new ProgramPoint(sig, i, mth.getBytecodeIndex(i));
        }

        private void executeInsn(int i) throws Exception {
            pp = point(i);
            checkScopeEnds();
            try {
                insns[i].visit(this);
            } catch (CallbackException ex) {
                throw (Exception) ex.getCause();
            }
        }

        /** Reports the non-parameter locals whose LocalVariableTable scope ends at the current point. */
        private void checkScopeEnds() {
            if (!hasLVT) return;
            Set<Integer> now = new TreeSet<Integer>();
            for (int s = paramMaxSlot + 1; s < maxLocals; s++) {
                String name;
                try {
                    name = mth.getLocalVariableName(pp.insnPos, s);
                } catch (RuntimeException ex) {
                    name = null;
                }
                if (name != null) now.add(s);
            }
            Set<LocalVarExpression> leaving = new LinkedHashSet<LocalVarExpression>();
            for (int s : ctx.scope) {
                if (now.contains(s)) continue;
                LocalVarExpression lv = localVar(s, null);
                boolean onStack = false;
                for (Expression e : stack) if (ExpressionUtils.containsPrefix(e, lv)) onStack = true;
                if (onStack) now.add(s);
                else leaving.add(lv);
            }
            ctx.scope = now;
            if (!leaving.isEmpty()) visitor.visitLocalVarScopeEnd(pp, leaving);
        }

        private void push(Expression e) {
            stack.add(e);
        }

        private Expression pop() {
            return stack.isEmpty() ? SpecialExpression.UNKNOWN : stack.remove(stack.size() - 1);
        }

        private void pop(int n) {
            for (int k = 0; k < n; k++) pop();
        }

        /** The local in {@code slot}: parameter slots have the declared type, others the instruction's. */
        private LocalVarExpression localVar(int slot, String insnType) {
            String type = paramSlotTypes.get(slot);
            if (type == null) {
                type = (insnType != null) ? WALAUtils.getTypeNameStr(insnType) : ctx.localTypes.get(slot);
                if (type == null) type = "java.lang.Object";
                ctx.localTypes.put(slot, type);
            }
            return new LocalVarExpression(sig, slot, "local" + slot, type);
        }

        @Override
        public void visitConstant(ConstantInstruction instruction) {
            Object v = instruction.getValue();
            if (v == null) push(SpecialExpression.NULL);
            else if (v instanceof Number || v instanceof String) push(new ConstantExpression(v));
            else if (v instanceof ConstantInstruction.ClassToken) {
                push(new ClassNameExpression(WALAUtils.getTypeNameStr(((ConstantInstruction.ClassToken) v).getTypeName())));
            } else push(SpecialExpression.UNKNOWN);
        }

        @Override
        public void visitGoto(GotoInstruction instruction) {
        }

        @Override
        public void visitLocalLoad(ILoadInstruction instruction) {
            LocalVarExpression lv = localVar(instruction.getVarIndex(), instruction.getType());
            visitor.visitLoadInsn(pp, lv);
            push(lv);
        }

        @Override
        public void visitLocalStore(IStoreInstruction instruction) {
            Expression v = pop();
            visitor.visitStoreInsn(pp, localVar(instruction.getVarIndex(), instruction.getType()), v);
        }

        @Override
        public void visitArrayLoad(IArrayLoadInstruction instruction) {
            Expression idx = pop();
            Expression arr = pop();
            String arrCls = arrayClassName(arr, instruction.getType());
            String elemType = arrCls.substring(0, arrCls.length() - 2);
            visitor.visitArrayLoadInsn(pp, arr, arrCls, idx, elemType);
            push(new ArrayAccessExpression(arr, arrCls, idx, elemType));
        }

        @Override
        public void visitArrayStore(IArrayStoreInstruction instruction) {
            Expression v = pop();
            Expression idx = pop();
            Expression arr = pop();
            String arrCls = arrayClassName(arr, instruction.getType());
            visitor.visitArrayStoreInsn(pp, arr, arrCls, idx, arrCls.substring(0, arrCls.length() - 2), v);
        }

        /** The array's static type if the expression knows it, else from the instruction's element type. */
        private String arrayClassName(Expression arr, String insnElemType) {
            String t = ExpressionUtils.getAccessExprTypeName(arr);
            if (t != null && t.endsWith("[]")) return t;
            return WALAUtils.getTypeNameStr(insnElemType) + "[]";
        }

        @Override
        public void visitPop(PopInstruction instruction) {
            pop(instruction.getPoppedCount());
        }

        @Override
        public void visitDup(DupInstruction instruction) {
            // ShrikeBT counts values here, not words: DUP2 of a long is Dup(1,0).
            int size = instruction.getSize();
            int delta = instruction.getDelta();
            while (stack.size() < size + delta) stack.add(0, SpecialExpression.UNKNOWN);
            List<Expression> top = new ArrayList<Expression>(stack.subList(stack.size() - size, stack.size()));
            stack.addAll(stack.size() - size - delta, top);
        }

        @Override
        public void visitSwap(SwapInstruction instruction) {
            Expression a = pop();
            Expression b = pop();
            push(a);
            push(b);
        }

        @Override
        public void visitBinaryOp(IBinaryOpInstruction instruction) {
            Expression v2 = pop();
            Expression v1 = pop();
            push(new ArithmeticExpression(operator(instruction.getOperator()), v1, v2));
        }

        @Override
        public void visitUnaryOp(IUnaryOpInstruction instruction) {
            Expression v = pop();
            push(new ArithmeticExpression("-", new ConstantExpression(zero(instruction.getType())), v));
        }

        @Override
        public void visitShift(IShiftInstruction instruction) {
            Expression v2 = pop();
            Expression v1 = pop();
            push(new ArithmeticExpression(operator(instruction.getOperator()), v1, v2));
        }

        @Override
        public void visitConversion(IConversionInstruction instruction) {
            push(convert(pop(), instruction.getToType()));
        }

        @Override
        public void visitComparison(IComparisonInstruction instruction) {
            pop(2);
            push(SpecialExpression.UNKNOWN);
        }

        @Override
        public void visitConditionalBranch(IConditionalBranchInstruction instruction) {
            pop(instruction.getPoppedCount());
        }

        @Override
        public void visitSwitch(SwitchInstruction instruction) {
            pop(instruction.getPoppedCount());
        }

        @Override
        public void visitReturn(ReturnInstruction instruction) {
            Expression v = (instruction.getPoppedCount() > 0) ? pop() : null;
            visitor.visitReturnInsn(pp, v);
        }

        @Override
        public void visitGet(IGetInstruction instruction) {
            String cls = WALAUtils.getTypeNameStr(instruction.getClassType());
            String fType = WALAUtils.getTypeNameStr(instruction.getFieldType());
            boolean isStatic = instruction.isStatic();
            Expression obj = isStatic ? new ClassNameExpression(cls) : pop();
            try {
                visitor.visitGetInsn(pp, obj, cls, instruction.getFieldName(), fType, isStatic);
            } catch (Exception ex) {
                throw new CallbackException(ex);
            }
            push(new FieldAccessExpression(obj, cls, instruction.getFieldName(), fType, isStatic));
        }

        @Override
        public void visitPut(IPutInstruction instruction) {
            String cls = WALAUtils.getTypeNameStr(instruction.getClassType());
            boolean isStatic = instruction.isStatic();
            Expression v = pop();
            Expression obj = isStatic ? new ClassNameExpression(cls) : pop();
            try {
                visitor.visitPutInsn(pp, obj, cls, instruction.getFieldName(), WALAUtils.getTypeNameStr(instruction.getFieldType()),
                        isStatic, v);
            } catch (Exception ex) {
                throw new CallbackException(ex);
            }
        }

        @Override
        public void visitInvoke(IInvokeInstruction instruction) {
            try {
                if (instruction instanceof InvokeDynamicInstruction) invokeDynamic((InvokeDynamicInstruction) instruction);
                else invoke(instruction);
            } catch (CallbackException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new CallbackException(ex);
            }
        }

        private void invoke(IInvokeInstruction instruction) throws Exception {
            String desc = instruction.getMethodSignature();
            boolean isStatic = instruction.getInvocationCode() == IInvokeInstruction.Dispatch.STATIC;
            boolean isItf = instruction.getInvocationCode() == IInvokeInstruction.Dispatch.INTERFACE;
            List<Expression> args = popArguments(desc);
            Expression rcv = isStatic ? null : pop();
            IMethod target = resolve(instruction.getClassType(), instruction.getMethodName(), desc);
            String calleeSig = (target != null) ? target.getSignature()
                    : WALAUtils.getTypeNameStr(instruction.getClassType()) + "." + instruction.getMethodName() + desc;
            boolean isAbstract = target != null && target.isAbstract();
            ReturnValueExpression rv = "V".equals(Util.getReturnType(desc)) ? null : new ReturnValueExpression(calleeSig, pp);
            visitor.visitInvokeInsn(pp, calleeSig, isStatic, isItf, isAbstract, rcv, args, rv);
            if (rv != null) push(rv);
        }

        private List<Expression> popArguments(String desc) {
            int argc = Util.getParamsCount(desc);
            Expression[] args = new Expression[argc];
            for (int k = argc - 1; k >= 0; k--) args[k] = pop();
            return new ArrayList<Expression>(Arrays.asList(args));
        }

        /**
         * String concatenation ({@code StringConcatFactory}) becomes the {@code StringBuilder} calls
         * that javac 8 would have generated; any other call site becomes a static call of
         * {@code <bootstrap class>.<name><call site descriptor>} with the dynamic arguments.
         */
        private void invokeDynamic(InvokeDynamicInstruction instruction) throws Exception {
            String desc = instruction.getMethodSignature();
            List<Expression> args = popArguments(desc);
            BootstrapMethodsReader.BootstrapMethod bsm = instruction.getBootstrap();
            if (bsm != null && "java/lang/invoke/StringConcatFactory".equals(bsm.methodClass())) {
                String recipe = concatRecipe(bsm, instruction.getMethodName(), args.size());
                if (recipe != null) {
                    push(concatenate(recipe, bsm, args, Util.getParamsTypes(null, desc)));
                    return;
                }
            }
            String calleeSig = WALAUtils.getTypeNameStr(instruction.getClassType()) + "." + instruction.getMethodName() + desc;
            ReturnValueExpression rv = "V".equals(Util.getReturnType(desc)) ? null : new ReturnValueExpression(calleeSig, pp);
            visitor.visitInvokeInsn(pp, calleeSig, true, false, false, null, args, rv);
            if (rv != null) push(rv);
        }

        private String concatRecipe(BootstrapMethodsReader.BootstrapMethod bsm, String name, int argc) {
            if ("makeConcat".equals(name)) {
                StringBuilder r = new StringBuilder();
                for (int k = 0; k < argc; k++) r.append('\u0001');
                return r.toString();
            }
            Object r = bootstrapArgument(bsm, 0);
            return (r instanceof String) ? (String) r : null;
        }

        private Object bootstrapArgument(BootstrapMethodsReader.BootstrapMethod bsm, int k) {
            try {
                return (k < bsm.callArgumentCount()) ? bsm.callArgument(ExecutionSimulator.class.getClassLoader(), k) : null;
            } catch (RuntimeException ex) {
                return null;
            }
        }

        private Expression concatenate(String recipe, BootstrapMethodsReader.BootstrapMethod bsm, List<Expression> args,
                String[] argTypes) throws Exception {
            NewObjectExpression sb = new NewObjectExpression("java.lang.StringBuilder", pp);
            visitor.visitNewInsn(pp, sb);
            callBuilder("<init>", "()V", sb, Collections.<Expression>emptyList());
            StringBuilder literal = new StringBuilder();
            int argIdx = 0;
            int constIdx = 1;
            for (int c = 0; c < recipe.length(); c++) {
                char ch = recipe.charAt(c);
                if (ch == '\u0001' && argIdx < args.size()) {
                    if (literal.length() > 0) {
                        callBuilder("append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;", sb,
                                Collections.<Expression>singletonList(new ConstantExpression(literal.toString())));
                        literal.setLength(0);
                    }
                    callBuilder("append", "(" + appendParamType(argTypes[argIdx]) + ")Ljava/lang/StringBuilder;", sb,
                            Collections.singletonList(args.get(argIdx)));
                    argIdx++;
                } else if (ch == '\u0002') {
                    literal.append(String.valueOf(bootstrapArgument(bsm, constIdx++)));
                } else {
                    literal.append(ch);
                }
            }
            if (literal.length() > 0) {
                callBuilder("append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;", sb,
                        Collections.<Expression>singletonList(new ConstantExpression(literal.toString())));
            }
            return callBuilder("toString", "()Ljava/lang/String;", sb, Collections.<Expression>emptyList());
        }

        private ReturnValueExpression callBuilder(String name, String desc, Expression sb, List<Expression> args)
                throws Exception {
            IMethod target = resolve("Ljava/lang/StringBuilder;", name, desc);
            String calleeSig = (target != null) ? target.getSignature() : "java.lang.StringBuilder." + name + desc;
            ReturnValueExpression rv = desc.endsWith(")V") ? null : new ReturnValueExpression(calleeSig, pp);
            visitor.visitInvokeInsn(pp, calleeSig, false, false, target != null && target.isAbstract(), sb,
                    new ArrayList<Expression>(args), rv);
            return rv;
        }

        private static String appendParamType(String argType) {
            switch (argType) {
                case "B": case "S": case "I": return "I";
                case "C": case "Z": case "J": case "F": case "D": return argType;
                case "Ljava/lang/String;": return argType;
                default: return "Ljava/lang/Object;";
            }
        }

        /** Resolves a method reference through the class hierarchy; null if it cannot be resolved. */
        private IMethod resolve(String classType, String name, String desc) {
            String cls = classType.endsWith(";") ? classType.substring(0, classType.length() - 1) : classType;
            if (cls.startsWith("[")) cls = "Ljava/lang/Object";
            IMethod m = null;
            if (cha != null) {
                try {
                    TypeReference tr = TypeReference.findOrCreate(loaderRef, cls);
                    m = cha.resolveMethod(MethodReference.findOrCreate(tr, name, desc));
                    IClass klass = (m == null) ? cha.lookupClass(tr) : null;
                    if (klass != null) m = findInSuperInterfaces(klass, Selector.make(name + desc));
                } catch (RuntimeException ex) {
                    m = null;
                }
            }
            if (m == null && staCtx != null) {
                try {
                    m = WALAUtils.findMethod(WALAUtils.getTypeNameStr(cls) + "." + name + desc, staCtx);
                } catch (RuntimeException ex) {
                    m = null;
                }
            }
            return m;
        }

        /**
         * WALA does not resolve abstract methods that an interface or abstract class inherits only from
         * its (super)interfaces; takes the declaration with the smallest signature among them (a
         * non-abstract one first).
         */
        private static IMethod findInSuperInterfaces(IClass cls, Selector sel) {
            IMethod best = null;
            for (IClass sup : cls.getAllImplementedInterfaces()) {
                IMethod m = sup.getMethod(sel);
                if (m == null || !m.getDeclaringClass().equals(sup)) continue;
                if (best == null || (best.isAbstract() && !m.isAbstract())
                        || (best.isAbstract() == m.isAbstract() && m.getSignature().compareTo(best.getSignature()) < 0)) {
                    best = m;
                }
            }
            return best;
        }

        @Override
        public void visitNew(NewInstruction instruction) {
            pop(instruction.getArrayBoundsCount());
            NewObjectExpression obj = new NewObjectExpression(WALAUtils.getTypeNameStr(instruction.getType()), pp);
            visitor.visitNewInsn(pp, obj);
            push(obj);
        }

        @Override
        public void visitArrayLength(ArrayLengthInstruction instruction) {
            pop();
            push(SpecialExpression.UNKNOWN);
        }

        @Override
        public void visitThrow(ThrowInstruction instruction) {
            pop();
        }

        @Override
        public void visitMonitor(MonitorInstruction instruction) {
            pop();
        }

        @Override
        public void visitCheckCast(ITypeTestInstruction instruction) {
            // the value stays as it is
        }

        @Override
        public void visitInstanceof(IInstanceofInstruction instruction) {
            pop();
            push(SpecialExpression.UNKNOWN);
        }

        @Override
        public void visitLoadIndirect(ILoadIndirectInstruction instruction) {
            pop(instruction.getPoppedCount());
            push(SpecialExpression.UNKNOWN);
        }

        @Override
        public void visitStoreIndirect(IStoreIndirectInstruction instruction) {
            pop(instruction.getPoppedCount());
        }

        // ---- values and types ----

        private static String operator(Object op) {
            if (op == IBinaryOpInstruction.Operator.ADD) return "+";
            if (op == IBinaryOpInstruction.Operator.SUB) return "-";
            if (op == IBinaryOpInstruction.Operator.MUL) return "*";
            if (op == IBinaryOpInstruction.Operator.DIV) return "/";
            if (op == IBinaryOpInstruction.Operator.REM) return "%";
            if (op == IBinaryOpInstruction.Operator.AND) return "&";
            if (op == IBinaryOpInstruction.Operator.OR) return "|";
            if (op == IBinaryOpInstruction.Operator.XOR) return "^";
            if (op == IShiftInstruction.Operator.SHL) return "<<";
            if (op == IShiftInstruction.Operator.SHR) return ">>";
            if (op == IShiftInstruction.Operator.USHR) return ">>>";
            return String.valueOf(op);
        }

        private static Number zero(String type) {
            switch (type) {
                case "J": return 0L;
                case "F": return 0.0f;
                case "D": return 0.0d;
                default: return 0;
            }
        }

        /** Numeric conversions change the boxed type of constants; other values stay as they are. */
        private static Expression convert(Expression v, String toType) {
            if (!(v instanceof ConstantExpression) || !(((ConstantExpression) v).value instanceof Number)) return v;
            Number n = (Number) ((ConstantExpression) v).value;
            switch (toType) {
                case "I": return new ConstantExpression(n.intValue());
                case "J": return new ConstantExpression(n.longValue());
                case "F": return new ConstantExpression(n.floatValue());
                case "D": return new ConstantExpression(n.doubleValue());
                case "B": return new ConstantExpression((int) n.byteValue());
                case "S": return new ConstantExpression((int) n.shortValue());
                case "C": return new ConstantExpression((int) (char) n.intValue());
                default: return v;
            }
        }

    }
}
