package eu.telnoro.manta.connector.java.resolver;

import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.DB_STMT;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.DB_STMT_COLUMN;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.DB_STMT_PARAM;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.FIELD;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.STREAM_LOCATION;
import static eu.telnoro.manta.connector.java.resolver.AnalysisTestSupport.linked;
import static eu.telnoro.manta.connector.java.resolver.AnalysisTestSupport.nodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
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

/** runDataFlowAnalysis called from code: an explicit flow specification file and a caller's own plugin. */
class RunDataFlowAnalysisTest {

    @TempDir
    Path dir;

    @Test
    void explicitSpecificationFileReplacesTheDefault() throws Exception {
        String spec;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config/LibraryFlowSpec.txt")) {
            spec = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path reduced = Files.write(dir.resolve("spec.txt"), spec.lines()
                .filter(l -> !l.startsWith("java.sql.PreparedStatement.set:")).collect(Collectors.toList()));
        Path scope = AnalysisTestSupport.compile(dir, Paths.get("example/src/example/jdbc/App.java"));
        Configuration.TEST = false;

        IGraph graph = Main.runDataFlowAnalysis(AnalysisTestSupport
                .configure(scope, "example.jdbc.App", MainTest.ENTRY, "example.")
                .setExternalLibFlowSpecification(reduced.toString()).build()).flowGraph;

        // without the setter line the parameter node is gone ...
        assertTrue(graph.getNodes(DB_STMT_PARAM).isEmpty());
        // ... while the other lines of the file still give the queries and their columns
        assertFalse(nodes(graph, DB_STMT, MainTest.COUNT).isEmpty());
        assertFalse(nodes(graph, DB_STMT_COLUMN, "NAME").isEmpty());
    }

    @Test
    void callerPluginContributesItsDataSources() throws Exception {
        Path scope = AnalysisTestSupport.compile(dir, Paths.get("src/test/resources/samples/plugins/FrameworkSample.java"));
        Configuration.TEST = false;

        IGraph graph = Main.runDataFlowAnalysis(AnalysisTestSupport
                .configure(scope, "samples.plugins.FrameworkSample", MainTest.ENTRY, "samples.plugins.")
                .addPlugin(new LoadPlugin()).build()).flowGraph;

        Set<INode> store = nodes(graph, DB_STMT, "people-store");
        Set<INode> fields = graph.getNodes(FIELD);
        assertEquals(1, store.size());
        assertTrue(linked(graph, store, fields), "data source -> field");
        assertTrue(linked(graph, fields, nodes(graph, STREAM_LOCATION, "java.lang.System.out")), "field -> System.out");
    }

    /** Treats FrameworkSample.load(..) as a query of the data source "people-store". */
    public static class LoadPlugin implements FrameworkAnalysisPlugin, DataEndpointFlowInfo {
        @Override
        public void initialize(IClassHierarchy cha, CallGraph callGraph) {
        }

        @Override
        public void analyzeProgram() {
        }

        @Override
        public boolean canHandleMethod(IMethod mth) {
            return mth != null && mth.getSignature().startsWith("samples.plugins.FrameworkSample.load(");
        }

        @Override
        public MethodEffectsDescription processMethodCall(MethodCallDescription desc) {
            MethodEffectsDescription effects = new MethodEffectsDescription();
            effects.resultFlowInfos = List.of(this);
            effects.callbackMethodsToAnalyze = List.of(); // the analysis does not accept null here
            return effects;
        }

        @Override
        public Set<String> getAdditionalMethodsRequiredForAnalysis() {
            return Set.of();
        }

        @Override
        public void destroy() {
        }

        @Override
        public Object getDataSourceRep() {
            return "people-store";
        }

        @Override
        public boolean isQueryAction() {
            return true;
        }

        @Override
        public boolean isUpdateAction() {
            return false;
        }
    }
}
