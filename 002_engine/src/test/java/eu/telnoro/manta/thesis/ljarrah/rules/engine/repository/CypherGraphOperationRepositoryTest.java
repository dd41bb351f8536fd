/*
 * Tests CypherGraphOperationRepository against a Neo4j database, using the session repository and
 * sample-graph helpers inherited from TestDatabaseRepository. Each test seeds data, either with
 * inline Cypher CREATE statements run on the active transaction or with
 * createBasicGraph/createMultiResourceGraph. It then checks property lookups, id round trips,
 * resource listing, resource-to-node hierarchy paths, path-to-node resolution and subtree or leaf
 * expansion within a revision interval. The assertions fix contract details the interface only
 * hints at: which exception types signal an ambiguous or missing result, that path lists run from
 * the resource down to the node, and that overlapping subtrees come back without duplicates.
 */
package eu.telnoro.manta.thesis.ljarrah.rules.engine.repository;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.TestDatabaseRepository;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.NodePath;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.neo4j.driver.types.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Tests validation of {@link CypherGraphOperationRepository}.
 */
public class CypherGraphOperationRepositoryTest extends TestDatabaseRepository{

    private static final Logger LOGGER = LoggerFactory.getLogger(CypherGraphOperationRepositoryTest.class);

    /**
     * Built once per class from the inherited static sessionRepository; Java runs the superclass's
     * static initialisation first, so that session exists by the time this initialiser runs. Test
     * data is written through the same sessionRepository's active transaction, so the repository
     * under test reads what each test creates.
     */
    protected static GraphOperationRepository<Node> graphOperationRepository = new CypherGraphOperationRepository(sessionRepository);

    @Test
    public void testGetAllNodes() {
        // Four students where two share score 81 (Luca and Tom) and every name is distinct; the
        // later assertions depend on exactly this spread.
        sessionRepository.getActiveTransaction()
                .run("CREATE\n" +
                        "(:Student {name: 'Xavier', score: 82}), \n" +
                        "(:Student {name: 'Sophia', score: 74}), \n" +
                        "(:Student {name: 'Luca', score: 81}), \n" +
                        "(:Student {name: 'Tom', score: 81})");

        // Passes only if the graph held nothing before this test's CREATE, so the test depends on
        // a per-test empty database.
        MatcherAssert.assertThat(graphOperationRepository.getAllNodes(), Matchers.hasSize(4));
    }

    @Test
    public void testGetAllNodesEmpty() {
        // With no seed data the repository must return an empty list rather than null or an
        // exception.
        MatcherAssert.assertThat(graphOperationRepository.getAllNodes(), Matchers.empty());
    }

    @Test
    public void testGetNodesByProperty() {
        sessionRepository.getActiveTransaction()
                .run("CREATE\n" +
                        "(:Student {name: 'Xavier', score: 82}), \n" +
                        "(:Student {name: 'Sophia', score: 74}), \n" +
                        "(:Student {name: 'Luca', score: 81}), \n" +
                        "(:Student {name: 'Tom', score: 81})");

        MatcherAssert.assertThat(graphOperationRepository.getNodesByProperty("name", "Sophia"), Matchers.hasSize(1));
        // Matching compares the stored value by type and equality: the int 81 hits Luca and Tom,
        // giving 2.
        MatcherAssert.assertThat(graphOperationRepository.getNodesByProperty("score", 81), Matchers.hasSize(2));
        // A value nobody has yields an empty list, unlike getSingleNodeByProperty, which throws.
        MatcherAssert.assertThat(graphOperationRepository.getNodesByProperty("name", "Unknown"), Matchers.empty());
    }


    @Test
    public void testGetSingleNodeByProperty() {
        sessionRepository.getActiveTransaction()
                .run("CREATE\n" +
                        "(:Student {name: 'Xavier', score: 82}), \n" +
                        "(:Student {name: 'Sophia', score: 74}), \n" +
                        "(:Student {name: 'Luca', score: 81}), \n" +
                        "(:Student {name: 'Tom', score: 81})");

        // Exactly one node is named Sophia, so the single-result lookup succeeds.
        MatcherAssert.assertThat(graphOperationRepository.getSingleNodeByProperty("name", "Sophia"), Matchers.notNullValue());

        // Two matches (Luca, Tom) make the single lookup fail with NoSuchElementException rather
        // than picking one.
        assertThrows(NoSuchElementException.class, () -> graphOperationRepository.getSingleNodeByProperty("score", 81));
        // Zero matches fail with the same exception type as two matches, so callers cannot tell
        // ambiguity from absence by type alone.
        assertThrows(NoSuchElementException.class, () -> graphOperationRepository.getSingleNodeByProperty("name", "Unknown"));
    }

    @Test
    public void testGetNodesByLabelProperties() {
        sessionRepository.getActiveTransaction()
                .run("CREATE\n" +
                        "(:Student {name: 'Xavier', score: 82}), \n" +
                        "(:Student {name: 'Sophia', score: 74}), \n" +
                        "(:Student {name: 'Luca', score: 81}), \n" +
                        "(:Student {name: 'Tom', score: 81})");

        MatcherAssert.assertThat(graphOperationRepository.getNodesByProperties(Map.of("name", "Sophia")), Matchers.hasSize(1));
        // A one-entry map behaves like getNodesByProperty: score 81 gives 2 nodes.
        MatcherAssert.assertThat(graphOperationRepository.getNodesByProperties(Map.of("score", 81)), Matchers.hasSize(2));
        // Entries combine with AND: of the two score-81 nodes only Luca also has name Luca, so 2
        // narrows to 1.
        MatcherAssert.assertThat("Should return one node satisfying score=81 and name=Luca",
                graphOperationRepository.getNodesByProperties(Map.of("score", 81, "name", "Luca")), Matchers.hasSize(1));
        MatcherAssert.assertThat(graphOperationRepository.getNodesByProperties(Map.of("name", "Unknown")), Matchers.empty());

    }

    @Test
    public void testGetNodeId() {
        sessionRepository.getActiveTransaction()
                .run("CREATE\n" +
                        "(:Student {name: 'Xavier', score: 82}), \n" +
                        "(:Student {name: 'Sophia', score: 74}), \n" +
                        "(:Student {name: 'Luca', score: 81}), \n" +
                        "(:Student {name: 'Tom', score: 81})");
        // Round trip: fetch by property, read its id, fetch by id, and the two driver Node values
        // must compare equal.
        Node expectedNode = graphOperationRepository.getSingleNodeByProperty("name", "Sophia");
        long id = graphOperationRepository.getId(expectedNode);
        Node actualNode = graphOperationRepository.getNodeById(id);
        assertEquals(expectedNode, actualNode);
    }

    @Test
    public void testGetResources() {
        createBasicGraph();
        // Resources are filtered by revision interval: the sample resource is visible in the first
        // inherited interval and absent from the second.
        MatcherAssert.assertThat(graphOperationRepository.getResources(REVISION_INTERVAL_1_0), Matchers.hasSize(1));
        MatcherAssert.assertThat(graphOperationRepository.getResources(REVISION_INTERVAL_2_0), Matchers.empty());
    }

    @Test
    public void testGetNodePath() {
        createBasicGraph();

        // Names in the basic graph are unique, so the single-property lookups here cannot throw.
        Node table1 = graphOperationRepository.getSingleNodeByProperty("name", "table1");
        Node db = graphOperationRepository.getSingleNodeByProperty("name", "db");
        Node teradata = graphOperationRepository.getSingleNodeByProperty("name", "Teradata");

        List<Node> table1Path = graphOperationRepository.getNodePath(table1);
        // The path runs resource first, then db, then the table itself, matching the ordering rule
        // documented on getNodePath.
        assertEquals(List.of(teradata, db, table1), table1Path);

        List<Node> resourcePath = graphOperationRepository.getNodePath(teradata);
        // For a resource the path is just the resource, not an empty list.
        assertEquals(List.of(teradata), resourcePath);
    }

    @Test
    public void testGetNodePathMulti() {
        createMultiResourceGraph();
        Node res2pr1par2 = graphOperationRepository.getSingleNodeByProperty("name", "res2pr1par2");
        Node res2pr1 = graphOperationRepository.getSingleNodeByProperty("name", "res2pr1");
        Node res1db2 = graphOperationRepository.getSingleNodeByProperty("name", "res1db2");
        Node res1 = graphOperationRepository.getSingleNodeByProperty("name", "res1");

        List<Node> path = graphOperationRepository.getNodePath(res2pr1par2);
        // In the multi-resource graph, res2pr1 hangs below res1db2, so the expected path to
        // res2pr1par2 crosses into res1's hierarchy and ends at the top-level resource res1,
        // giving four nodes rather than stopping at a nearer ancestor.
        assertEquals(List.of(res1, res1db2, res2pr1, res2pr1par2), path, "Should return the longest paths the top level resource: res1, res1db2, res2pr1, res2pr1par2");

    }

    @Test
    public void testGetNodePathNotExisting() {
        createBasicGraph();
        // A node created with no hierarchy edges, so no resource can be reached from it.
        sessionRepository.getActiveTransaction().run("CREATE (:Node {name: 'foo', type: 'bar'})");
        Node nodeWithoutPath = graphOperationRepository.getSingleNodeByProperty("name", "foo");

        // An unreachable resource is reported as IllegalStateException, while an unresolvable path
        // string in getNodeFromPath gives IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> graphOperationRepository.getNodePath(nodeWithoutPath),
                "Should throw an exception if there does not exist hierarchy path from node to any resource");
    }

    @Test
    public void testGetNodePathString() {
        createBasicGraph();

        Node table1 = graphOperationRepository.getSingleNodeByProperty("name", "table1");
        Node teradata = graphOperationRepository.getSingleNodeByProperty("name", "Teradata");

        String table1Path = graphOperationRepository.getNodePathString(table1);
        // Names along the path are joined with a leading slash each: Teradata, db, table1 gives
        // "/Teradata/db/table1".
        assertEquals("/Teradata/db/table1", table1Path);

        String resourcePath = graphOperationRepository.getNodePathString(teradata);
        assertEquals("/Teradata", resourcePath);
    }

    @Test
    public void testGetNodeFromPath() {
        createBasicGraph();

        Node table1 = graphOperationRepository.getSingleNodeByProperty("name", "table1");
        Node teradata = graphOperationRepository.getSingleNodeByProperty("name", "Teradata");

        NodePath table1Path = new NodePath("/Teradata/db/table1");
        // Resolves the string form back to the same node, the reverse of getNodePathString, within
        // REVISION_INTERVAL_1_0.
        Node actualTable1 = graphOperationRepository.getNodeFromPath(table1Path, REVISION_INTERVAL_1_0);
        assertEquals(table1, actualTable1);

        NodePath resourcePath = new NodePath("/Teradata");
        Node actualResource = graphOperationRepository.getNodeFromPath(resourcePath, REVISION_INTERVAL_1_0);
        assertEquals(teradata, actualResource);
    }

    @Test
    public void testGetNodeFromPathInvalid() {
        createBasicGraph();

        NodePath unknownPath = new NodePath("/unknown");

        // A path whose first segment names no resource must throw, not return null.
        assertThrows(IllegalArgumentException.class, () -> graphOperationRepository.getNodeFromPath(unknownPath, REVISION_INTERVAL_1_0),
                "Should throw an exception if the node given by path doesn't exists");
    }

    @Test
    public void testGetNodesFromPaths() {
        createBasicGraph();
        Node table1 = graphOperationRepository.getSingleNodeByProperty("name", "table1");
        Node teradata = graphOperationRepository.getSingleNodeByProperty("name", "Teradata");

        NodePath table1Path = new NodePath("/Teradata/db/table1");
        NodePath resourcePath = new NodePath("/Teradata");

        List<Node> result = graphOperationRepository.getNodesFromPaths(List.of(table1Path, resourcePath), REVISION_INTERVAL_1_0);
        // Results keep the order of the input paths: table1 first, resource second.
        assertEquals(List.of(table1, teradata), result);

    }

    @Test
    public void testGetNodesFromPathsNotExisting() {
        createBasicGraph();
        NodePath table1Path = new NodePath("/Teradata/db/table1");
        NodePath unknownPath = new NodePath("/Unknown");

        // One bad path fails the whole call; no partial list is returned for the paths that did
        // resolve.
        assertThrows(IllegalArgumentException.class, () -> graphOperationRepository.getNodesFromPaths(List.of(table1Path, unknownPath), REVISION_INTERVAL_1_0),
                "Should throw an exception if any node could not be found");

    }

    @Test
    public void testGetWholeSubtreeOfNodes() {
        createBasicGraph();
        Node teradata = graphOperationRepository.getSingleNodeByProperty("name", "Teradata");
        List<Node> resourceSubtree = graphOperationRepository.getWholeSubtreeOfNodes(List.of(teradata), REVISION_INTERVAL_1_0);
        // The subtree includes the start node itself: 1 resource + 1 db + 2 tables + 4 leaves = 8.
        MatcherAssert.assertThat("Should contain 1 resource, 1 db, 2 tables, 4 leaves", resourceSubtree, Matchers.hasSize(8));

        Node leaf = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        List<Node> leafSubtree = graphOperationRepository.getWholeSubtreeOfNodes(List.of(leaf), REVISION_INTERVAL_1_0);
        // A leaf's subtree is just the leaf, so the count is 1, not 0.
        MatcherAssert.assertThat("Should contain 1 leaf", leafSubtree, Matchers.hasSize(1));
    }

    @Test
    public void testGetWholeSubtreeOfNodesMultiple() {
        createBasicGraph();

        Node table1 = graphOperationRepository.getSingleNodeByProperty("name", "table1");
        Node table2 = graphOperationRepository.getSingleNodeByProperty("name", "table2");
        List<Node> twoSubtrees = graphOperationRepository.getWholeSubtreeOfNodes(List.of(table1, table2), REVISION_INTERVAL_1_0);
        // Each table has 2 leaves: 2 tables + 2 × 2 leaves = 6.
        MatcherAssert.assertThat("Should contain 2 tables + 4 leaves", twoSubtrees, Matchers.hasSize(6));

        Node leaf = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        List<Node> oneSubtree = graphOperationRepository.getWholeSubtreeOfNodes(List.of(table1, leaf), REVISION_INTERVAL_1_0);
        // t1c1 already lies in table1's subtree, so duplicates collapse: table1 + its 2 leaves =
        // 3, not 4.
        MatcherAssert.assertThat("Should contain 1 table + 2 leaves", oneSubtree, Matchers.hasSize(3));
    }

    @Test
    public void testGetWholeSubtreeFromPaths() {
        createBasicGraph();

        NodePath table1Path = new NodePath("/Teradata/db/table1");
        NodePath table2Path = new NodePath("/Teradata/db/table2");

        List<Node> twoSubtrees = graphOperationRepository.getWholeSubtreeFromPaths(List.of(table1Path, table2Path), REVISION_INTERVAL_1_0);
        // Same 6 as the node-based variant, showing that path resolution followed by subtree
        // expansion matches getWholeSubtreeOfNodes.
        MatcherAssert.assertThat("Should contain 2 tables + 4 leaves", twoSubtrees, Matchers.hasSize(6));

    }

    @Test
    public void testGetLeavesInSubtreeOfNodes() {
        createBasicGraph();

        Node teradata = graphOperationRepository.getSingleNodeByProperty("name", "Teradata");
        List<Node> resourceLeaves = graphOperationRepository.getLeavesInSubtreeOfNodes(List.of(teradata), REVISION_INTERVAL_1_0);
        // Only leaves count: inner nodes (resource, db, tables) are excluded, leaving 4.
        MatcherAssert.assertThat("Should contain 4 leaves", resourceLeaves, Matchers.hasSize(4));

        Node leaf = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        List<Node> leafLeaves = graphOperationRepository.getLeavesInSubtreeOfNodes(List.of(leaf), REVISION_INTERVAL_1_0);
        // A leaf counts as a leaf of its own subtree, giving 1.
        MatcherAssert.assertThat("Should contain 1 leaf", leafLeaves, Matchers.hasSize(1));
    }

    @Test
    public void testGetLeavesInSubtreeOfNodesMultiple() {
        createBasicGraph();

        Node table1 = graphOperationRepository.getSingleNodeByProperty("name", "table1");
        Node table2 = graphOperationRepository.getSingleNodeByProperty("name", "table2");
        List<Node> twoSubtreesLeaves = graphOperationRepository.getLeavesInSubtreeOfNodes(List.of(table1, table2), REVISION_INTERVAL_1_0);
        // Two disjoint tables contribute 2 leaves each, 4 in total.
        MatcherAssert.assertThat("Should contain 2 + 2 leaves", twoSubtreesLeaves, Matchers.hasSize(4));

        Node leaf = graphOperationRepository.getSingleNodeByProperty("name", "t1c1");
        List<Node> oneSubtreeLeaves = graphOperationRepository.getLeavesInSubtreeOfNodes(List.of(table1, leaf), REVISION_INTERVAL_1_0);
        // t1c1 alone would give 1, but it is already one of table1's 2 leaves, so the deduplicated
        // total stays 2.
        MatcherAssert.assertThat("Should contain 2 + 0 leaves", oneSubtreeLeaves, Matchers.hasSize(2));

    }


}
