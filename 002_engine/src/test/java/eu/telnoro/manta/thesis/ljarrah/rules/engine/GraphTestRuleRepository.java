/*
 * Base class for rule tests: it starts an in-process Neo4j with the APOC collection functions for
 * each test class, connects a driver over Bolt and exposes the session and graph operation
 * repositories as static fields that subclasses build their rules on. Before each test every node
 * is deleted, the helpers then write sample graphs through the active transaction, and after each
 * test that transaction is closed. createRelationship adds one typed edge with a revision interval
 * between two existing nodes.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine;

import apoc.coll.Coll;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.CypherGraphOperationRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.EmbeddedSessionRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.GraphOperationRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.SampleGraphCreationRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.SessionRepository;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Result;
import org.neo4j.driver.Transaction;
import org.neo4j.driver.Values;
import org.neo4j.driver.types.Node;
import org.neo4j.driver.types.Relationship;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository for initializing and creating the test db instance
 */
public class GraphTestRuleRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(GraphTestRuleRepository.class);
    protected static Neo4j neo4j;
    protected static Driver driver;
    protected static SessionRepository sessionRepository;
    protected static GraphOperationRepository<Node> graphOperationRepository;

    //creating constants for revision 1.0 and revision 2.999999
    protected static final Double REVISION_1_000000 = 1.0D;
    /**
     * Revision numbers for test parameters and edge intervals; REVISION_1_000000 is the baseline
     * revision in CentroidsRuleTest.
     */
    protected static final Double REVISION_2_999999 = 2.999999D;


    @BeforeAll
    static void initNeo4jWithApoc() {
        // The HTTP server is disabled; the driver below reaches the database over Bolt, and the
        // Coll functions are registered so test queries may call them.
        neo4j = Neo4jBuilders.newInProcessBuilder()
                .withDisabledServer()
                .withFunction(Coll.class) // if we need to use apoc function as well
                .build();
        // The driver connects without credentials.
        driver = GraphDatabase.driver(neo4j.boltURI(), AuthTokens.none());
        sessionRepository = new EmbeddedSessionRepository(driver);
        graphOperationRepository = new CypherGraphOperationRepository(sessionRepository);
    }

    @AfterAll
    static void stopNeo4j() {
        // The driver is closed before the database it connects to.
        driver.close();
        neo4j.close();
    }

    @BeforeEach
    void cleanDatabase() {
        // DETACH DELETE removes relationships together with their nodes, so each test starts from
        // an empty graph.
        sessionRepository.getActiveTransaction().run("MATCH (n) DETACH DELETE n");
    }

    @AfterEach
    void closeTransaction() {
        // In the Neo4j driver, closing a transaction that was not committed rolls it back, so what
        // the test wrote is discarded.
        sessionRepository.getActiveTransaction().close();
    }



    public void createBasicGraph() {
        // The public variant always passes commitRevision as true; the flag is forwarded unchanged
        // to SampleGraphCreationRepository.
        createBasicGraph(true);
    }

    private void createBasicGraph(boolean commitRevision) {
        SampleGraphCreationRepository.createBasicGraph(sessionRepository.getActiveTransaction(), commitRevision);
    }

    public void createMultiResourceGraph() {
        SampleGraphCreationRepository.createMultiResourceGraph(sessionRepository.getActiveTransaction());
    }

    public void createExtendedGraph() {
        SampleGraphCreationRepository.createExtendedGraph(sessionRepository.getActiveTransaction());
    }

    public void createBasicEtlGraph() {
        SampleGraphCreationRepository.createBasicEtlGraph(sessionRepository.getActiveTransaction());
    }

    public void createExtendedEtlGraph() {
        SampleGraphCreationRepository.createExtendedEtlGraph(sessionRepository.getActiveTransaction());
    }

    protected static Relationship createRelationship(Transaction tx, Node startNode, Node endNode,
                                                     DatabaseStructure.EdgeLabel relationshipMantaType, RevisionInterval revisionInterval) {
        // A relationship type cannot be a Cypher parameter, so the value from t() is formatted
        // into the query text while node ids and revision bounds go in as parameters.
        String query = String.format("\nMATCH (s),(e)\n" +
                "WHERE id(s) = $startNodeId AND id(e) = $endNodeId\n" +
                "CREATE (s)-[rel:%s { revisionStart: $revisionStart, revisionEnd: $revisionEnd }]->(e) \n" +
                "RETURN rel", relationshipMantaType.t());

        // Nodes are matched by internal id, so both must already exist in the database this
        // transaction sees.
        Result result = tx.run(query, Values.parameters("startNodeId", startNode.id(),
                "endNodeId", endNode.id(),
                "revisionStart", revisionInterval.getStart(),
                "revisionEnd", revisionInterval.getEnd()));

        // single() throws unless exactly one row came back, which happens when either id matched
        // no node.
        return result.single().get("rel").asRelationship();
    }
}
