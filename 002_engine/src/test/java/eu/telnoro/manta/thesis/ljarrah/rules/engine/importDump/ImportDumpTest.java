/*
 * One in-process Neo4j with the APOC schema procedures, a driver to it and an
 * EmbeddedSessionRepository are shared by every test in the class. They are set up once before the
 * tests and torn down once after them. zipExampleDump builds the zip input and is also called from
 * AppTest. importDump wires ImportDump to DumpService to DumpRepositoryImpl over the shared
 * session repository. The tests check the longest chain in the imported graph and the error raised
 * for a missing file.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.importDump;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.instanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import apoc.schema.Schemas;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.SampleRuleParametersUtils;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.CypherGraphOperationRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.EmbeddedSessionRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.SessionRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.LongestChainsRule.LongestChainsResult;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.rules.LongestChainsRule.LongestChainsRule;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;

/**
 * Imports the example dump (example-dump/*.csv, zipped here) through ImportDump, DumpService and DumpRepositoryImpl.
 */
public class ImportDumpTest {

    private static Neo4j neo4j;
    private static Driver driver;
    private static SessionRepository sessionRepository;

    @BeforeAll
    static void startNeo4j() {
        // DumpRepositoryImpl.init calls apoc.schema.assert
        neo4j = Neo4jBuilders.newInProcessBuilder().withDisabledServer().withProcedure(Schemas.class).build();
        driver = GraphDatabase.driver(neo4j.boltURI(), AuthTokens.none());
        sessionRepository = new EmbeddedSessionRepository(driver);
    }

    @AfterAll
    static void stopNeo4j() {
        // Closed in reverse order of creation: the sessions first, then the driver they came from,
        // then the database. EmbeddedSessionRepository leaves the driver for its caller to close.
        sessionRepository.close();
        driver.close();
        neo4j.close();
    }

    /** Zips the CSV files of the module's example-dump folder into dir, the way a dump is handed to ImportDump. */
    public static Path zipExampleDump(Path dir) throws IOException {
        // The zip is written into the caller's temporary directory, so each test gets its own
        // file.
        Path zip = dir.resolve("example-dump.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip));
             Stream<Path> csvFiles = Files.list(Path.of("example-dump"))) {
            // A Stream is not Iterable; casting the iterator method reference makes it one, so the
            // plain loop can let the IOException from Files.copy propagate.
            for (Path csv : (Iterable<Path>) csvFiles::iterator) {
                // Entries carry only the file name, such as nodes.csv, which DumpService turns
                // into the key nodes; putNextEntry also closes the previous entry.
                out.putNextEntry(new ZipEntry(csv.getFileName().toString()));
                Files.copy(csv, out);
            }
        }
        return zip;
    }

    /**
     * New service objects on each call, all over the shared session repository.
     */
    private static ImportDump importDump() {
        return new ImportDump(new DumpService(new DumpRepositoryImpl(sessionRepository)));
    }

    @Test
    public void importedDumpHoldsTheDemoChain(@TempDir Path dir) throws Exception {
        importDump().run(zipExampleDump(dir).toString());

        // The chain needs the hierarchy, typed ids and numeric revisions of the dump: 20 direct flows at 18.999999.
        CypherGraphOperationRepository graph = new CypherGraphOperationRepository(sessionRepository);
        // 21 traversed nodes are the 20 direct flows plus the start node, so indices 0, 8 and 20
        // are the first node, the ninth node and the last node.
        List<LongestChainsResult> chains = new LongestChainsRule(sessionRepository, graph)
                .evaluate(SampleRuleParametersUtils.initLongestChainsRuleParameters()).getResults();
        assertThat(chains, hasSize(1));
        List<String> paths = chains.get(0).getTraversedNodes().stream().map(graph::getNodePathString).toList();
        assertThat(paths, hasSize(21));
        assertThat(List.of(paths.get(0), paths.get(8), paths.get(20)), contains("/Oracle/crm/CRM/CUSTOMER/GENDER_CODE",
                "/Hive/demo/dwh/cd_gender/gender_key", "/Oracle/reporting/RPT/V_GENDER_SEGMENTS/GENDER_KEY"));
    }

    @Test
    public void missingDumpFileFailsTheImport() {
        // Any RuntimeException passes, as long as its direct cause is the FileNotFoundException
        // from opening the path.
        RuntimeException e = assertThrows(RuntimeException.class, () -> importDump().run("no/such/dump.zip"));
        assertThat(e.getCause(), instanceOf(FileNotFoundException.class));
    }
}
