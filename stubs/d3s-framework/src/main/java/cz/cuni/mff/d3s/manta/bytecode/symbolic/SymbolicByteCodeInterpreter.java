// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.bytecode.symbolic;

import com.ibm.wala.classLoader.IBytecodeMethod;
import com.ibm.wala.classLoader.IMethod;

import cz.cuni.mff.d3s.manta.Configuration;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;
import cz.cuni.mff.d3s.manta.wala.WALAUtils;

import java.util.Set;
import java.util.TreeSet;

/** Runs one {@link ExecutionVisitor} over the bytecode of a set of methods. */
public final class SymbolicByteCodeInterpreter {

    private SymbolicByteCodeInterpreter() {
    }

    /**
     * Interprets each method of {@code methodSigs} (in sorted order) once with {@code visitor}.
     * Unknown, abstract, native and non-bytecode methods are skipped.
     */
    public static void processReachableMethods(Configuration cfg, StaticAnalysisContext staCtx, ExecutionVisitor visitor,
            Set<String> methodSigs) throws Exception {
        if (methodSigs == null) return;
        for (String sig : new TreeSet<String>(methodSigs)) {
            IMethod mth = WALAUtils.findMethod(sig, staCtx);
            if (mth == null || mth.isAbstract() || mth.isNative() || !(mth instanceof IBytecodeMethod)) continue;
            ExecutionSimulator.processMethod((IBytecodeMethod<?>) mth, new InterpretationContext(), visitor, cfg, staCtx);
        }
    }
}
