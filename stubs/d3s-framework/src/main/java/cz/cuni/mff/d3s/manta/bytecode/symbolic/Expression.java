// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.bytecode.symbolic;

/**
 * A symbolic value computed by the bytecode interpreter (access path, constant, ...).
 * Subclasses are immutable and have structural equality.
 */
public abstract class Expression {

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();
}
