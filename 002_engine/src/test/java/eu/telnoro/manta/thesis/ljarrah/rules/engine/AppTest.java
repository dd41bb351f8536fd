/*
 * Two end-to-end tests of App.main. The first starts an in-process Neo4j with the APOC schema
 * procedures and zips the example dump. It passes the server's Bolt URI through the neo4j.uri
 * system property and captures System.err while App runs. It then checks the node count in the
 * database and expected lines in the captured log. The second test points App at a missing dump
 * and expects IllegalStateException. Both tests undo their changes to global JVM state in finally
 * blocks.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertThrows;

import apoc.schema.Schemas;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.importDump.ImportDumpTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Session;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;

/**
 * Runs App on the example dump against a Neo4j whose Bolt URI reaches ServerSessionRepository as the setting neo4j.uri.
 */
public class AppTest {

    @Test
    public void appImportsTheDumpAndLogsAFindingOfEveryRule(@TempDir Path dir) throws Exception {
        Path zip = ImportDumpTest.zipExampleDump(dir);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        try (Neo4j neo4j = Neo4jBuilders.newInProcessBuilder().withDisabledServer().withProcedure(Schemas.class).build()) {
            System.setProperty("neo4j.uri", neo4j.boltURI().toString());
            // App logs its reports (slf4j-simple) and prints any exception to System.err
            System.setErr(new PrintStream(log, true, UTF_8));
            // The finally restores System.err and clears the property even when App throws, so
            // later tests see neither the capture nor this server's URI.
            try {
                App.main(new String[]{"--dump-path", zip.toString()});
            } finally {
                System.setErr(stderr);
                System.clearProperty("neo4j.uri");
            }
            try (Driver driver = GraphDatabase.driver(neo4j.boltURI(), AuthTokens.none()); Session session = driver.session()) {
                assertThat(session.run("MATCH (n:GeneralNode) RETURN count(n)").single().get(0).asInt(), is(79));
            }
        }
        // The log is read only after App has returned and the server is closed, so the capture
        // holds all of App's output.
        String out = log.toString(UTF_8);
        for (String finding : new String[]{"Dump import: SUCCESS", "Count: 4 -- /Hive/demo/stage/stg_customer",
                "|- To:   /Hive HiveQL/demo/dwh/HISTORIZATION/hist_cd_gender.hql", "-- /Oracle/legacy (type: Database",
                "Length: 20", "PROCESS_DEPENDENCY", "Rules engine finished"}) {
            assertThat(out, containsString(finding));
        }
        // App prints any exception to System.err, so an exception it catches itself still fails
        // the test here.
        assertThat(out, not(containsString("Exception")));
    }

    @Test
    public void appFailsBeforeTheRulesWhenTheDumpIsMissing(@TempDir Path dir) {
        // No server is reachable there: the rules, if run, would only print their failure
        System.setProperty("neo4j.uri", "bolt://localhost:1");
        try {
            // A relative path under the temporary directory that is never created, so opening the
            // dump fails.
            assertThrows(IllegalStateException.class, () -> App.main(new String[]{"--dump-path", dir.resolve("missing.zip").toString()}));
        } finally {
            System.clearProperty("neo4j.uri");
        }
    }
}
