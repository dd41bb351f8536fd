// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.bytecode.symbolic;

/** Special singleton values, compared by identity. */
public final class SpecialExpression extends Expression {

    /** The {@code null} reference ({@code ACONST_NULL}). */
    public static final SpecialExpression NULL = new SpecialExpression("null");

    /** A value the interpreter does not model (array length, comparison results, ...). */
    public static final SpecialExpression UNKNOWN = new SpecialExpression("unknown");

    private final String name;

    private SpecialExpression(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
