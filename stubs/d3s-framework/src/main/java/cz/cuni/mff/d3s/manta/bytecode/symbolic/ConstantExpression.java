// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.bytecode.symbolic;

import java.util.Objects;

/** A constant value: boxed {@code Integer/Long/Float/Double/Character/Boolean} or a {@code String}. */
public final class ConstantExpression extends Expression {

    /** The constant value. */
    public final Object value;

    public ConstantExpression(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ConstantExpression)) return false;
        return Objects.equals(value, ((ConstantExpression) obj).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value) * 31 + 7;
    }

    /** Strings are quoted, other values printed as they are. */
    @Override
    public String toString() {
        if (value instanceof String) return "\"" + value + "\"";
        return String.valueOf(value);
    }
}
