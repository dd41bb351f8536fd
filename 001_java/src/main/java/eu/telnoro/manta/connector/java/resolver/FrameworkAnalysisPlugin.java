/*
 * Contract for plugins that model framework-specific methods in a WALA-based analysis. A plugin
 * receives the class hierarchy and call graph and reports which methods it handles. For a handled
 * call it turns a MethodCallDescription into a MethodEffectsDescription holding the result flows
 * and the callback methods still to analyze.
 */
package eu.telnoro.manta.connector.java.resolver;

import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.cha.IClassHierarchy;

import cz.cuni.mff.d3s.manta.common.ProgramPoint;

import eu.telnoro.manta.connector.java.resolver.analysis.DataEndpointFlowInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface FrameworkAnalysisPlugin {

    void initialize(IClassHierarchy cha,
                    CallGraph callGraph);

    void analyzeProgram();

    boolean canHandleMethod(IMethod mth);


    MethodEffectsDescription processMethodCall(MethodCallDescription desc);

    /**
     * By default a plugin supplies no argument data: it answers false here and returns an empty
     * flow list below.
     */
    default boolean canProvideArgument(IMethod mth, int argIdx) {
        return false;
    }

    default List<DataEndpointFlowInfo> getArgumentFlowInformation(IMethod mth,
                                                                  int argIdx) {
        return Collections.emptyList();
    }

    Set<String> getAdditionalMethodsRequiredForAnalysis();

    void destroy();


    class MethodCallDescription {
        public ProgramPoint callSiteLocation;
        public IMethod methodObj;
        public String receiverObjTypeName;
        /**
         * Attribute maps go from attribute name to its set of values.
         */
        public Map<String, Set<Object>> receiverAttrs;
        public List<String> argumentTypeNames;
        public List<Map<String, Set<Object>>> argumentAttrs;
        public String returnTypeName;
        public Map<String, List<DataEndpointFlowInfo>> callbackMthSig2FlowInfo;
    }

    class MethodEffectsDescription {
        public List<DataEndpointFlowInfo> resultFlowInfos;
        public List<String> callbackMethodsToAnalyze;
    }
}
