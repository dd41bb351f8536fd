// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.common;

import java.util.Objects;

/**
 * An instruction of a method: the method signature, the index into the method's bytecode
 * instruction array and the bytecode offset of that instruction. Immutable value class.
 */
public final class ProgramPoint implements Comparable<ProgramPoint> {

    /** Placeholder for an unknown program point; its signature is a parseable dummy. */
    public static final ProgramPoint UNKNOWN = new ProgramPoint("__unknown__.__unknown__()V", -1, -1);

    /** Signature (WALA {@code IMethod.getSignature()}) of the method containing the instruction. */
    public final String methodSig;

    /** Index into {@code IBytecodeMethod.getInstructions()}, -1 for a pseudo point. */
    public final int insnIndex;

    /** Bytecode offset of the instruction, -1 for a pseudo point. */
    public final int insnPos;

    public ProgramPoint(String methodSig, int insnIndex, int insnPos) {
        this.methodSig = methodSig;
        this.insnIndex = insnIndex;
        this.insnPos = insnPos;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ProgramPoint)) return false;
        ProgramPoint other = (ProgramPoint) obj;
        return insnIndex == other.insnIndex && insnPos == other.insnPos
                && Objects.equals(methodSig, other.methodSig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(methodSig, insnIndex, insnPos);
    }

    /** Orders by method signature, then instruction index, then bytecode position. */
    @Override
    public int compareTo(ProgramPoint other) {
        String s1 = (methodSig == null) ? "" : methodSig;
        String s2 = (other.methodSig == null) ? "" : other.methodSig;
        int c = s1.compareTo(s2);
        if (c != 0) return c;
        c = Integer.compare(insnIndex, other.insnIndex);
        if (c != 0) return c;
        return Integer.compare(insnPos, other.insnPos);
    }

    /** Returns {@code methodSig@insnIndex:insnPos}. */
    @Override
    public String toString() {
        return methodSig + "@" + insnIndex + ":" + insnPos;
    }
}
