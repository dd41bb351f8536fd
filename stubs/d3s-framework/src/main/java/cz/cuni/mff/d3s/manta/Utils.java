// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta;

import java.math.BigInteger;
import java.util.Set;

/** String helpers for method signatures, class names and type names. */
public final class Utils {

    private Utils() {
    }

    /** Prints {@code n} tab characters to {@code System.out}, without a newline. */
    public static void printTabs(int n) {
        for (int i = 0; i < n; i++) System.out.print('\t');
    }

    /** Returns true for the two-slot types {@code long} and {@code double}. */
    public static boolean isTypeWithSizeTwoWords(String typeName) {
        return "long".equals(typeName) || "double".equals(typeName);
    }

    /**
     * Returns the class part of a method signature or of a signature prefix:
     * {@code a.b.C.m(I)V} and {@code a.b.C.m} give {@code a.b.C}; "" if there is no dot.
     */
    public static String extractClassName(String methodSigOrPrefix) {
        if (methodSigOrPrefix == null) return null;
        String s = cutAtParen(methodSigOrPrefix);
        int dot = s.lastIndexOf('.');
        return (dot < 0) ? "" : s.substring(0, dot);
    }

    /** Returns true for Byte, Short, Integer, Long and BigInteger values. */
    public static boolean isIntegerNumericValue(Number n) {
        return n instanceof Byte || n instanceof Short || n instanceof Integer || n instanceof Long
                || n instanceof BigInteger;
    }

    /** Returns true for Float and Double values. */
    public static boolean isFloatingPointNumericValue(Number n) {
        return n instanceof Float || n instanceof Double;
    }

    /**
     * Converts a type name ({@code int}, {@code java.lang.String}, {@code int[]}) to the JVM
     * descriptor form ({@code I}, {@code Ljava/lang/String;}, {@code [I}).
     */
    public static String getInternalTypeName(String typeName) {
        if (typeName == null) return null;
        String t = typeName.trim();
        if (t.endsWith("[]")) return "[" + getInternalTypeName(t.substring(0, t.length() - 2));
        switch (t) {
            case "boolean": return "Z";
            case "byte": return "B";
            case "char": return "C";
            case "short": return "S";
            case "int": return "I";
            case "long": return "J";
            case "float": return "F";
            case "double": return "D";
            case "void": return "V";
            default: return "L" + t.replace('.', '/') + ";";
        }
    }

    /** Returns true if the method belongs to the Java standard library (java, javax, sun, com.sun, jdk). */
    public static boolean isJavaStandardLibraryMethod(String sig) {
        return sig.startsWith("java.") || sig.startsWith("javax.") || sig.startsWith("sun.")
                || sig.startsWith("com.sun.") || sig.startsWith("jdk.");
    }

    /** Returns true for the numeric primitive types (byte, short, char, int, long, float, double). */
    public static boolean isNumericPrimitiveType(String typeName) {
        switch (typeName) {
            case "byte": case "short": case "char": case "int": case "long": case "float": case "double":
                return true;
            default:
                return false;
        }
    }

    /** Returns true if {@code s} starts with some prefix from the set. */
    public static boolean existsMatchingPrefixInSet(Set<String> prefixes, String s) {
        for (String p : prefixes) {
            if (p != null && s.startsWith(p)) return true;
        }
        return false;
    }

    /** Returns true if the method's return descriptor is not {@code V}. */
    public static boolean isMethodWithReturnValue(String sig) {
        return !"V".equals(extractMethodReturnType(sig));
    }

    /** Returns the return type descriptor of a signature, e.g. {@code Ljava/lang/String;}. */
    public static String extractMethodReturnType(String sig) {
        return sig.substring(sig.lastIndexOf(')') + 1);
    }

    /** Returns the package of a dotted class name ({@code a.b.C} gives {@code a.b}; "" for the default package). */
    public static String extractPackageName(String className) {
        if (className == null) return null;
        int dot = className.lastIndexOf('.');
        return (dot < 0) ? "" : className.substring(0, dot);
    }

    /** Returns the simple part of a dotted class name ({@code a.b.C} gives {@code C}). */
    public static String extractShortClassName(String className) {
        if (className == null) return null;
        return className.substring(className.lastIndexOf('.') + 1);
    }

    /** Returns the name and descriptor of a method signature ({@code a.b.C.m(I)V} gives {@code m(I)V}). */
    public static String extractMethodNameDescriptor(String sig) {
        if (sig == null) return null;
        int dot = cutAtParen(sig).lastIndexOf('.');
        return sig.substring(dot + 1);
    }

    private static String cutAtParen(String s) {
        int paren = s.indexOf('(');
        return (paren < 0) ? s : s.substring(0, paren);
    }
}
