/*
 * Checks that the static builders in SampleGraphCreationRepository produce the flow edges and
 * revision records that other tests rely on. Before each test the graph is wiped. A builder then
 * writes into the active transaction, and the test inspects neighbours of named nodes through
 * getAdjacentNodes. That local helper filters edges by type and by overlap of each edge's revision
 * range with a query interval. Named nodes are fetched with the inherited
 * graphOperationRepository.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.repository;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.GraphTestRuleRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure.EdgeLabel;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.neo4j.driver.Result;
import org.neo4j.driver.types.Node;
import org.neo4j.graphdb.Direction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.neo4j.driver.Values.parameters;

/**
 * Tests creation of the sample graphs
 */
public class SampleGraphCreationRepositoryTest extends GraphTestRuleRepository {

    /**
     * Runs before every test so each builder starts from an empty graph; DETACH also removes
     * relationships, which Neo4j requires before a connected node can be deleted.
     */
    @BeforeEach
    void cleanDatabase() {
        // Delete all graph Nodes
        sessionRepository.getActiveTransaction().run("MATCH (n) DETACH DELETE n");
    }

    @Test
    public void testCreateBasicGraph() {
        // Start equals end, so only edges whose range covers revision 1.000000 qualify.
        final RevisionInterval REVISION_INTERVAL_1_000000_1_000000 = new RevisionInterval(1.000000, 1.000000);
        // Called with true; the next test shows this call also records revision 1 as committed.
        SampleGraphCreationRepository.createBasicGraph(sessionRepository.getActiveTransaction(), true);

        Node t1c1 = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        List<Node> directFlowAdjacents = getAdjacentNodes(t1c1, Direction.OUTGOING, REVISION_INTERVAL_1_000000_1_000000, EdgeLabel.DIRECT.t());
        Node t1c2 = graphOperationRepository.getSingleNodeByProperty("name", "t1c2");

        // Only one DIRECT edge leaves t1c1 in revision 1, and it ends at t1c2.
        assertEquals(1, directFlowAdjacents.size(), "'t1c1' should have 1 directFlow");
        assertEquals(t1c2, directFlowAdjacents.get(0), "directFlow should end in 't1c2'");

    }

    @Test
    public void testCreateBasicGraphCommitsRevision1() {
        SampleGraphCreationRepository.createBasicGraph(sessionRepository.getActiveTransaction(), true);

        // A single RevisionNode carrying revision 1.000000 must exist, counted with count() so
        // duplicates would fail the check.
        assertEquals(1, sessionRepository.getActiveTransaction()
                .run("MATCH (r:RevisionNode {revisionNumber: $revision}) RETURN count(r)", parameters("revision", REVISION_1_000000))
                .single().get(0).asInt(), "revision 1 should exist");
        // RevisionRoot.latestCommittedRevision must hold the same value; single() also demands
        // exactly one RevisionRoot.
        assertEquals(REVISION_1_000000, sessionRepository.getActiveTransaction()
                .run("MATCH (rr:RevisionRoot) RETURN rr.latestCommittedRevision").single().get(0).asObject(),
                "revision 1 should be the latest committed one");
    }

    @Test
    public void testCreateExtendedGraph() {
        final RevisionInterval REVISION_INTERVAL_1_000000_1_000000 = new RevisionInterval(1.000000, 1.000000);
        // Ends just below 2.000000, so edges that start at revision 2 are excluded; for example an
        // edge with revisionStart 2.0 fails 2.0 <= 1.999999.
        final RevisionInterval REVISION_INTERVAL_1_000000_1_999999 = new RevisionInterval(1.000000, 1.999999);
        final RevisionInterval REVISION_INTERVAL_1_000000_2_000000 = new RevisionInterval(1.000000, 2.000000);

        SampleGraphCreationRepository.createExtendedGraph(sessionRepository.getActiveTransaction());

        Node t2c1 = graphOperationRepository.getSingleNodeByProperty("name", "t2c1");
        List<Node> t2c1rev1 = getAdjacentNodes(t2c1, Direction.OUTGOING, REVISION_INTERVAL_1_000000_1_000000, EdgeLabel.DIRECT.t());
        Node t2c2 = graphOperationRepository.getSingleNodeByProperty("name", "t2c2");

        assertEquals(1, t2c1rev1.size(), "'t2c1' should have 1 outgoing direct flow adjacent in " + REVISION_INTERVAL_1_000000_1_000000.toString());
        assertEquals(t2c2, t2c1rev1.get(0), "directFlow should end in 't2c2'");

        // Widening the interval to end at 2.000000 admits the edge added in revision 2, so t2c1
        // goes from 1 to 2 outgoing DIRECT neighbours.
        List<Node> t2c1rev2 = getAdjacentNodes(t2c1, Direction.OUTGOING, REVISION_INTERVAL_1_000000_2_000000, EdgeLabel.DIRECT.t());
        assertEquals(2, t2c1rev2.size(), "'t2c1' should have 2 outgoing direct flow adjacents in " + REVISION_INTERVAL_1_000000_2_000000.toString());

        Node t3c1 = graphOperationRepository.getSingleNodeByProperty("name", "t3c1");
        // BOTH with DIRECT and FILTER checks every flow edge touching t3c1 in either direction;
        // none overlaps revisions 1 to 1.999999, so t3c1's flows exist only from revision 2.
        List<Node> t3c1rev1 = getAdjacentNodes(t3c1, Direction.BOTH, REVISION_INTERVAL_1_000000_1_999999, EdgeLabel.DIRECT.t(), EdgeLabel.FILTER.t());
        assertEquals(0, t3c1rev1.size(), "'t3c1' shouldn't have any flows in " + REVISION_INTERVAL_1_000000_1_999999.toString());

    }

    @Test
    public void testCreateMultiResourceGraph() {
        final RevisionInterval REVISION_INTERVAL_1_000000_1_000000 = new RevisionInterval(1.000000, 1.000000);
        SampleGraphCreationRepository.createMultiResourceGraph(sessionRepository.getActiveTransaction());

        Node res1db1t2c2 = graphOperationRepository.getSingleNodeByProperty("name", "res1db1t2c2");
        // BOTH counts neighbours on incoming and outgoing DIRECT edges together, so the 3 may mix
        // both directions.
        List<Node> res1db1t2c2rev1 = getAdjacentNodes(res1db1t2c2, Direction.BOTH, REVISION_INTERVAL_1_000000_1_000000, EdgeLabel.DIRECT.t());
        assertEquals(3, res1db1t2c2rev1.size(), "'res1db1t2c2' should have 3 outgoing direct flow adjacents in " + REVISION_INTERVAL_1_000000_1_000000.toString());

    }

    /**
     * Gets nodes adjacent in the given direction over edges of the given types valid in the revision interval
     */
    private List<Node> getAdjacentNodes(Node node, Direction direction, RevisionInterval revisionInterval, String... relationshipTypes) {
        // Left unassigned until the switch picks the query that matches the direction.
        Result result;
        // Direction decides only the arrow in the MATCH pattern; the three queries are otherwise
        // identical.
        switch (direction) {
            // The varargs array is passed as a list parameter for type(r) IN; the interval test
            // keeps an edge when its range overlaps the query range, endpoints included.
            case OUTGOING -> result = sessionRepository.getActiveTransaction().run(
                    "\nMATCH (s)-[r]->(e) " +
                            "\nWHERE id(s) = $id AND type(r) in $relationshipTypes " +
                            "\nAND r.revisionStart <= $revisionEnd AND r.revisionEnd >= $revisionStart " +
                            "\nRETURN e",
                    parameters("id", node.id(),
                            "relationshipTypes", relationshipTypes,
                            "revisionStart", revisionInterval.getStart(),
                            "revisionEnd", revisionInterval.getEnd()));

            case INCOMING -> result = sessionRepository.getActiveTransaction().run(
                    "\nMATCH (s)<-[r]-(e) " +
                            "\nWHERE id(s) = $id AND type(r) in $relationshipTypes " +
                            "\nAND r.revisionStart <= $revisionEnd AND r.revisionEnd >= $revisionStart " +
                            "\nRETURN e",
                    parameters("id", node.id(),
                            "relationshipTypes", relationshipTypes,
                            "revisionStart", revisionInterval.getStart(),
                            "revisionEnd", revisionInterval.getEnd()));

            case BOTH -> result = sessionRepository.getActiveTransaction().run(
                    "\nMATCH (s)-[r]-(e) " +
                            "\nWHERE id(s) = $id AND type(r) in $relationshipTypes " +
                            "\nAND r.revisionStart <= $revisionEnd AND r.revisionEnd >= $revisionStart " +
                            "\nRETURN e",
                    parameters("id", node.id(),
                            "relationshipTypes", relationshipTypes,
                            "revisionStart", revisionInterval.getStart(),
                            "revisionEnd", revisionInterval.getEnd()));
            // A switch statement over an enum is not exhaustive for definite assignment, so this
            // branch is what lets result be read below; it returns an empty list instead.
            default -> {
                return Collections.emptyList();
            }
        }
        // Returns one entry per matching edge, so a neighbour joined by two qualifying edges
        // appears twice, and the size assertions count edges.
        return result
                .stream()
                .map(row -> row.get("e").asNode())
                .collect(Collectors.toList());
    }

}
