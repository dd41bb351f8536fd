// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.bytecode.symbolic;

import cz.cuni.mff.d3s.manta.common.ProgramPoint;

import java.util.Objects;

/** The value returned by a method call; identified by the callee and the call site. */
public final class ReturnValueExpression extends Expression {

    /** Signature of the called method. */
    public final String methodSig;

    /** Program point of the call instruction. */
    public final ProgramPoint callSite;

    public ReturnValueExpression(String methodSig, ProgramPoint callSite) {
        this.methodSig = methodSig;
        this.callSite = callSite;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ReturnValueExpression)) return false;
        ReturnValueExpression other = (ReturnValueExpression) obj;
        return Objects.equals(methodSig, other.methodSig) && Objects.equals(callSite, other.callSite);
    }

    @Override
    public int hashCode() {
        return Objects.hash(methodSig, callSite);
    }

    /** Returns {@code retval#<methodSig>@<call site position>}. */
    @Override
    public String toString() {
        return "retval#" + methodSig + "@" + ((callSite != null) ? callSite.insnPos : -1);
    }
}
