/*
 * Analyses the example program once before all tests and keeps its flow graph in a static field
 * that the graph tests read. The other tests drive the command-line Main.main with access-path
 * files, or render the graph to DOT, PDF and SVG. Node sets come from attribute values, and linked
 * checks for one direct edge from any node of the first set to any node of the second. The
 * command, write and values helpers narrow or flatten those sets. The values helper is also used
 * by the library plugin tests.
 */
package eu.telnoro.manta.connector.java.resolver;

import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.DB_CONNECTION;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.DB_STMT;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.DB_STMT_COLUMN;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.DB_STMT_PARAM;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.STREAM_INPUT;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.STREAM_LOCATION;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.STREAM_OUTPUT;
import static eu.telnoro.manta.connector.java.resolver.AnalysisTestSupport.linked;
import static eu.telnoro.manta.connector.java.resolver.AnalysisTestSupport.nodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cz.cuni.mff.d3s.manta.Configuration;
import eu.telnoro.manta.connector.java.model.IGraph;
import eu.telnoro.manta.connector.java.model.INode;
import eu.telnoro.manta.connector.java.resolver.visualizer.DotGraphUtil;
import eu.telnoro.manta.connector.java.resolver.visualizer.FlowEdgeDecorator;
import eu.telnoro.manta.connector.java.resolver.visualizer.FlowNodeDecorator;

/** Main on the example program (example/src/example/jdbc/App.java) and the flow graph it yields. */
class MainTest {
    /**
     * JVM method descriptor of main: one String array parameter and a void result. Joined with a
     * class name, it picks the entry method.
     */
    static final String ENTRY = "main([Ljava/lang/String;)V";
    static final String QUERY = "SELECT NAME, AGE FROM PERSON WHERE NAME = ?";
    static final String COUNT = "SELECT COUNT(*) FROM PERSON";

    @TempDir
    static Path dir;
    static Path scope;
    static IGraph graph;

    @BeforeAll
    static void analyzeExample() throws IOException {
        // scope is kept for runMain as well, so the command-line tests depend on this setup having
        // run.
        scope = AnalysisTestSupport.compile(dir, Paths.get("example/src/example/jdbc/App.java"));
        Configuration.TEST = false;
        graph = Main.runDataFlowAnalysis(
                AnalysisTestSupport.configure(scope, "example.jdbc.App", ENTRY, "example.").build()).flowGraph;
    }

    @AfterAll
    static void leaveTestMode() {
        Configuration.TEST = false; // Main.main switches it on for the whole JVM
    }

    /**
     * Passes the same scope, exclusions, main class, entry descriptor and application prefix as
     * the in-process run, with the access-path file last. The empty strings are passed as they
     * stand.
     */
    static void runMain(Path accessPaths) {
        Main.main(new String[] {scope.toString(), AnalysisTestSupport.EXCLUSIONS.toString(), "",
                "example.jdbc.App", ENTRY, "example.", "", accessPaths.toString()});
    }

    @Test
    void mainChecksTheExampleAccessPathsAndRendersTheGraph() throws IOException {
        // Old files are deleted first so the size checks prove this run wrote them. A missing file
        // makes Files.size throw rather than the assert fail.
        Path img = Paths.get("target/img/App");
        for (String ext : List.of("dot", "pdf", "svg")) {
            Files.deleteIfExists(img.resolve("main." + ext));
        }
        runMain(Paths.get("example/accesspaths.txt"));
        for (String ext : List.of("dot", "pdf", "svg")) {
            assertTrue(Files.size(img.resolve("main." + ext)) > 0, ext);
        }
    }

    @Test
    void renderingsLandNextToTheDotFileWithTheClusterFont() throws IOException {
        Path dot = dir.resolve("graphs.dot.d/flow.dot");
        // The last argument puts every node into one cluster labelled "all". The SVG check expects
        // that label in bold 7-point Arial, and the PDF and SVG must sit beside flow.dot under the
        // same base name.
        DotGraphUtil.dotify(graph, new FlowNodeDecorator(), new FlowEdgeDecorator(), "clusters", dot.toString(), "dot",
                node -> "all");
        assertTrue(Files.exists(dot.resolveSibling("flow.pdf")));
        String svg = Files.readString(dot.resolveSibling("flow.svg"));
        assertTrue(svg.contains("font-family=\"Arial Bold\" font-size=\"7.00\">all</text>"), svg);
    }

    @Test
    void mainFailsNamingThePathThatDoesNotHold() throws IOException {
        // App reads only NAME and AGE from its result set, so a path ending in column SURNAME
        // cannot hold.
        String wrong = "mth#example.jdbc.App.main([Ljava/lang/String;)V->pp#201->flow->local11->rs->cid#SURNAME";
        // Keeps the first line of the real access-path file so the run gets past it and fails on
        // the added line.
        Path file = Files.write(dir.resolve("wrong.txt"),
                List.of(Files.readAllLines(Paths.get("example/accesspaths.txt")).get(0), wrong));
        IllegalStateException ex = assertThrows(IllegalStateException.class, () -> runMain(file));
        // The failure arrives wrapped: the thrown exception's cause carries the message naming the
        // path.
        assertEquals("test " + wrong + " failed", ex.getCause().getMessage());
    }

    @Test
    void graphHasTheDatabaseAndStreamEndpoints() {
        // Traced from App: the default URL, the count and name queries, and parameter "1" from the
        // single placeholder. Columns are "1" from countRs.getInt(1) plus NAME and AGE. Writes go
        // to System.out and to the FileWriter on report.txt.
        assertEquals(Set.of("jdbc:h2:mem:people"), values(graph.getNodes(DB_CONNECTION), DB_CONNECTION));
        assertEquals(Set.of(COUNT, QUERY), values(graph.getNodes(DB_STMT), DB_STMT));
        assertEquals(Set.of(QUERY), values(graph.getNodes(DB_STMT_PARAM), DB_STMT));
        assertEquals(Set.of("1"), values(graph.getNodes(DB_STMT_PARAM), DB_STMT_PARAM));
        assertEquals(Set.of("1", "NAME", "AGE"), values(graph.getNodes(DB_STMT_COLUMN), DB_STMT_COLUMN));
        assertEquals(Set.of("java.lang.System.in"), values(graph.getNodes(STREAM_INPUT), STREAM_LOCATION));
        assertEquals(Set.of("java.lang.System.out", "report.txt"),
                values(graph.getNodes(STREAM_OUTPUT), STREAM_LOCATION));
    }

    @Test
    void graphLinksStdinThroughTheDatabaseToTheOutputs() {
        Set<INode> stdin = graph.getNodes(STREAM_INPUT);
        Set<INode> param = graph.getNodes(DB_STMT_PARAM);
        // Only the command node itself, since parameter and column nodes carry the query text as
        // DB_STMT too.
        Set<INode> query = command(QUERY);
        Set<INode> name = nodes(graph, DB_STMT_COLUMN, "NAME");
        Set<INode> age = nodes(graph, DB_STMT_COLUMN, "AGE");
        Set<INode> stdout = write("java.lang.System.out");
        Set<INode> report = write("report.txt");

        assertTrue(linked(graph, stdin, param), "stdin -> parameter");
        assertTrue(linked(graph, param, query), "parameter -> query");
        assertTrue(linked(graph, nodes(graph, DB_CONNECTION, "jdbc:h2:mem:people"), command(COUNT)),
                "connection -> count");
        for (Set<INode> column : List.of(name, age)) {
            assertTrue(linked(graph, query, column), "query -> column");
            assertTrue(linked(graph, column, stdout), "column -> System.out");
            assertTrue(linked(graph, column, report), "column -> report.txt");
        }
        // The count reaches System.out through println of "persons: " plus column 1.
        assertTrue(linked(graph, command(COUNT), nodes(graph, DB_STMT_COLUMN, "1")), "count -> column 1");
        assertTrue(linked(graph, nodes(graph, DB_STMT_COLUMN, "1"), stdout), "column 1 -> System.out");
        // linked sees only single edges, so this rules out a direct edge from stdin to a
        // System.out node.
        assertFalse(linked(graph, stdin, stdout), "the name read is not printed");
    }

    /** SQL command nodes (not parameters or result columns) of the given text. */
    static Set<INode> command(String sql) {
        return nodes(graph, DB_STMT, sql).stream()
                .filter(n -> !n.hasAttribute(DB_STMT_PARAM) && !n.hasAttribute(DB_STMT_COLUMN))
                .collect(Collectors.toSet());
    }

    /**
     * Matching the location alone could also return nodes that are not outputs, so the set is
     * narrowed to writes.
     */
    static Set<INode> write(String location) {
        Set<INode> writes = nodes(graph, STREAM_LOCATION, location);
        writes.retainAll(graph.getNodes(STREAM_OUTPUT));
        return writes;
    }

    /**
     * Flattens the attribute values of all given nodes into one set, so a value shared by several
     * nodes appears once.
     */
    static Set<Object> values(Set<INode> nodes, String attribute) {
        return nodes.stream().flatMap(n -> n.getAttributeValues(attribute).stream()).collect(Collectors.toSet());
    }
}
