// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.wala;

import com.ibm.wala.classLoader.IBytecodeMethod;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IField;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.classLoader.Language;
import com.ibm.wala.core.util.config.AnalysisScopeReader;
import com.ibm.wala.core.util.strings.Atom;
import com.ibm.wala.ipa.callgraph.AnalysisCacheImpl;
import com.ibm.wala.ipa.callgraph.AnalysisOptions;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.CallGraphBuilder;
import com.ibm.wala.ipa.callgraph.Entrypoint;
import com.ibm.wala.ipa.callgraph.impl.DefaultEntrypoint;
import com.ibm.wala.ipa.callgraph.impl.Util;
import com.ibm.wala.ipa.cha.ClassHierarchyFactory;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.Selector;
import com.ibm.wala.types.TypeName;
import com.ibm.wala.types.TypeReference;
import com.ibm.wala.types.generics.ArrayTypeSignature;
import com.ibm.wala.types.generics.ClassTypeSignature;
import com.ibm.wala.types.generics.MethodTypeSignature;
import com.ibm.wala.types.generics.TypeArgument;
import com.ibm.wala.types.generics.TypeSignature;

import cz.cuni.mff.d3s.manta.Configuration;
import cz.cuni.mff.d3s.manta.Utils;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;

/**
 * WALA helpers: analysis scope, class hierarchy and call graph construction, and queries over
 * them. Method signatures have the form of {@code IMethod.getSignature()}
 * ({@code a.b.C.m(I)Ljava/lang/String;}); class names are dotted; type names are Java-source style
 * ({@code int}, {@code java.lang.String}, {@code java.lang.String[]}).
 */
public final class WALAUtils {

    /** Loaders searched for a class, in this order. */
    private static final ClassLoaderReference[] LOADERS = {
        ClassLoaderReference.Application, ClassLoaderReference.Extension, ClassLoaderReference.Primordial };

    private WALAUtils() {
    }

    /**
     * Builds the analysis scope from the configured scope and exclusion files (plus the jars of
     * {@code cfg.optionalDirWithJRE} in the Primordial loader) and its class hierarchy.
     */
    public static StaticAnalysisContext initLibrary(Configuration cfg) throws Exception {
        File exclusions = (cfg.walaExclusionFilePath == null) ? null : new File(cfg.walaExclusionFilePath);
        if (exclusions != null && !exclusions.isFile()) {
            throw new IllegalArgumentException("WALA exclusions file not found: " + cfg.walaExclusionFilePath);
        }
        if (!new File(cfg.walaScopeFilePath).isFile()) {
            throw new IllegalArgumentException("WALA scope file not found: " + cfg.walaScopeFilePath);
        }
        AnalysisScope scope = AnalysisScopeReader.instance.readJavaScope(cfg.walaScopeFilePath, exclusions,
                WALAUtils.class.getClassLoader());

        if (cfg.optionalDirWithJRE != null) {
            File[] jars = new File(cfg.optionalDirWithJRE).listFiles((dir, name) -> name.endsWith(".jar"));
            if (jars != null) {
                Arrays.sort(jars);
                for (File jar : jars) {
                    scope.addToScope(ClassLoaderReference.Primordial, new JarFile(jar));
                }
            }
        }

        StaticAnalysisContext staCtx = new StaticAnalysisContext();
        staCtx.cfg = cfg;
        staCtx.scope = scope;
        staCtx.cha = ClassHierarchyFactory.make(scope);
        return staCtx;
    }

    /**
     * Builds a 0-CFA call graph from the configured entry method (static or instance) and stores
     * it in {@code staCtx.clGraph}.
     */
    public static void buildCallGraphPointers(StaticAnalysisContext staCtx) throws Exception {
        Configuration cfg = staCtx.cfg;
        String entrySig = cfg.targetMainClassName + "." + cfg.targetEntryMethodNameDesc;
        IMethod entry = findMethod(entrySig, staCtx);
        if (entry == null) {
            throw new IllegalStateException("entry method not found in the analysis scope: " + entrySig);
        }
        List<Entrypoint> entrypoints = Collections.singletonList(new DefaultEntrypoint(entry, staCtx.cha));
        AnalysisOptions options = new AnalysisOptions(staCtx.scope, entrypoints);
        options.setReflectionOptions(AnalysisOptions.ReflectionOptions.NONE);
        AnalysisCacheImpl cache = new AnalysisCacheImpl();
        CallGraphBuilder<?> builder = Util.makeZeroCFABuilder(Language.JAVA, options, cache, staCtx.cha);
        staCtx.options = options;
        staCtx.cache = cache;
        staCtx.clGraph = builder.makeCallGraph(options, null);
    }

    /**
     * Finds the method for a signature {@code cls.name(desc)ret}, looking the class up in the
     * Application, Extension and Primordial loaders and the method in the class and its
     * supertypes ({@code IClass.getMethod}). The result may thus be an inherited declaration.
     * Returns null if the signature is malformed or the class or method is unknown.
     */
    public static IMethod findMethod(String sig, StaticAnalysisContext staCtx) {
        if (sig == null) return null;
        int paren = sig.indexOf('(');
        if (paren < 0) return null;
        int dot = sig.lastIndexOf('.', paren);
        if (dot < 0) return null;
        IClass cls = findClass(sig.substring(0, dot), staCtx);
        if (cls == null) return null;
        try {
            return cls.getMethod(Selector.make(sig.substring(dot + 1)));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** Returns true if {@link #findMethod} finds the method. */
    public static boolean existsMethod(String sig, StaticAnalysisContext staCtx) {
        return findMethod(sig, staCtx) != null;
    }

    /**
     * Looks a class up by its dotted name ({@code a.b.C$D}; arrays as {@code a.B[]}); null if it is
     * unknown or primitive.
     */
    public static IClass findClass(String dottedName, StaticAnalysisContext staCtx) {
        if (dottedName == null || dottedName.isEmpty() || staCtx == null || staCtx.cha == null) return null;
        String walaName = toWalaClassName(dottedName);
        if (walaName == null) return null;
        for (ClassLoaderReference loader : LOADERS) {
            try {
                IClass cls = staCtx.cha.lookupClass(TypeReference.findOrCreate(loader, walaName));
                if (cls != null) return cls;
            } catch (RuntimeException ex) {
                // malformed name or loader not in the scope
            }
        }
        return null;
    }

    /** Converts a type reference to a type name: {@code int}, {@code java.lang.String}, {@code int[]}. */
    public static String getTypeNameStr(TypeReference t, StaticAnalysisContext staCtx) {
        if (t == null) return null;
        return typeNameToStr(t.getName());
    }

    /**
     * Returns true iff {@code sub} equals {@code sup} or is a subclass or implementor of it. False
     * for primitive types and unknown classes; arrays are subtypes of {@code java.lang.Object},
     * {@code java.lang.Cloneable} and {@code java.io.Serializable}.
     */
    public static boolean existsSubtypeRelationBetweenClasses(String sub, String sup, StaticAnalysisContext staCtx) {
        if (sub == null || sup == null || isPrimitiveTypeName(sub) || isPrimitiveTypeName(sup)) return false;
        if (sub.equals(sup)) return true;
        if (sub.endsWith("[]")) {
            if (sup.equals("java.lang.Object") || sup.equals("java.lang.Cloneable") || sup.equals("java.io.Serializable")) {
                return true;
            }
            if (sup.endsWith("[]")) {
                return existsSubtypeRelationBetweenClasses(sub.substring(0, sub.length() - 2),
                        sup.substring(0, sup.length() - 2), staCtx);
            }
            return false;
        }
        IClass subCls = findClass(sub, staCtx);
        IClass supCls = findClass(sup, staCtx);
        if (subCls == null || supCls == null) return false;
        return staCtx.cha.isAssignableFrom(supCls, subCls);
    }

    /**
     * Returns the highest local slot taken by the parameters, counting {@code this} and two-slot
     * long/double (instance {@code m(JI)V} gives 3, static {@code m()V} gives -1). An unknown method
     * is taken as an instance method.
     */
    public static int getMethodParamMaxSlot(String sig, StaticAnalysisContext staCtx) {
        IMethod m = findMethod(sig, staCtx);
        int slots = 0;
        if (m != null) {
            for (int i = 0; i < m.getNumberOfParameters(); i++) {
                slots += isTwoSlotType(m.getParameterType(i).getName()) ? 2 : 1;
            }
        } else {
            slots = 1;
            for (TypeName p : declaredParameters(sig)) {
                slots += isTwoSlotType(p) ? 2 : 1;
            }
        }
        return slots - 1;
    }

    /** Returns the number of declared parameters (without the receiver). */
    public static int getMethodParamCount(String sig, StaticAnalysisContext staCtx) {
        IMethod m = findMethod(sig, staCtx);
        if (m != null) return m.getNumberOfParameters() - (m.isStatic() ? 0 : 1);
        return declaredParameters(sig).size();
    }

    /**
     * Returns the signatures of the concrete declarations that override the method in all
     * transitive subclasses of its class (not the method itself). Constructors, static and
     * private methods are never overridden, so they give an empty set.
     */
    public static Set<String> getMethodSigsForSubclasses(String sig, StaticAnalysisContext staCtx) {
        Set<String> res = new TreeSet<String>();
        IMethod m = findMethod(sig, staCtx);
        if (m == null || m.isStatic() || m.isPrivate() || m.isInit() || m.isClinit()) return res;
        IClass cls = findClass(classPart(sig), staCtx);
        if (cls == null || cls.isInterface()) return res;
        Selector sel = m.getSelector();
        for (IClass sub : staCtx.cha.computeSubClasses(cls.getReference())) {
            if (sub == cls || sub.isInterface()) continue;
            for (IMethod dm : sub.getDeclaredMethods()) {
                if (dm.getSelector().equals(sel) && !dm.isAbstract() && !dm.isStatic() && !dm.isPrivate()) {
                    res.add(dm.getSignature());
                }
            }
        }
        return res;
    }

    /**
     * For an abstract or interface method: the signatures of the concrete methods that the
     * implementing classes (and their subclasses) resolve it to.
     */
    public static Set<String> gatherAllImplementingMethodsForAbsItf(String sig, StaticAnalysisContext staCtx) {
        Set<String> res = new TreeSet<String>();
        IMethod m = findMethod(sig, staCtx);
        IClass cls = findClass(classPart(sig), staCtx);
        if (m == null || cls == null) return res;
        Selector sel = m.getSelector();
        Set<IClass> candidates = new LinkedHashSet<IClass>();
        if (cls.isInterface()) {
            for (IClass impl : staCtx.cha.getImplementors(cls.getReference())) {
                candidates.addAll(staCtx.cha.computeSubClasses(impl.getReference()));
            }
        } else {
            candidates.addAll(staCtx.cha.computeSubClasses(cls.getReference()));
        }
        for (IClass c : candidates) {
            if (c.isInterface() || c.isAbstract()) continue;
            IMethod impl = c.getMethod(sel);
            if (impl != null && !impl.isAbstract() && !impl.isStatic()) res.add(impl.getSignature());
        }
        return res;
    }

    /**
     * Returns {@code S.name(desc)ret} for every superclass {@code S} of the signature's class,
     * nearest first (the methods need not exist). Empty if the class is unknown.
     */
    public static List<String> getMethodSigsForSuperclasses(String sig, StaticAnalysisContext staCtx) {
        List<String> res = new ArrayList<String>();
        IClass cls = findClass(classPart(sig), staCtx);
        if (cls == null) return res;
        String nameDesc = nameDescPart(sig);
        for (IClass s = cls.getSuperclass(); s != null; s = s.getSuperclass()) {
            res.add(dottedClassName(s) + "." + nameDesc);
        }
        return res;
    }

    /**
     * Returns {@code I.name(desc)ret} for every interface that the signature's class (or one of its
     * superclasses or superinterfaces) implements, breadth-first, nearest first. Empty if the
     * class is unknown.
     */
    public static List<String> getMethodSigsForInterfaces(String sig, StaticAnalysisContext staCtx) {
        List<String> res = new ArrayList<String>();
        IClass cls = findClass(classPart(sig), staCtx);
        if (cls == null) return res;
        String nameDesc = nameDescPart(sig);
        Set<IClass> seen = new HashSet<IClass>();
        Deque<IClass> queue = new ArrayDeque<IClass>();
        for (IClass c = cls; c != null; c = c.getSuperclass()) {
            queue.addAll(c.getDirectInterfaces());
        }
        while (!queue.isEmpty()) {
            IClass itf = queue.poll();
            if (itf == cls || !seen.add(itf)) continue;
            res.add(dottedClassName(itf) + "." + nameDesc);
            queue.addAll(itf.getDirectInterfaces());
        }
        return res;
    }

    /**
     * Walks the call graph transitively from the nodes of {@code sig} and collects the signatures
     * of callees that start with one of {@code prefixes} (the walk does not continue below them).
     */
    public static Set<String> gatherNestedMethodCallsWithPrefix(String sig, Set<String> prefixes,
            StaticAnalysisContext staCtx) {
        Set<String> res = new TreeSet<String>();
        CallGraph cg = staCtx.clGraph;
        IMethod m = findMethod(sig, staCtx);
        if (cg == null || m == null || prefixes == null) return res;
        Set<CGNode> visited = new HashSet<CGNode>();
        Deque<CGNode> work = new ArrayDeque<CGNode>(cg.getNodes(m.getReference()));
        visited.addAll(work);
        while (!work.isEmpty()) {
            CGNode node = work.poll();
            for (Iterator<CGNode> it = cg.getSuccNodes(node); it.hasNext();) {
                CGNode succ = it.next();
                if (!visited.add(succ)) continue;
                String succSig = succ.getMethod().getSignature();
                boolean matches = false;
                for (String p : prefixes) {
                    if (p != null && !p.isEmpty() && succSig.startsWith(p)) {
                        matches = true;
                        break;
                    }
                }
                if (matches) {
                    res.add(succSig);
                } else {
                    work.add(succ);
                }
            }
        }
        return res;
    }

    /**
     * Returns the signatures of the methods declared in {@code relevantClassName} that start with
     * {@code sigPrefix}; empty if the class is not in the scope.
     */
    public static Set<String> getAllMethodSignaturesForPrefix(String sigPrefix, StaticAnalysisContext staCtx,
            String relevantClassName) {
        Set<String> res = new TreeSet<String>();
        IClass cls = findClass(relevantClassName, staCtx);
        if (cls == null || sigPrefix == null) return res;
        for (IMethod m : cls.getDeclaredMethods()) {
            String s = m.getSignature();
            if (s.startsWith(sigPrefix)) res.add(s);
        }
        return res;
    }

    /** Returns the field of the class or of one of its supertypes; null if the class or field is unknown. */
    public static IField getField(String className, String fieldName, StaticAnalysisContext staCtx) {
        IClass cls = findClass(className, staCtx);
        if (cls == null || fieldName == null) return null;
        return cls.getField(Atom.findOrCreateUnicodeAtom(fieldName));
    }

    /** Returns the dotted name of the class declaring the field; null if the field is unknown. */
    public static String findDeclaringClassForField(String className, String fieldName, StaticAnalysisContext staCtx) {
        IField f = getField(className, fieldName, staCtx);
        return (f == null) ? null : dottedClassName(f.getDeclaringClass());
    }

    /**
     * Returns the dotted names of the generic type arguments of the method's return type
     * ({@code List<Person>} gives {@code [a.Person]}); empty if it is not generic.
     */
    public static List<String> getReturnTypeParamNames(IMethod mth) throws Exception {
        MethodTypeSignature mts = methodTypeSignature(mth);
        return (mts == null) ? new ArrayList<String>() : typeArgumentNames(mts.getReturnType());
    }

    /**
     * Returns the dotted names of the generic type arguments of the {@code argIndex}-th declared
     * argument (the receiver not counted); empty if it is not generic.
     */
    public static List<String> getArgumentTypeParamNames(IMethod mth, int argIndex) throws Exception {
        MethodTypeSignature mts = methodTypeSignature(mth);
        if (mts == null) return new ArrayList<String>();
        TypeSignature[] args = mts.getArguments();
        if (args == null || argIndex < 0 || argIndex >= args.length) return new ArrayList<String>();
        return typeArgumentNames(args[argIndex]);
    }

    /** Prints the method's bytecode instructions as {@code index/bytecodePos: instruction}; never fails. */
    public static void printMethodInstructions(IMethod mth, PrintStream out) {
        if (out == null) return;
        if (mth == null) {
            out.println("(no method)");
            return;
        }
        out.println("method " + mth.getSignature());
        if (!(mth instanceof IBytecodeMethod)) {
            out.println("  (no bytecode)");
            return;
        }
        try {
            IBytecodeMethod<?> bm = (IBytecodeMethod<?>) mth;
            Object[] insns = bm.getInstructions();
            if (insns == null) {
                out.println("  (no instructions)");
                return;
            }
            for (int i = 0; i < insns.length; i++) {
                out.println("  " + i + "/" + bm.getBytecodeIndex(i) + ": " + insns[i]);
            }
        } catch (Throwable t) {
            out.println("  (instructions unavailable: " + t + ")");
        }
    }

    // ---- internal helpers ----

    private static String classPart(String sig) {
        if (sig == null) return null;
        int paren = sig.indexOf('(');
        String s = (paren < 0) ? sig : sig.substring(0, paren);
        int dot = s.lastIndexOf('.');
        return (dot < 0) ? null : s.substring(0, dot);
    }

    private static String nameDescPart(String sig) {
        int paren = sig.indexOf('(');
        int dot = sig.lastIndexOf('.', (paren < 0) ? sig.length() : paren);
        return sig.substring(dot + 1);
    }

    private static List<TypeName> declaredParameters(String sig) {
        try {
            TypeName[] ps = Selector.make(nameDescPart(sig)).getDescriptor().getParameters();
            return (ps == null) ? Collections.<TypeName>emptyList() : Arrays.asList(ps);
        } catch (RuntimeException ex) {
            return Collections.<TypeName>emptyList();
        }
    }

    private static boolean isTwoSlotType(TypeName t) {
        String s = t.toString();
        return s.equals("J") || s.equals("D");
    }

    private static boolean isPrimitiveTypeName(String t) {
        switch (t) {
            case "boolean": case "byte": case "char": case "short": case "int": case "long": case "float":
            case "double": case "void":
                return true;
            default:
                return false;
        }
    }

    /** Dotted type name to the WALA class name ({@code Ljava/lang/String}, {@code [I}); null for primitives. */
    private static String toWalaClassName(String typeName) {
        if (typeName.endsWith("[]")) {
            String elem = typeName.substring(0, typeName.length() - 2);
            if (isPrimitiveTypeName(elem)) return "[" + Utils.getInternalTypeName(elem);
            String e = toWalaClassName(elem);
            return (e == null) ? null : "[" + e;
        }
        if (isPrimitiveTypeName(typeName)) return null;
        return "L" + typeName.replace('.', '/');
    }

    /** WALA type name ({@code I}, {@code Ljava/lang/String}, {@code [I}) to a Java-source type name. */
    private static String typeNameToStr(TypeName tn) {
        return (tn == null) ? null : getTypeNameStr(tn.toString());
    }

    /**
     * JVM descriptor or WALA type name ({@code I}, {@code Ljava/lang/String;}, {@code [I}) to a
     * Java-source type name ({@code int}, {@code java.lang.String}, {@code int[]}); {@code java.lang.Object}
     * when empty.
     */
    public static String getTypeNameStr(String desc) {
        if (desc == null || desc.isEmpty()) return "java.lang.Object";
        int dims = 0;
        while (dims < desc.length() && desc.charAt(dims) == '[') dims++;
        String base = desc.substring(dims);
        String res;
        switch (base) {
            case "Z": res = "boolean"; break;
            case "B": res = "byte"; break;
            case "C": res = "char"; break;
            case "S": res = "short"; break;
            case "I": res = "int"; break;
            case "J": res = "long"; break;
            case "F": res = "float"; break;
            case "D": res = "double"; break;
            case "V": res = "void"; break;
            default:
                res = base.startsWith("L") ? base.substring(1) : base;
                if (res.endsWith(";")) res = res.substring(0, res.length() - 1);
                res = res.replace('/', '.');
                if (res.isEmpty()) res = "java.lang.Object";
        }
        StringBuilder sb = new StringBuilder(res);
        for (int i = 0; i < dims; i++) sb.append("[]");
        return sb.toString();
    }

    private static String dottedClassName(IClass cls) {
        return typeNameToStr(cls.getName());
    }

    /** The generic signature of a bytecode method; null if it has none or it cannot be parsed. */
    private static MethodTypeSignature methodTypeSignature(IMethod mth) throws Exception {
        if (mth == null) return null;
        try {
            return MethodTypeSignature.getMethodTypeSignature(mth);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** Dotted names of the class type arguments of a generic class type signature. */
    private static List<String> typeArgumentNames(TypeSignature ts) {
        List<String> res = new ArrayList<String>();
        if (ts == null || !ts.isClassTypeSignature()) return res;
        TypeArgument[] targs = ((ClassTypeSignature) ts).getTypeArguments();
        if (targs == null) return res;
        for (TypeArgument ta : targs) {
            String n = signatureTypeName(ta.getFieldTypeSignature());
            if (n != null) res.add(n);
        }
        return res;
    }

    private static String signatureTypeName(TypeSignature ts) {
        if (ts == null) return null;
        if (ts.isClassTypeSignature()) return typeNameToStr(((ClassTypeSignature) ts).getRawName());
        if (ts.isArrayTypeSignature()) {
            String elem = signatureTypeName(((ArrayTypeSignature) ts).getContents());
            return (elem == null) ? null : elem + "[]";
        }
        return null;
    }
}
