package eu.telnoro.manta.connector.java.resolver;

import cz.cuni.mff.d3s.manta.Configuration;
import cz.cuni.mff.d3s.manta.wala.StaticAnalysisContext;
import cz.cuni.mff.d3s.manta.wala.WALAUtils;

import eu.telnoro.manta.connector.java.resolver.analysis.InvocationContext;
import eu.telnoro.manta.connector.java.resolver.analysis.MethodFlowSummary;
import eu.telnoro.manta.connector.java.resolver.analysis.SymbolicFlowInfoAnalysis;
import eu.telnoro.manta.connector.java.resolver.analysis.TestBaseContext;
import eu.telnoro.manta.connector.java.resolver.analysis.TestBaseUtils;
import eu.telnoro.manta.connector.java.resolver.libplugins.CoreJavaLibraryPlugin;
import eu.telnoro.manta.connector.java.resolver.libplugins.InputOutputLibraryPlugin;
import eu.telnoro.manta.connector.java.resolver.libplugins.jdbcapi.JDBCLibraryPlugin;
import eu.telnoro.manta.connector.java.resolver.visualizer.AnalysisResultsVisualizer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Entry point running the data flow analysis with the registered library plugins.
 */
public class Main {
    /*
     * Main arguments examined from args:
     * - scope file location
     * - exclusion file location
     * - flow specification file (of Java methods)
     * - main class name
     * - main method name&description
     * - application package prefixes (comma-separated list)
     * - library package prefixes (comma-separated list)
     * - test resources file name (optional)
     */
    public static void main(String[] args) {
        // args[0] to args[6] are required; args[7] is optional.
        Configuration cfg = new Configuration();

        cfg.walaScopeFilePath = args[0];
        cfg.walaExclusionFilePath = args[1];
        cfg.externalFlowSpecFilePath = args[2];
        cfg.targetMainClassName = args[3];
        cfg.targetEntryMethodNameDesc = args[4];

        // "com.a,com.b" gives two prefixes; trailing empty items are dropped by split.
        for (String apf : args[5].split(",")) {
            cfg.applicationPackagePrefixes.add(apf);
        }

        for (String lpf : args[6].split(",")) {
            cfg.ignoredLibraryPackagePrefixes.add(lpf);
        }

        // test values
        if (args.length > 7) {
            cfg.testResourcesFileName = args[7];
        }

        // Always set on this path, so method summaries are printed, the graph is written to a .dot
        // file, and tests run when a resource file is given.
        Configuration.TEST = true;

        runDataFlowAnalysis(cfg);
    }

    /**
     * Perform static analysis according to the specified configuration.
     *
     * @param cfg parameters for the analysis.
     */
    public static ResultContainer runDataFlowAnalysis(Configuration cfg) {
        ResultContainer resCntr = new ResultContainer();
        StaticAnalysisContext staCtx;
        try {
            // manually register specific plugins for processing well-known libraries
            registerLibraryPlugins(cfg);

            cfg.makeWellFormed();

            staCtx = TaskExecutor.compute("init library", () -> WALAUtils.initLibrary(cfg));

            TaskExecutor.run("build call graph", () -> WALAUtils.buildCallGraphPointers(staCtx));

        } catch(Exception ex) {
            // Since the catch always throws, staCtx is definitely assigned once control gets past
            // this block.
            throw new IllegalStateException("preparation failed", ex);
        }

        SymbolicFlowInfoAnalysis symbAnalysis = new SymbolicFlowInfoAnalysis(cfg, staCtx);
        ImmutablePair<Map<String, Map<InvocationContext, MethodFlowSummary>>, Set<String>> symbResPair;
        try {
            symbResPair = TaskExecutor.computeWithArg("analyze program", sa -> sa.analyzeProgram(), symbAnalysis);
        } catch(Exception ex) {
            throw new IllegalStateException("static analysis failed", ex);
        }
        if (Configuration.TEST) {
        	symbAnalysis.printMethodSummaries(true);
        }

        Map<String, Map<InvocationContext, MethodFlowSummary>> mthSig2InvokeCtxSummary = symbResPair.getLeft();
        resCntr.ignoredLibraryMethods = symbResPair.getRight();

        // produce the flow graph
        try {
            resCntr.flowGraph = AnalysisResultsVisualizer.createGraph(mthSig2InvokeCtxSummary);
            if (Configuration.TEST) {
                // For class "com.x.App" and method "main([Ljava/lang/String;)V", the path is
                // "target/img/App/main.dot": everything up to the last dot is dropped, and
                // everything from the first "(" on.
                AnalysisResultsVisualizer.visualize(String.format("target/img/%s/%s.dot",
                                cfg.targetMainClassName.replaceAll(".*\\.", ""), cfg.targetEntryMethodNameDesc.replaceAll("\\(.*", "")),
                        resCntr.flowGraph);
            }
        } catch(Exception ex) {
            throw new IllegalStateException("graph construction or visualization failed", ex);
        }

        // run the tests if any
        if (Configuration.TEST && cfg.testResourcesFileName != null) {
            try {
                List<String> testAccessPaths = TestBaseUtils.loadTestAccessPaths(cfg.testResourcesFileName);

                TestBaseContext testCtx = new TestBaseContext();

                for (String accPathStr : testAccessPaths) {
                    List<String> accessPath = TestBaseUtils.decomposeAccessPathStringRep(accPathStr);

                    // Get the name of the method that should be first element of the access path.
                    String mthSig = accessPath.remove(0).substring(4);

                    Map<InvocationContext, MethodFlowSummary> invCtx2Summ = mthSig2InvokeCtxSummary.get(mthSig);

                    boolean testRes = TestBaseUtils.exploreAccessPathForCtxMethod(accessPath, invCtx2Summ, testCtx);
                    // The first failing path stops the run, and the remaining paths are not
                    // checked.
                    if (!testRes) {
                        throw new Exception("test " + accPathStr + " failed");
                    }
                }
            } catch(Exception ex) {
                throw new IllegalStateException("test execution failed", ex);
            }
        }
        return resCntr;
    }

    /**
     * Fills the cfg structure with mapping of library plugin names onto their main classes.
     *
     * @param cfg the configuration where the library plugins are registered
     */
    public static void registerLibraryPlugins(Configuration cfg) {
        cfg.pluginName2MainClass.put("lib:jdbcapi", JDBCLibraryPlugin.class.getName());
        cfg.pluginName2MainClass.put("lib:corejava", CoreJavaLibraryPlugin.class.getName());
        cfg.pluginName2MainClass.put("lib:streamio", InputOutputLibraryPlugin.class.getName());
    }
}
