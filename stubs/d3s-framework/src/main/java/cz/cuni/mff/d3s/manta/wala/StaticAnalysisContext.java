// Stands in for the cz.cuni.mff.d3s.manta framework (which no registry serves);
// written from its callers in 001_java.
package cz.cuni.mff.d3s.manta.wala;

import com.ibm.wala.ipa.callgraph.AnalysisOptions;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.callgraph.IAnalysisCacheView;
import com.ibm.wala.ipa.cha.IClassHierarchy;

import cz.cuni.mff.d3s.manta.Configuration;

/**
 * WALA state of one analysis run, filled by {@link WALAUtils#initLibrary(Configuration)} and
 * {@link WALAUtils#buildCallGraphPointers(StaticAnalysisContext)}.
 */
public class StaticAnalysisContext {

    /** Configuration the context was built from. */
    public Configuration cfg;

    /** Analysis scope (loaders and their modules). */
    public AnalysisScope scope;

    /** Class hierarchy of the scope. */
    public IClassHierarchy cha;

    /** Options used for building the call graph. */
    public AnalysisOptions options;

    /** Cache used for building the call graph. */
    public IAnalysisCacheView cache;

    /** Call graph from the entry method (null until the call graph is built). */
    public CallGraph clGraph;
}
