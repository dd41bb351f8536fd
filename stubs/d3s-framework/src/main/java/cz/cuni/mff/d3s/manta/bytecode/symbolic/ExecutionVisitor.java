// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.bytecode.symbolic;

import cz.cuni.mff.d3s.manta.common.ProgramPoint;

import java.util.List;
import java.util.Set;

/**
 * Callbacks of the symbolic bytecode interpreter ({@link ExecutionSimulator}). Every program point
 * belongs to the method being interpreted; values are the symbolic expressions from the operand stack.
 */
public interface ExecutionVisitor {

    /** xLOAD: the local read; the same expression is then pushed. */
    void visitLoadInsn(ProgramPoint pp, LocalVarExpression localVar);

    /** xSTORE (IINC as {@code local = local + c}): {@code localVar := newValue}. */
    void visitStoreInsn(ProgramPoint pp, LocalVarExpression localVar, Expression newValue);

    /** NEW, NEWARRAY, ANEWARRAY, MULTIANEWARRAY: the new object, which is then pushed. */
    void visitNewInsn(ProgramPoint pp, NewObjectExpression newObj);

    /** GETFIELD / GETSTATIC; {@code obj} is a {@link ClassNameExpression} for static fields. */
    void visitGetInsn(ProgramPoint pp, Expression obj, String className, String fieldName, String fieldType,
            boolean isStatic) throws Exception;

    /** PUTFIELD / PUTSTATIC: {@code obj.field := newValue}. */
    void visitPutInsn(ProgramPoint pp, Expression obj, String className, String fieldName, String fieldType,
            boolean isStatic, Expression newValue) throws Exception;

    /** xALOAD: the element {@code arrayObj[elementIndex]} is then pushed. */
    void visitArrayLoadInsn(ProgramPoint pp, Expression arrayObj, String arrayClassName, Expression elementIndex,
            String elementType);

    /** xASTORE: {@code arrayObj[elementIndex] := newValue}. */
    void visitArrayStoreInsn(ProgramPoint pp, Expression arrayObj, String arrayClassName, Expression elementIndex,
            String elementType, Expression newValue);

    /**
     * INVOKE*: {@code methodSig} is the resolved callee, {@code rcvObj} is null for static calls,
     * {@code arguments} are the declared arguments (no receiver), {@code retValue} is null for void.
     */
    void visitInvokeInsn(ProgramPoint pp, String methodSig, boolean isStaticCall, boolean isInterfaceCall,
            boolean isAbstractCall, Expression rcvObj, List<Expression> arguments, ReturnValueExpression retValue)
            throws Exception;

    /** xRETURN and RETURN ({@code retValue} null for void). */
    void visitReturnInsn(ProgramPoint pp, Expression retValue);

    /** The LocalVariableTable scope of these (non-parameter) locals ends at {@code pp}. */
    void visitLocalVarScopeEnd(ProgramPoint pp, Set<LocalVarExpression> leavingVars);

    /**
     * Control moves to branch {@code newBranchID}: continue from the state of {@code oldBranchID}
     * and join the (finished) branches in {@code mergedBranchIDs} (never null).
     */
    void visitNewActiveBranch(int oldBranchID, int newBranchID, Set<Integer> mergedBranchIDs);
}
