// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.bytecode.symbolic;

import java.util.Objects;

/** Access to an array element: {@code targetArrayObj[elementIndex]}. */
public final class ArrayAccessExpression extends Expression {

    /** The array object. */
    public final Expression targetArrayObj;

    /** Type name of the array (e.g. {@code java.lang.String[]}). */
    public final String arrayClassName;

    /** The index expression. */
    public final Expression elementIndex;

    /** Type name of the element (e.g. {@code java.lang.String}). */
    public final String elementType;

    public ArrayAccessExpression(Expression targetArrayObj, String arrayClassName, Expression elementIndex,
            String elementType) {
        this.targetArrayObj = targetArrayObj;
        this.arrayClassName = (arrayClassName == null) ? "java.lang.Object[]" : arrayClassName;
        this.elementIndex = elementIndex;
        this.elementType = (elementType == null) ? "java.lang.Object" : elementType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ArrayAccessExpression)) return false;
        ArrayAccessExpression other = (ArrayAccessExpression) obj;
        return Objects.equals(targetArrayObj, other.targetArrayObj)
                && Objects.equals(arrayClassName, other.arrayClassName)
                && Objects.equals(elementIndex, other.elementIndex)
                && Objects.equals(elementType, other.elementType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(targetArrayObj, arrayClassName, elementIndex, elementType);
    }

    @Override
    public String toString() {
        return targetArrayObj + "[" + elementIndex + "]";
    }
}
