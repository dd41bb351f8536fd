// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.bytecode.symbolic;

import java.util.Objects;

/** A binary arithmetic, shift or bitwise operation, {@code value1 operator value2}. */
public final class ArithmeticExpression extends Expression {

    /** Operator: {@code + - * / % << >> >>> & | ^}. */
    public final String operator;

    /** First operand. */
    public final Expression value1;

    /** Second operand. */
    public final Expression value2;

    public ArithmeticExpression(String operator, Expression value1, Expression value2) {
        this.operator = operator;
        this.value1 = value1;
        this.value2 = value2;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ArithmeticExpression)) return false;
        ArithmeticExpression other = (ArithmeticExpression) obj;
        return Objects.equals(operator, other.operator) && Objects.equals(value1, other.value1)
                && Objects.equals(value2, other.value2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operator, value1, value2);
    }

    @Override
    public String toString() {
        return "(" + value1 + operator + value2 + ")";
    }
}
