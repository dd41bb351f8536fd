// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.bytecode.symbolic;

import java.util.Objects;

/** A local variable slot of a method. Equality uses only the method signature and the slot. */
public final class LocalVarExpression extends Expression {

    /** Signature of the method owning the local variable. */
    public final String methodSig;

    /** JVM local variable slot. */
    public final int varSlot;

    /** Name of the variable, {@code "local" + varSlot}. */
    public final String varName;

    /** Type name (e.g. {@code int}, {@code java.lang.String}); {@code java.lang.Object} if unknown. */
    public final String varType;

    public LocalVarExpression(String methodSig, int varSlot, String varName, String varType) {
        this.methodSig = methodSig;
        this.varSlot = varSlot;
        this.varName = (varName == null) ? "local" + varSlot : varName;
        this.varType = (varType == null) ? "java.lang.Object" : varType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof LocalVarExpression)) return false;
        LocalVarExpression other = (LocalVarExpression) obj;
        return varSlot == other.varSlot && Objects.equals(methodSig, other.methodSig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(methodSig, varSlot);
    }

    @Override
    public String toString() {
        return varName;
    }
}
