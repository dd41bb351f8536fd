package eu.telnoro.manta.thesis.ljarrah.rules.engine;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.EmbeddedSessionRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.SampleGraphCreationRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.SessionRepository;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepare embedded Neo4j database methods, with a few global test repositories provided. Also prepare sample
 * revision values.
 */
public class TestDatabaseRepository {

    /**
     * LOGGER usable for debugging.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TestDatabaseRepository.class);

    // embedded Neo4j database variables
    protected static Neo4j neo4j;
    /**
     * These are static, so one database, driver and session repository serve all tests of a class.
     * They are set once in the BeforeAll method and reused.
     */
    protected static Driver driver;
    protected static SessionRepository sessionRepository;

    // revision stamps used in tests
    protected static final Double REVISION_1_000000 = 1.0;
    protected static final Double REVISION_2_000000 = 2.0;
    protected static final Double REVISION_2_999999 = 2.999999;

    // helper revision intervals for easy work
    protected static final RevisionInterval REVISION_INTERVAL_1_0 =
            new RevisionInterval(REVISION_1_000000);
    protected static final RevisionInterval REVISION_INTERVAL_2_0 =
            new RevisionInterval(REVISION_2_000000);

    /**
     * Create new embedded database that runs during tests in this profile. And create session with active transaction.
     */
    @BeforeAll
    static void initNeo4j() {
        // set embedded Neo4j database for testing
        neo4j = Neo4jBuilders.newInProcessBuilder()
                .withDisabledServer()
                .build();
        // create driver connected to the embedded database
        driver = GraphDatabase.driver(neo4j.boltURI(), AuthTokens.none());

        // create session
        sessionRepository = new EmbeddedSessionRepository(driver);
    }

    /**
     * Stops the driver and the embedded Neo4j database instance.
     */
    @AfterAll
    static void stopNeo4j() {
        // The driver is closed before the database so its connections end while the server is
        // still running.
        driver.close();
        neo4j.close();
    }

    /**
     * Clean the database (the active transaction) before each test to make sure it is empty. Transaction run gives
     * no result.
     */
    @BeforeEach
    void cleanDatabase() {
        // DETACH DELETE also removes relationships, whereas a plain DELETE fails on any node that
        // still has them. It runs in the active transaction, so every graph builder below starts
        // from an empty graph in that transaction.
        sessionRepository.getActiveTransaction().run("MATCH (n) DETACH DELETE n");
    }

    /**
     * Close the active transaction after each test.
     */
    @AfterEach
    void closeTransaction() {
        // This pairs with the cleanup above, so every test ends by closing the transaction it
        // used.
        sessionRepository.getActiveTransaction().close();
    }

    // test graphs generation using the SampleGraphCreationRepository class

    /**
     * Creates the basic test graph with its revision committed.
     * Delegates to {@link SampleGraphCreationRepository} class.
     */
    protected void createBasicGraph() {
        // The protected entry always commits the revision. The uncommitted variant is private, so
        // only this class can build the graph without a commit.
        createBasicGraph(true);
    }

    /**
     * Creates the basic test graph. If commit boolean is set to true, the revision of the created nodes and
     * relations will be committed.
     */
    private void createBasicGraph(boolean commitRevision) {
        SampleGraphCreationRepository.createBasicGraph(sessionRepository.getActiveTransaction(), commitRevision);
    }

    /**
     * Creates a test graph of several resources, each with databases, tables and columns, linked by flows.
     * Columns are named by their position in the hierarchy, e.g.: res2db1t3c1
     * Generated with {@link SampleGraphCreationRepository} class.
     */
    protected void createMultiResourceGraph() {
        SampleGraphCreationRepository.createMultiResourceGraph(sessionRepository.getActiveTransaction());
    }

    /**
     * Creates the extended test graph.
     *
     * Delegates to {@link SampleGraphCreationRepository} class.
     */
    protected void createExtendedGraph() {
        SampleGraphCreationRepository.createExtendedGraph(sessionRepository.getActiveTransaction());
    }
}
