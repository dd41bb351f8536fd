/*
 * Writes an imported dump into a Neo4j graph through one driver session kept in a field. init
 * wipes the whole database, rebuilds the schema and leaves a session open. startProcessing opens a
 * fresh session, each store method runs one write transaction on it, and endProcessing logs the
 * node count and closes it. Every node gets the label GeneralNode plus a kind label.
 * storeRelationships links nodes by their originalId property, so node batches must be stored
 * before the relationships that point at them.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.importDump;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.repository.SessionRepository;

import java.util.List;
import java.util.Map;

import org.neo4j.driver.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;
import static java.util.stream.Collectors.groupingBy;
import static org.neo4j.driver.Values.parameters;

public class DumpRepositoryImpl implements DumpRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(DumpRepositoryImpl.class);

    /**
     * Source of driver sessions; init also closes it when setup fails.
     */
    private final SessionRepository sessionRepository;

    /**
     * Shared by all methods and null until init or startProcessing runs, so a store call or
     * endProcessing before either throws NullPointerException.
     */
    private Session session;

    public DumpRepositoryImpl(SessionRepository sessionRepository) {
        this.sessionRepository = sessionRepository;
    }

    @Override
    public void init() {
        try {
            // The statements below run outside explicit transactions, each in its own auto-commit
            // transaction on this session.
            session = sessionRepository.getSession();

            // Deletes every node and its relationships, so each import starts from an empty
            // database.
            session.run("MATCH (n) DETACH DELETE n");
            // With empty index and constraint maps, APOC drops every existing index and constraint
            // before the ones below are created.
            session.run("CALL apoc.schema.assert({}, {})");

            // One uniqueness constraint on GeneralNode covers every stored kind, so two nodes of
            // any kinds that share an originalId make the later write fail; it also backs the
            // originalId lookups in storeRelationships.
            session.run("CREATE CONSTRAINT IF NOT EXISTS FOR (n:GeneralNode) REQUIRE n.originalId IS UNIQUE");
            session.run("CREATE CONSTRAINT IF NOT EXISTS FOR (n:SuperRoot) REQUIRE n.originalId IS UNIQUE");
            session.run("CREATE CONSTRAINT IF NOT EXISTS FOR (n:RevisionRoot) REQUIRE n.originalId IS UNIQUE");
            session.run("CREATE CONSTRAINT IF NOT EXISTS FOR (n:Layer) REQUIRE n.originalId IS UNIQUE");
            session.run("CREATE CONSTRAINT IF NOT EXISTS FOR (n:Resource) REQUIRE n.originalId IS UNIQUE");
            session.run("CREATE CONSTRAINT IF NOT EXISTS FOR (n:Node) REQUIRE n.originalId IS UNIQUE");
            session.run("CREATE CONSTRAINT IF NOT EXISTS FOR (n:RevisionNode) REQUIRE n.originalId IS UNIQUE");
            session.run("CREATE CONSTRAINT IF NOT EXISTS FOR (n:SourceRoot) REQUIRE n.originalId IS UNIQUE");
            session.run("CREATE CONSTRAINT IF NOT EXISTS FOR (n:SourceNode) REQUIRE n.originalId IS UNIQUE");

            // Property indexes for looking up Node entries by type and by name.
            session.run("CREATE INDEX IF NOT EXISTS FOR (n:Node) ON (n.type)");
            session.run("CREATE INDEX IF NOT EXISTS FOR (n:Node) ON (n.name)");

        } catch (Exception e) {
            // Releases the session source before rethrowing unchecked, so a failed setup stops the
            // import.
            sessionRepository.close();
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void startProcessing() {
        session = sessionRepository.getSession();
    }

    @Override
    public void endProcessing() {
        // Counts every node in the database, not only those from this run, then closes the
        // session; another startProcessing is needed before further store calls.
        session.readTransaction(tx -> {
            int numOfNodes = tx.run("MATCH (n) RETURN count (n)").single().get(0).asInt();

            LOGGER.info("Number of nodes in the repository: " + numOfNodes);

            return null;
        });

        session.close();
    }

    @Override
    public void storeSuperRoot(long originalId) {
        LOGGER.trace("Going to store SuperRoot");

        // Only originalId is set; the super root gets no other properties.
        session.writeTransaction(tx -> tx.run(
                "CREATE (n:GeneralNode:SuperRoot) " +
                        "SET n.originalId = $originalId",
                parameters("originalId", originalId)).consume());

        LOGGER.trace("SuperRoot stored");
    }

    @Override
    public void storeRevisionRoot(Map<String, Object> properties) {
        LOGGER.trace("Going to store RevisionRoot");

        // SET n = map replaces all properties with the map's entries, so the map must carry
        // originalId for relationships to find this node.
        session.writeTransaction(tx -> tx.run(
                "CREATE (n:GeneralNode:RevisionRoot) " +
                        "SET n = $properties",
                parameters("properties", properties)).consume());

        LOGGER.trace("RevisionRoot stored");
    }

    @Override
    public void storeLayers(List<Map<String, Object>> parameters) {
        LOGGER.trace("Going to store Layers");

        // UNWIND makes one node per map and none for an empty list. The batch is one transaction,
        // so a single constraint violation rolls back every node in it. consume() runs the query
        // to completion before the transaction function returns.
        session.writeTransaction(tx -> tx.run(
                "UNWIND $listOfMaps AS properties " +
                        "CREATE (n:GeneralNode:Layer) " +
                        "SET n = properties",
                parameters("listOfMaps", parameters)).consume());

        LOGGER.trace("Layers stored");
    }

    @Override
    public void storeResources(List<Map<String, Object>> parameters) {
        LOGGER.trace("Going to store Resources");

        session.writeTransaction(tx -> tx.run(
                "UNWIND $listOfMaps AS properties " +
                        "CREATE (n:GeneralNode:Resource) " +
                        "SET n = properties",
                parameters("listOfMaps", parameters)).consume());

        LOGGER.trace("Resources stored");
    }

    @Override
    public void storeNodes(List<Map<String, Object>> parameters) {
        LOGGER.trace("Going to store Nodes");

        session.writeTransaction(tx -> tx.run(
                "UNWIND $listOfMaps AS properties " +
                        "CREATE (n:GeneralNode:Node) " +
                        "SET n = properties",
                parameters("listOfMaps", parameters)).consume());

        LOGGER.trace("Nodes stored");
    }

    @Override
    public void storeAttributes(List<Map<String, Object>> parameters) {
        LOGGER.trace("Going to store Attributes");

        // Same batch pattern as storeLayers; Attribute has no label-specific constraint, but the
        // GeneralNode one still applies.
        session.writeTransaction(tx -> tx.run(
                "UNWIND $listOfMaps AS properties " +
                        "CREATE (n:GeneralNode:Attribute) " +
                        "SET n = properties",
                parameters("listOfMaps", parameters)).consume());

        LOGGER.trace("Attributes stored");
    }

    @Override
    public void storeRevisionNodes(List<Map<String, Object>> parameters) {
        LOGGER.trace("Going to store RevisionNodes");

        session.writeTransaction(tx -> tx.run(
                "UNWIND $listOfMaps AS properties " +
                        "CREATE (n:GeneralNode:RevisionNode) " +
                        "SET n = properties",
                parameters("listOfMaps", parameters)).consume());

        LOGGER.trace("RevisionNodes stored");
    }

    @Override
    public void storeSourceRoot(Map<String, Object> properties) {
        LOGGER.trace("Going to store SourceRoot");

        session.writeTransaction(tx -> tx.run(
                "CREATE (n:GeneralNode:SourceRoot) " +
                        "SET n = $properties",
                parameters("properties", properties)).consume());

        LOGGER.trace("SourceRoot stored");
    }

    @Override
    public void storeSourceNodes(List<Map<String, Object>> parameters) {
        LOGGER.trace("Going to store SourceNodes");

        session.writeTransaction(tx -> tx.run(
                "UNWIND $listOfMaps AS properties " +
                        "CREATE (n:GeneralNode:SourceNode) " +
                        "SET n = properties",
                parameters("listOfMaps", parameters)).consume());

        LOGGER.trace("SourceNodes stored");
    }

    @Override
    public void storeRelationships(List<Map<String, Object>> parameters) {
        // Rows are grouped by relationshipType because a type cannot be a query parameter;
        // String.valueOf puts rows without a type into the group "null". Example: rows typed
        // CALLS, CALLS and USES give two groups and two queries.
        Map<String, List<Map<String, Object>>> groupedRelationships = parameters.stream()
                .collect(groupingBy(map -> String.valueOf(map.get("relationshipType"))));

        LOGGER.trace("Going to store relationships");

        // All groups run in one write transaction, so a failure in any group rolls back every
        // relationship from this call.
        session.writeTransaction(tx -> {
            // Each row needs fromOriginalId, toOriginalId, revisionStart, revisionEnd and a
            // properties map; a row whose two endpoints are not both found creates nothing and
            // raises no error.
            for (Map.Entry<String, List<Map<String, Object>>> entry : groupedRelationships.entrySet()) {
                // relationship types cannot be parameterized, so the type is quoted as an identifier
                tx.run(format("" +
                                "\nUNWIND $relationships AS rel" +
                                "\nMATCH (from:GeneralNode),(to:GeneralNode)" +
                                "\nWHERE from.originalId = rel.fromOriginalId AND to.originalId = rel.toOriginalId " +
                                "\nCREATE (from)-[newRel:`%s` { revisionStart:rel.revisionStart, revisionEnd:rel.revisionEnd }]->(to)" +
                                "SET newRel += rel.properties", entry.getKey().replace("`", "``")),
                        parameters("relationships", entry.getValue()));
            }
            // The transaction function must return a value; the caller ignores this one.
            return 1;
        });

        LOGGER.trace("Relationships stored");
    }
}
