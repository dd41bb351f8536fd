/*
 * Runs the analysis through runDataFlowAnalysis with settings a caller can supply. These are a
 * flow specification file built from the default one on the classpath, and a plugin of the
 * caller's own. Each test compiles its sample into its own temporary directory, writes any spec
 * file there, and checks the graph's nodes and direct edges. One test only checks how
 * LibMethodFlowSpec reads empty settings, with no analysis. LoadPlugin turns calls of
 * FrameworkSample.load into reads of a named data source.
 */
package eu.telnoro.manta.connector.java.resolver;

import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.DB_STMT;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.DB_STMT_COLUMN;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.DB_STMT_PARAM;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.FIELD;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.STREAM_INPUT;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.STREAM_LOCATION;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.STREAM_OUTPUT;
import static eu.telnoro.manta.connector.java.resolver.AnalysisTestSupport.linked;
import static eu.telnoro.manta.connector.java.resolver.AnalysisTestSupport.nodes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.ipa.callgraph.CallGraph;
import com.ibm.wala.ipa.cha.IClassHierarchy;

import cz.cuni.mff.d3s.manta.Configuration;
import eu.telnoro.manta.connector.java.model.IGraph;
import eu.telnoro.manta.connector.java.model.INode;
import eu.telnoro.manta.connector.java.resolver.analysis.DataEndpointFlowInfo;
import eu.telnoro.manta.connector.java.resolver.analysis.LibMethodFlowSpec;

/** runDataFlowAnalysis called from code: an explicit flow specification file and a caller's own plugin. */
class RunDataFlowAnalysisTest {

    /**
     * Instance field, so JUnit gives each test its own directory and the compiled classes and spec
     * files of different tests stay apart.
     */
    @TempDir
    Path dir;

    /**
     * Reads the bundled default specification as UTF-8 text so tests can filter or extend it. A
     * missing resource leaves in null, and the read then throws.
     */
    static String defaultSpec() throws IOException {
        try (InputStream in = RunDataFlowAnalysisTest.class.getClassLoader().getResourceAsStream("config/LibraryFlowSpec.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The flow graph of the program compiled from source, with the given flow specification file. */
    IGraph analyzeWithSpec(String source, String mainClass, String applicationPrefix, Path spec) throws IOException {
        // Compiles for each call. The spec path goes to the builder as a string, and the first
        // test checks that its rules are used instead of the default file.
        Path scope = AnalysisTestSupport.compile(dir, Paths.get(source));
        Configuration.TEST = false;
        return Main.runDataFlowAnalysis(AnalysisTestSupport.configure(scope, mainClass, MainTest.ENTRY, applicationPrefix)
                .setExternalLibFlowSpecification(spec.toString()).build()).flowGraph;
    }

    @Test
    void explicitSpecificationFileReplacesTheDefault() throws Exception {
        // Drops every PreparedStatement setter rule, so ps.setString(1, name) in App no longer has
        // one. All other lines are written back, one per line.
        Path reduced = Files.write(dir.resolve("spec.txt"), defaultSpec().lines()
                .filter(l -> !l.startsWith("java.sql.PreparedStatement.set:")).collect(Collectors.toList()));

        IGraph graph = analyzeWithSpec("example/src/example/jdbc/App.java", "example.jdbc.App", "example.", reduced);

        // without the setter line the parameter node is gone ...
        assertTrue(graph.getNodes(DB_STMT_PARAM).isEmpty());
        // ... while the other lines of the file still give the queries and their columns
        assertFalse(nodes(graph, DB_STMT, MainTest.COUNT).isEmpty());
        assertFalse(nodes(graph, DB_STMT_COLUMN, "NAME").isEmpty());
    }

    @Test
    void specificationRulesReachViewsOfModifiedArgumentsAndKeyedValues() throws Exception {
        // Appends five rules to the default file. Each rule is a method prefix, a colon, then
        // comma-separated settings. Settings with several values join them with &, as Map.put
        // lists parameters 0 and 1 together with the boxes mapkeys and mapvalues. Map.get is keyed
        // by its parameter 0.
        Path spec = Files.writeString(dir.resolve("spec.txt"), defaultSpec() + String.join("\n",
                "java.util.Collections.copy:propagationMode=infPar2Par,srcParamExprPos=1,tgtParamExprPos=0",
                "java.util.Arrays.asList:viewAction=create,srcParamExprPos=0",
                "java.util.List.toArray([Ljava/lang/Object;):propagationMode=infColl2Par,tgtParamExprPos=0",
                "java.util.Map.put(:propagationMode=infPar2Rcv,srcParamExprPos=0&1,srcParamBox=mapkeys&mapvalues,"
                        + "relKeyParamExprPos=0,relKeyBox=mapkeys",
                "java.util.Map.get(:propagationMode=infColl2Ret,relKeyParamExprPos=0,relKeyBox=mapkeys"));

        IGraph graph = analyzeWithSpec("src/test/resources/samples/plugins/SpecSample.java",
                "samples.plugins.SpecSample", "samples.plugins.", spec);

        Set<INode> stdin = graph.getNodes(STREAM_INPUT);
        // Each of the three writes must get a direct edge from the stdin input nodes.
        for (String out : List.of("java.lang.System.out", "java.lang.System.err", "keyed.txt")) {
            Set<INode> write = nodes(graph, STREAM_LOCATION, out);
            write.retainAll(graph.getNodes(STREAM_OUTPUT));
            assertTrue(linked(graph, stdin, write), "System.in -> " + out);
        }
    }

    @Test
    void emptySpecificationValuesGiveTheDefaults() {
        // Empty settings count as unset: the source parameter box falls back to the single value
        // "default", while the collection element boxes stay null.
        LibMethodFlowSpec spec = new LibMethodFlowSpec(Map.of("srcParamBox", "", "propCollElemBox", ""));
        assertArrayEquals(new String[] {"default"}, spec.getSourceParamBox());
        assertNull(spec.getPropagatedCollectionElementBoxes());
    }

    @Test
    void callerPluginContributesItsDataSources() throws Exception {
        // No spec file is set here, so the default specification applies and the plugin is the
        // only addition.
        Path scope = AnalysisTestSupport.compile(dir, Paths.get("src/test/resources/samples/plugins/FrameworkSample.java"));
        Configuration.TEST = false;

        IGraph graph = Main.runDataFlowAnalysis(AnalysisTestSupport
                .configure(scope, "samples.plugins.FrameworkSample", MainTest.ENTRY, "samples.plugins.")
                .addPlugin(new LoadPlugin()).build()).flowGraph;

        // Exactly one node must carry the data source name, with a direct edge into a field node.
        // A field node must in turn feed a node located at System.out, whether or not it is an
        // output.
        Set<INode> store = nodes(graph, DB_STMT, "people-store");
        Set<INode> fields = graph.getNodes(FIELD);
        assertEquals(1, store.size());
        assertTrue(linked(graph, store, fields), "data source -> field");
        assertTrue(linked(graph, fields, nodes(graph, STREAM_LOCATION, "java.lang.System.out")), "field -> System.out");
    }

    /** Treats FrameworkSample.load(..) as a query of the data source "people-store". */
    public static class LoadPlugin implements FrameworkAnalysisPlugin, DataEndpointFlowInfo {
        /**
         * The plugin needs neither the class hierarchy nor the call graph, so its lifecycle
         * methods do nothing.
         */
        @Override
        public void initialize(IClassHierarchy cha, CallGraph callGraph) {
        }

        @Override
        public void analyzeProgram() {
        }

        @Override
        public boolean canHandleMethod(IMethod mth) {
            // Matches by signature prefix, so every overload of load is handled. A null method is
            // refused before its signature is read.
            return mth != null && mth.getSignature().startsWith("samples.plugins.FrameworkSample.load(");
        }

        @Override
        public MethodEffectsDescription processMethodCall(MethodCallDescription desc) {
            MethodEffectsDescription effects = new MethodEffectsDescription();
            // The call's result flows from this plugin acting as its own data endpoint. Only the
            // result infos and the callback list are set on the effects.
            effects.resultFlowInfos = List.of(this);
            effects.callbackMethodsToAnalyze = List.of(); // the analysis does not accept null here
            return effects;
        }

        @Override
        public Set<String> getAdditionalMethodsRequiredForAnalysis() {
            return Set.of("samples.plugins.FrameworkSample.main([Ljava/lang/String;)V"); // keeps its entry context
        }

        @Override
        public void destroy() {
        }

        @Override
        public Object getDataSourceRep() {
            // This name is the DB_STMT value the test looks up to find the data source node.
            return "people-store";
        }

        @Override
        public boolean isQueryAction() {
            // Together with the update flag below, this marks the call as a read from the data
            // source, not a write.
            return true;
        }

        @Override
        public boolean isUpdateAction() {
            return false;
        }

        @Override
        public Map<String, Set<Object>> getReceiverObjectFieldsMapping() {
            return Map.of("undeclared", Set.of("people-store")); // FrameworkSample has no such field: skipped
        }
    }
}
