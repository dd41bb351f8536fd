// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.bytecode.symbolic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Interpreter state of one method run of {@link ExecutionSimulator}: the symbolic operand stack,
 * what each finished basic block left behind, and the synthetic branch ID counter.
 */
public class InterpretationContext {

    /** Symbolic operand stack of the current block (top = last element). */
    final List<Expression> stack = new ArrayList<Expression>();

    /** Operand stack at the end of each finished block, by branch ID. */
    final Map<Integer, List<Expression>> exitStacks = new HashMap<Integer, List<Expression>>();

    /** Local slots inside their LocalVariableTable scope at the end of each finished block, by branch ID. */
    final Map<Integer, Set<Integer>> exitScopes = new HashMap<Integer, Set<Integer>>();

    /** Local slots inside their LocalVariableTable scope at the current instruction. */
    Set<Integer> scope = new TreeSet<Integer>();

    /** Last type name seen for each local slot. */
    final Map<Integer, String> localTypes = new HashMap<Integer, String>();

    /** Next ID for synthetic branches (set by the simulator above the block IDs). */
    int nextSyntheticBranchID;

    public InterpretationContext() {
    }

    /** Clears all state, ready for a new method. */
    public void reset() {
        stack.clear();
        exitStacks.clear();
        exitScopes.clear();
        scope = new TreeSet<Integer>();
        localTypes.clear();
        nextSyntheticBranchID = 0;
    }
}
