// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.bytecode.symbolic;

import java.util.Objects;

/**
 * Access to a field: {@code targetObj.fieldName}. For a static field the target is a
 * {@link ClassNameExpression} of {@code className}.
 */
public final class FieldAccessExpression extends Expression {

    /** Object whose field is accessed ({@link ClassNameExpression} for static fields). */
    public final Expression targetObj;

    /** Dotted name of the class in whose context the field is accessed (field reference owner). */
    public final String className;

    /** Name of the field. */
    public final String fieldName;

    /** Type name of the field. */
    public final String fieldType;

    /** Whether the field is static. */
    public final boolean isStatic;

    public FieldAccessExpression(Expression targetObj, String className, String fieldName, String fieldType,
            boolean isStatic) {
        this.targetObj = targetObj;
        this.className = className;
        this.fieldName = fieldName;
        this.fieldType = (fieldType == null) ? "java.lang.Object" : fieldType;
        this.isStatic = isStatic;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof FieldAccessExpression)) return false;
        FieldAccessExpression other = (FieldAccessExpression) obj;
        return isStatic == other.isStatic && Objects.equals(targetObj, other.targetObj)
                && Objects.equals(className, other.className) && Objects.equals(fieldName, other.fieldName)
                && Objects.equals(fieldType, other.fieldType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(targetObj, className, fieldName, fieldType, isStatic);
    }

    @Override
    public String toString() {
        String tgt = (targetObj != null) ? targetObj.toString() : className;
        return tgt + "." + fieldName;
    }
}
