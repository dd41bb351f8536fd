// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.bytecode.symbolic;

import cz.cuni.mff.d3s.manta.common.ProgramPoint;

import java.util.Objects;

/** An object allocated by {@code NEW}; identified by its class and the allocation site. */
public final class NewObjectExpression extends Expression {

    /** Class of the new object. */
    public final ClassName className;

    /** Program point of the allocation instruction. */
    public final ProgramPoint allocSite;

    public NewObjectExpression(String className, ProgramPoint allocSite) {
        this.className = new ClassName(className);
        this.allocSite = allocSite;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof NewObjectExpression)) return false;
        NewObjectExpression other = (NewObjectExpression) obj;
        return className.equals(other.className) && Objects.equals(allocSite, other.allocSite);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, allocSite);
    }

    /** Returns {@code newobj#<class>@<allocation position>}. */
    @Override
    public String toString() {
        return "newobj#" + className + "@" + ((allocSite != null) ? allocSite.insnPos : -1);
    }

    /** Dotted class name of a new object. */
    public static final class ClassName {

        private final String name;

        private ClassName(String name) {
            this.name = name;
        }

        /** Returns the dotted class name (e.g. {@code java.lang.StringBuilder}). */
        public String getAsString() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            return (obj instanceof ClassName) && Objects.equals(name, ((ClassName) obj).name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
