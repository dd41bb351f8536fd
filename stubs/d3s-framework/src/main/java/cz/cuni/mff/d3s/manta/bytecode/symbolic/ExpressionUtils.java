// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.bytecode.symbolic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * Access-path algebra over {@link Expression} trees. All methods accept {@code null} arguments.
 * The "spine" of an access path follows {@link FieldAccessExpression#targetObj} and
 * {@link ArrayAccessExpression#targetArrayObj} down to its root.
 */
public final class ExpressionUtils {

    private ExpressionUtils() {
    }

    /** Returns true iff {@code expr} equals {@code prefix} or {@code prefix} occurs on the spine of {@code expr}. */
    public static boolean containsPrefix(Expression expr, Expression prefix) {
        if (expr == null || prefix == null) return false;
        for (Expression cur = expr; cur != null; cur = spineParent(cur)) {
            if (cur.equals(prefix)) return true;
        }
        return false;
    }

    /**
     * Replaces the spine prefix {@code oldPrefix} of {@code expr} by {@code newPrefix}
     * ({@code a.f.g} with a→b gives {@code b.f.g}). Returns {@code expr} unchanged if it has no such
     * prefix or if {@code oldPrefix} or {@code newPrefix} is null.
     */
    public static Expression checkForPrefixAndReplace(Expression expr, Expression oldPrefix, Expression newPrefix) {
        if (expr == null || oldPrefix == null || newPrefix == null) return expr;
        if (expr.equals(oldPrefix)) return newPrefix;
        if (expr instanceof FieldAccessExpression) {
            FieldAccessExpression fa = (FieldAccessExpression) expr;
            Expression tgt = checkForPrefixAndReplace(fa.targetObj, oldPrefix, newPrefix);
            if (tgt == fa.targetObj) return expr;
            return new FieldAccessExpression(tgt, fa.className, fa.fieldName, fa.fieldType, fa.isStatic);
        }
        if (expr instanceof ArrayAccessExpression) {
            ArrayAccessExpression aa = (ArrayAccessExpression) expr;
            Expression tgt = checkForPrefixAndReplace(aa.targetArrayObj, oldPrefix, newPrefix);
            if (tgt == aa.targetArrayObj) return expr;
            return new ArrayAccessExpression(tgt, aa.arrayClassName, aa.elementIndex, aa.elementType);
        }
        return expr;
    }

    /**
     * Replaces every sub-expression that is a key of {@code map} by its value, top-down (a replaced
     * sub-expression is not searched further), at any depth including array indexes and
     * arithmetic operands. Returns the rebuilt expression; null for null input.
     */
    public static Expression translateAllSubexpressions(Expression expr, Map<Expression, Expression> map) {
        if (expr == null || map == null || map.isEmpty()) return expr;
        return rebuild(expr, e -> map.containsKey(e) ? map.get(e) : null, true);
    }

    /**
     * Returns the static type name of an expression: the declared type of a local, field or array
     * element, the return type of a called method, the class of a new object, the type of a
     * constant, the class of a class-name expression, the type of the first operand of an
     * arithmetic expression. Null for null or unresolvable input.
     */
    public static String getAccessExprTypeName(Expression expr) {
        if (expr instanceof LocalVarExpression) return ((LocalVarExpression) expr).varType;
        if (expr instanceof FieldAccessExpression) return ((FieldAccessExpression) expr).fieldType;
        if (expr instanceof ArrayAccessExpression) return ((ArrayAccessExpression) expr).elementType;
        if (expr instanceof NewObjectExpression) return ((NewObjectExpression) expr).className.getAsString();
        if (expr instanceof ClassNameExpression) return ((ClassNameExpression) expr).className;
        if (expr instanceof ReturnValueExpression) {
            String sig = ((ReturnValueExpression) expr).methodSig;
            int paren = (sig == null) ? -1 : sig.lastIndexOf(')');
            return (paren < 0) ? null : descriptorToTypeName(sig.substring(paren + 1));
        }
        if (expr instanceof ConstantExpression) {
            Object v = ((ConstantExpression) expr).value;
            if (v instanceof Integer) return "int";
            if (v instanceof Long) return "long";
            if (v instanceof Float) return "float";
            if (v instanceof Double) return "double";
            if (v instanceof Short) return "short";
            if (v instanceof Byte) return "byte";
            if (v instanceof Character) return "char";
            if (v instanceof Boolean) return "boolean";
            if (v instanceof String) return "java.lang.String";
            return (v == null) ? null : v.getClass().getName();
        }
        if (expr instanceof ArithmeticExpression) {
            ArithmeticExpression ae = (ArithmeticExpression) expr;
            String t = getAccessExprTypeName(ae.value1);
            return (t != null) ? t : getAccessExprTypeName(ae.value2);
        }
        return null;
    }

    /**
     * Returns true if the same field (class and name) occurs twice on one nesting path of the
     * expression ({@code a.next.next}), or the same array type is accessed twice on one nesting
     * path. This bounds the length of tracked access paths.
     */
    public static boolean containsDuplicateFieldAccessSubexpressions(Expression expr) {
        return hasDuplicateOnPath(expr, new ArrayList<String>(), e -> {
            if (e instanceof FieldAccessExpression) {
                FieldAccessExpression fa = (FieldAccessExpression) e;
                return "F:" + fa.className + "." + fa.fieldName;
            }
            if (e instanceof ArrayAccessExpression) return "A:" + ((ArrayAccessExpression) e).arrayClassName;
            return null;
        });
    }

    /**
     * Returns true if an arithmetic operator occurs twice on one nesting path of the expression
     * ({@code (i + 1) + 1}). This bounds the growth of index expressions in loops.
     */
    public static boolean containsDuplicateArithmeticSubexpressions(Expression expr) {
        return hasDuplicateOnPath(expr, new ArrayList<String>(),
                e -> (e instanceof ArithmeticExpression) ? ((ArithmeticExpression) e).operator : null);
    }

    /**
     * Returns false for malformed expressions: null, field or array access whose target is null,
     * a constant, {@code NULL}/unknown, an arithmetic expression or (for instance fields and
     * arrays) a class name; a static field access whose target is not a class name.
     */
    public static boolean isValidExpression(Expression expr) {
        if (expr == null) return false;
        if (expr instanceof FieldAccessExpression) {
            FieldAccessExpression fa = (FieldAccessExpression) expr;
            if (fa.isStatic) return fa.targetObj instanceof ClassNameExpression;
            return isValidTarget(fa.targetObj) && isValidExpression(fa.targetObj);
        }
        if (expr instanceof ArrayAccessExpression) {
            ArrayAccessExpression aa = (ArrayAccessExpression) expr;
            return isValidTarget(aa.targetArrayObj) && isValidExpression(aa.targetArrayObj)
                    && isValidExpression(aa.elementIndex);
        }
        if (expr instanceof ArithmeticExpression) {
            ArithmeticExpression ae = (ArithmeticExpression) expr;
            return isValidExpression(ae.value1) && isValidExpression(ae.value2);
        }
        return true;
    }

    /** Returns true if every local variable inside belongs to {@code sig} (also if there is none). */
    public static boolean containsLocalVarsOnlyFromMethod(Expression expr, String sig) {
        List<LocalVarExpression> locals = new ArrayList<LocalVarExpression>();
        collectLocals(expr, locals);
        for (LocalVarExpression lv : locals) {
            if (lv.methodSig == null || !lv.methodSig.equals(sig)) return false;
        }
        return true;
    }

    /**
     * Returns true if every local variable inside belongs to {@code sig} and is a formal parameter
     * ({@code varSlot <= paramMaxSlot}); false for null.
     */
    public static boolean containsJustParamLocalVarsForMethod(Expression expr, String sig, int paramMaxSlot) {
        if (expr == null) return false;
        List<LocalVarExpression> locals = new ArrayList<LocalVarExpression>();
        collectLocals(expr, locals);
        for (LocalVarExpression lv : locals) {
            if (lv.methodSig == null || !lv.methodSig.equals(sig) || lv.varSlot > paramMaxSlot) return false;
        }
        return true;
    }

    /**
     * Rebuilds the expression with every local variable of {@code oldSig} owned by {@code newSig}.
     * Returns null when nothing changed and for null input.
     */
    public static Expression updateMethodSigsForLocalVars(Expression expr, String oldSig, String newSig) {
        if (expr == null || oldSig == null || oldSig.equals(newSig)) return null;
        Expression res = rebuild(expr, e -> {
            if (e instanceof LocalVarExpression && oldSig.equals(((LocalVarExpression) e).methodSig)) {
                LocalVarExpression lv = (LocalVarExpression) e;
                return new LocalVarExpression(newSig, lv.varSlot, lv.varName, lv.varType);
            }
            return null;
        }, false);
        return (res == expr) ? null : res;
    }

    /** Follows the spine of an access path to its root (a class name for static paths). */
    public static Expression extractRootObjectAccessPath(Expression expr) {
        Expression cur = expr;
        while (spineParent(cur) != null) cur = spineParent(cur);
        return cur;
    }

    /**
     * If the expression is an access of an enum constant (a static field whose type is its own
     * class), returns the constant's name (the ordinal needs the class hierarchy); otherwise null.
     */
    public static Object extractOrdinalValueForEnumItemAccess(Expression expr) {
        if (!(expr instanceof FieldAccessExpression)) return null;
        FieldAccessExpression fa = (FieldAccessExpression) expr;
        if (fa.isStatic && fa.className != null && fa.className.equals(fa.fieldType)) return fa.fieldName;
        return null;
    }

    /** If the expression is a class literal ({@link ClassNameExpression}), returns its dotted name; otherwise null. */
    public static String extractClassNameFromDirectClassAccess(Expression expr) {
        return (expr instanceof ClassNameExpression) ? ((ClassNameExpression) expr).className : null;
    }

    /** Returns true if the expression is a static access of field {@code fieldName} of class {@code className}. */
    public static boolean isStaticAccessExprOverClassField(Expression expr, String className, String fieldName) {
        if (!(expr instanceof FieldAccessExpression)) return false;
        FieldAccessExpression fa = (FieldAccessExpression) expr;
        return fa.isStatic && fa.className != null && fa.className.equals(className)
                && fa.fieldName != null && fa.fieldName.equals(fieldName);
    }

    // ---- internal helpers ----

    private static Expression spineParent(Expression expr) {
        if (expr instanceof FieldAccessExpression) return ((FieldAccessExpression) expr).targetObj;
        if (expr instanceof ArrayAccessExpression) return ((ArrayAccessExpression) expr).targetArrayObj;
        return null;
    }

    private static boolean isValidTarget(Expression target) {
        return target != null && !(target instanceof ConstantExpression) && !(target instanceof SpecialExpression)
                && !(target instanceof ArithmeticExpression) && !(target instanceof ClassNameExpression);
    }

    /**
     * Rebuilds the tree bottom-up (or top-down when {@code topDown}): where {@code f} gives a
     * non-null replacement for a node, the node is replaced. In top-down mode a node that is a key
     * is replaced as a whole and its replacement is not searched. Unchanged subtrees keep their identity.
     */
    private static Expression rebuild(Expression expr, UnaryOperator<Expression> f, boolean topDown) {
        if (expr == null) return null;
        if (topDown) {
            Expression r = f.apply(expr);
            if (r != null) return r;
        }
        Expression res = expr;
        if (expr instanceof FieldAccessExpression) {
            FieldAccessExpression fa = (FieldAccessExpression) expr;
            Expression t = rebuild(fa.targetObj, f, topDown);
            if (t != fa.targetObj) res = new FieldAccessExpression(t, fa.className, fa.fieldName, fa.fieldType, fa.isStatic);
        } else if (expr instanceof ArrayAccessExpression) {
            ArrayAccessExpression aa = (ArrayAccessExpression) expr;
            Expression t = rebuild(aa.targetArrayObj, f, topDown);
            Expression i = rebuild(aa.elementIndex, f, topDown);
            if (t != aa.targetArrayObj || i != aa.elementIndex) {
                res = new ArrayAccessExpression(t, aa.arrayClassName, i, aa.elementType);
            }
        } else if (expr instanceof ArithmeticExpression) {
            ArithmeticExpression ae = (ArithmeticExpression) expr;
            Expression v1 = rebuild(ae.value1, f, topDown);
            Expression v2 = rebuild(ae.value2, f, topDown);
            if (v1 != ae.value1 || v2 != ae.value2) res = new ArithmeticExpression(ae.operator, v1, v2);
        }
        if (!topDown) {
            Expression r = f.apply(res);
            if (r != null) return r;
        }
        return res;
    }

    private static List<Expression> children(Expression expr) {
        List<Expression> ch = new ArrayList<Expression>(2);
        if (expr instanceof FieldAccessExpression) {
            ch.add(((FieldAccessExpression) expr).targetObj);
        } else if (expr instanceof ArrayAccessExpression) {
            ch.add(((ArrayAccessExpression) expr).targetArrayObj);
            ch.add(((ArrayAccessExpression) expr).elementIndex);
        } else if (expr instanceof ArithmeticExpression) {
            ch.add(((ArithmeticExpression) expr).value1);
            ch.add(((ArithmeticExpression) expr).value2);
        }
        return ch;
    }

    private static void collectLocals(Expression expr, List<LocalVarExpression> out) {
        if (expr == null) return;
        if (expr instanceof LocalVarExpression) out.add((LocalVarExpression) expr);
        for (Expression c : children(expr)) collectLocals(c, out);
    }

    /** Depth-first walk; {@code key} gives the identity of a node that must not repeat on a root-to-leaf path. */
    private static boolean hasDuplicateOnPath(Expression expr, List<String> path,
            Function<Expression, String> key) {
        if (expr == null) return false;
        String k = key.apply(expr);
        if (k != null) {
            if (path.contains(k)) return true;
            path.add(k);
        }
        boolean dup = false;
        for (Expression c : children(expr)) {
            if (hasDuplicateOnPath(c, path, key)) {
                dup = true;
                break;
            }
        }
        if (k != null) path.remove(path.size() - 1);
        return dup;
    }

    /** Converts a JVM field descriptor ({@code I}, {@code [Ljava/lang/String;}) to a type name. */
    private static String descriptorToTypeName(String desc) {
        if (desc == null || desc.isEmpty()) return null;
        switch (desc.charAt(0)) {
            case 'Z': return "boolean";
            case 'B': return "byte";
            case 'C': return "char";
            case 'S': return "short";
            case 'I': return "int";
            case 'J': return "long";
            case 'F': return "float";
            case 'D': return "double";
            case 'V': return "void";
            case '[': {
                String elem = descriptorToTypeName(desc.substring(1));
                return (elem == null) ? null : elem + "[]";
            }
            case 'L': {
                int end = desc.indexOf(';');
                return desc.substring(1, (end < 0) ? desc.length() : end).replace('/', '.');
            }
            default: return null;
        }
    }
}
