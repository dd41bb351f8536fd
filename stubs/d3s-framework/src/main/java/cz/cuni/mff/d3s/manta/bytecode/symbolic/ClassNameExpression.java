// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.bytecode.symbolic;

import java.util.Objects;

/**
 * A class as a value: the root of static field access paths, the receiver placeholder of static
 * methods and the value of a class literal ({@code LDC <class>}).
 */
public final class ClassNameExpression extends Expression {

    /** Dotted class name. */
    public final String className;

    public ClassNameExpression(String className) {
        this.className = className;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ClassNameExpression)) return false;
        return Objects.equals(className, ((ClassNameExpression) obj).className);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(className) * 31 + 3;
    }

    @Override
    public String toString() {
        return className;
    }
}
