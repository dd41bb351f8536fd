/*
 * Compiles three sample programs once into a shared temporary directory, then runs the full
 * data-flow analysis with each sample's main as entry and checks the resulting flow graph. Nodes
 * are picked by attribute value with nodes() and narrowed with set operations. They are then
 * compared with linked(), which only looks for one direct edge from a node of the first set to a
 * node of the second. compileSamples must have set the static scope before analyze runs. The entry
 * descriptor and the values helper come from MainTest.
 */
package eu.telnoro.manta.connector.java.resolver;

import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.DB_CONNECTION;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.DB_CONNECTION_USER;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.DB_STMT;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.DB_STMT_COLUMN;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.DB_STMT_PARAM;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.ENTRYPOINT;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.ENTRYPOINT_DATA;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.STREAM_INPUT;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.STREAM_LOCALLY_DEFINED_CONTENTS;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.STREAM_LOCATION;
import static eu.telnoro.manta.connector.java.model.flowgraph.AttributeNames.STREAM_OUTPUT;
import static eu.telnoro.manta.connector.java.resolver.AnalysisTestSupport.linked;
import static eu.telnoro.manta.connector.java.resolver.AnalysisTestSupport.nodes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cz.cuni.mff.d3s.manta.Configuration;
import eu.telnoro.manta.connector.java.model.IGraph;
import eu.telnoro.manta.connector.java.model.INode;

/** What each library plugin contributes to the flow graph of its sample in samples/plugins. */
class LibraryPluginsTest {
    /**
     * The command has two placeholders, so the analysis should report parameter indexes 1 and 2
     * for it and no others.
     */
    static final String UPDATE = "UPDATE ORDERS SET STATE = ? WHERE ID = ?";

    /**
     * Static, so the one directory filled before all tests is shared by every test in the class.
     */
    @TempDir
    static Path dir;
    static Path scope;

    @BeforeAll
    static void compileSamples() throws IOException {
        Path samples = Paths.get("src/test/resources/samples/plugins");
        scope = AnalysisTestSupport.compile(dir, samples.resolve("JdbcSample.java"),
                samples.resolve("StreamSample.java"), samples.resolve("CoreSample.java"));
    }

    /**
     * The main class joins the shared package to the simple name. For example, "JdbcSample" gives
     * samples.plugins.JdbcSample. Only classes under samples.plugins. count as application code.
     */
    static IGraph analyze(String sample) {
        // Reset before every run because the flag is static and another test class in the same JVM
        // may have left it set.
        Configuration.TEST = false;
        return Main.runDataFlowAnalysis(AnalysisTestSupport.configure(scope, "samples.plugins." + sample,
                MainTest.ENTRY, "samples.plugins.").build()).flowGraph;
    }

    @Test
    void jdbcPluginGivesConnectionCommandsParametersAndColumns() {
        IGraph g = analyze("JdbcSample");
        // The user value can sit on statement nodes too. Removing every DB_STMT node leaves the
        // connection node, and the assert expects exactly one.
        Set<INode> connection = nodes(g, DB_CONNECTION_USER, "scott");
        connection.removeAll(g.getNodes(DB_STMT));
        assertEquals(1, connection.size());
        assertEquals(Set.of("jdbc:h2:mem:shop"), connection.iterator().next().getAttributeValues(DB_CONNECTION));

        // the DELETE text is concatenated at run time from a constant and a variable
        Set<INode> commands = g.getNodes(DB_STMT).stream()
                .filter(n -> !n.hasAttribute(DB_STMT_PARAM) && !n.hasAttribute(DB_STMT_COLUMN))
                .collect(Collectors.toSet());
        // Parameter and column nodes also carry DB_STMT, which is why the filter keeps only nodes
        // with neither attribute. values merges duplicates, so three texts may come from more than
        // three nodes.
        assertEquals(Set.of("SELECT ID FROM ORDERS", UPDATE, "DELETE FROM CART"), MainTest.values(commands, DB_STMT));
        // Every command needs a direct edge from the single connection node. The node's name is
        // the failure message.
        commands.forEach(c -> assertTrue(linked(g, connection, Set.of(c)), c.getName()));

        Set<INode> params = g.getNodes(DB_STMT_PARAM);
        // Both parameter nodes name the same command, so the flattened set holds just the UPDATE
        // text.
        assertEquals(Set.of(UPDATE), MainTest.values(params, DB_STMT));
        assertEquals(Set.of("1", "2"), MainTest.values(params, DB_STMT_PARAM));
        // Indexes follow placeholder order in the SQL: "1" is the STATE placeholder of UPDATE and
        // "2" the ID placeholder.
        Set<INode> state = nodes(g, DB_STMT_PARAM, "1");
        Set<INode> id = nodes(g, DB_STMT_PARAM, "2");
        Set<INode> column = nodes(g, DB_STMT_COLUMN, "1"); // its index is computed: first + 1
        assertTrue(linked(g, state, commands) && linked(g, id, commands), "parameters -> update");
        assertTrue(linked(g, nodes(g, DB_STMT, "SELECT ID FROM ORDERS"), column), "query -> column 1");
        // A value read from the SELECT result feeds the ID parameter, so data crosses from one
        // statement into the other.
        assertTrue(linked(g, column, id), "column 1 -> parameter 2");
        assertFalse(linked(g, column, state), "parameter 1 is a constant");
    }

    @Test
    void streamPluginGivesFileAndMemoryEndpoints() {
        IGraph g = analyze("StreamSample");
        Set<INode> reads = g.getNodes(STREAM_INPUT);
        Set<INode> writes = g.getNodes(STREAM_OUTPUT);
        // nodes() builds a new set on each call, so the two in.csv sets can be narrowed in
        // opposite ways. One keeps the read nodes; the other keeps the in.csv nodes that are not
        // reads.
        Set<INode> csvRead = nodes(g, STREAM_LOCATION, "in.csv");
        csvRead.retainAll(reads);
        Set<INode> csvOpen = nodes(g, STREAM_LOCATION, "in.csv");
        csvOpen.removeAll(reads);
        // new File("out", "copy.csv") joins its parts, the wrappers keep the location
        Set<INode> copyWrite = nodes(g, STREAM_LOCATION, "out/copy.csv");
        copyWrite.retainAll(writes);
        Set<INode> memoryRead = nodes(g, STREAM_LOCALLY_DEFINED_CONTENTS, "mode=fast");
        memoryRead.retainAll(reads);
        // System.err is found by its entrypoint value rather than a stream location, then kept
        // only where it is written.
        Set<INode> errWrite = nodes(g, ENTRYPOINT, "__ENTRYPOINT_SYSTEM_ERR__");
        errWrite.retainAll(writes);

        assertTrue(linked(g, csvOpen, csvRead), "open in.csv -> read");
        assertTrue(linked(g, csvRead, copyWrite), "in.csv -> out/copy.csv");
        assertTrue(linked(g, memoryRead, errWrite), "StringReader contents -> System.err");
        // Only a direct edge is ruled out, since linked checks single edges, not longer paths.
        assertFalse(linked(g, csvRead, errWrite));
    }

    @Test
    void coreJavaPluginCarriesDataThroughNumbersStringsAndCollections() {
        IGraph g = analyze("CoreSample");
        // Standard streams are matched by the qualified field name as location plus direction, so
        // stdin means only the input side of System.in.
        Set<INode> stdin = nodes(g, STREAM_LOCATION, "java.lang.System.in");
        stdin.retainAll(g.getNodes(STREAM_INPUT));
        Set<INode> stdout = nodes(g, STREAM_LOCATION, "java.lang.System.out");
        stdout.retainAll(g.getNodes(STREAM_OUTPUT));
        Set<INode> log = nodes(g, STREAM_LOCATION, "run.log");
        log.retainAll(g.getNodes(STREAM_OUTPUT));

        // parseInt, String.valueOf, List.add/get, toUpperCase, Map.put/get carry the number read ...
        assertTrue(linked(g, stdin, stdout), "System.in -> System.out");
        // ... but Map.get returns the map's values, not its key (args[0])
        assertFalse(linked(g, g.getNodes(ENTRYPOINT_DATA), stdout), "map key -> System.out");
        // values = new ArrayList<>() ends its being a view of the map: what it gets stays out of the map
        assertFalse(linked(g, stdin, nodes(g, STREAM_LOCATION, "java.lang.System.err")), "System.in -> System.err");
        // the file name's concrete value passes String.strip
        assertEquals(1, log.size());
    }
}
