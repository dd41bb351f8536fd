package eu.telnoro.manta.thesis.ljarrah.rules.engine.repository;

import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.DatabaseStructure.EdgeLabel;
import eu.telnoro.manta.thesis.ljarrah.rules.engine.model.manta.RevisionInterval;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.neo4j.driver.Transaction;
import org.neo4j.driver.Values;
import org.neo4j.driver.types.Node;
import org.neo4j.driver.types.Relationship;

import static org.neo4j.driver.Values.parameters;

/**
 * Allows to create sample graphs.
 */
public class SampleGraphCreationRepository {
    /**
     * Number of fractional digits in a revision number, so minor revisions run from .000000 to
     * .999999 within one major number.
     */
    public static final Integer SCALE = 6;
    /**
     * The largest fraction that fits in SCALE digits. Adding it to a whole revision number gives
     * the last minor revision of that major one.
     */
    public static final BigDecimal MINOR_REVISION_MAXIMUM_NUMBER =
            new BigDecimal("0.999999")
                    .setScale(SCALE, RoundingMode.DOWN);

    /**
     * Creates the basic graph which consists of physical data layer with Teradata resource and database db.
     * The database contains table table1 with columns t1c1 and t1c2 and table table2 with columns t2c1 and t2c2.
     * There are relationships t1c1 -> t1c2, t1c2 -> t2c1, t1c1 -> t2c1 (filter) and t2c1 -> t2c2.
     *
     * @param tx Transaction
     * @param commitRevision specifies if revision 1 should be committed
     */
    public static void createBasicGraph(Transaction tx, boolean commitRevision) {
        // Every element below is started at 1.0 and so ends at 1.999999.
        double REVISION_1_000000 = 1.0;

        // Roots and resources are always CREATEd, but createNode merges by type and name. Running
        // two builders against one database therefore gives two roots while sharing the same-named
        // table and column nodes between both graphs.
        Node superRoot = createSuperRoot(tx);

        //make RevisionRoot node
        createRevisionRoot(tx);

        //create revision 0
        createMajorRevision0(tx);

        //create revision 1
        createMajorRevision(tx, REVISION_1_000000);

        // Layer
        Node layer = createLayer(tx, "Physical");

        //Resource
        Node resource = createResource(tx, superRoot, layer, "Teradata", "Teradata",
                "Description", REVISION_1_000000);

        //Database
        Node database = createNode(tx, resource, "db", "Database", REVISION_1_000000);

        //1. table ... table1
        Node table1 = createNode(tx, database, "table1", "Table", REVISION_1_000000);
        //table type attribute
        createAttribute(tx, table1, "TABLE_TYPE", "TABLE", REVISION_1_000000);
        //1. column in 1. table (table1)
        Node t1c1 = createNode(tx, table1, "t1c1", "Column", REVISION_1_000000);
        //2. column in 1. table (table1)
        Node t1c2 = createNode(tx, table1, "t1c2", "Column", REVISION_1_000000);

        //2. table ... table2
        Node table2 = createNode(tx, database, "table2", "Table", REVISION_1_000000);
        //table type attribute
        createAttribute(tx, table2, "TABLE_TYPE", "VIEW", REVISION_1_000000);
        //1. column in 2. table (table2)
        Node t2c1 = createNode(tx, table2, "t2c1", "Column", REVISION_1_000000);
        //2. column in 2. table (table2)
        Node t2c2 = createNode(tx, table2, "t2c2", "Column", REVISION_1_000000);

        //relationship from first column of table1 to second column of table1
        createRelationship(tx, t1c1, t1c2, EdgeLabel.DIRECT, REVISION_1_000000);

        //relationship from second columnt of table1 to first column of table2
        createRelationship(tx, t1c2, t2c1, EdgeLabel.DIRECT, REVISION_1_000000);
        //relationship from first column of table1 to first column of table2
        createRelationship(tx, t1c1, t2c1, EdgeLabel.FILTER, REVISION_1_000000);
        //relationship from first columnt of table2 to second column of table2
        createRelationship(tx, t2c1, t2c2, EdgeLabel.DIRECT, REVISION_1_000000);

        //commit revision 1
        if (commitRevision) {
            // When false, revision 1 is left without this commit step and the root's revision
            // properties are not set.
            commitRevision(tx, REVISION_1_000000);
        }
    }

    /**
     * Creates the extended version of createBasicGraph. Some of the nodes and relationships are valid
     * in revisions 1 to 2.999999, others only in revision 1. Revision 2 adds table table3
     * with columns t3c1 and t3c2.
     *
     * @param tx Transaction
     */
    public static void createExtendedGraph(Transaction tx) {
        double REVISION_1_000000 = 1.0;
        double REVISION_2_000000 = 2.0;
        double REVISION_2_999999 = 2.999999;
        // The interval covers both major revisions, so elements created with it stay valid in
        // revision 2. Elements created with REVISION_1_000000 alone end at 1.999999 and are absent from revision
        // 2: t2c2, the t1c2 to t2c1 edge and the t2c1 to t2c2 edge.
        RevisionInterval REVISION_INTERVAL_1_000000_2_999999 = new RevisionInterval(REVISION_1_000000, REVISION_2_999999);

        // A fresh root is created for each build. Node reuse through createNode's MERGE still
        // applies across builds in one database.
        Node superRoot = createSuperRoot(tx);

        //make RevisionRoot node
        createRevisionRoot(tx);

        //create revision 1
        createMajorRevision(tx, REVISION_1_000000);

        // Layer
        Node physicalLayer = createLayer(tx, "Physical");

        //Resource
        Node resource = createResource(tx, superRoot, physicalLayer, "Teradata", "Teradata",
                "Description", REVISION_1_000000);

        //Database
        Node database = createNode(tx, resource, "db", "Database", REVISION_INTERVAL_1_000000_2_999999);

        //1. table ... table1
        Node table1 = createNode(tx, database, "table1", "Table", REVISION_INTERVAL_1_000000_2_999999);
        //table type attribute
        createAttribute(tx, table1, "TABLE_TYPE", "TABLE", REVISION_INTERVAL_1_000000_2_999999);
        //1. column in 1. table (table1)
        Node t1c1 = createNode(tx, table1, "t1c1", "Column", REVISION_INTERVAL_1_000000_2_999999);
        //2. column in 1. table (table1)
        Node t1c2 = createNode(tx, table1, "t1c2", "Column", REVISION_INTERVAL_1_000000_2_999999);

        //2. table ... table2
        Node table2 = createNode(tx, database, "table2", "Table", REVISION_INTERVAL_1_000000_2_999999);
        //table type attribute
        createAttribute(tx, table2, "TABLE_TYPE", "VIEW", REVISION_INTERVAL_1_000000_2_999999);
        //1. column in 2. table (table2)
        Node t2c1 = createNode(tx, table2, "t2c1", "Column", REVISION_INTERVAL_1_000000_2_999999);
        //2. column in 2. table (table2)
        Node t2c2 = createNode(tx, table2, "t2c2", "Column", REVISION_1_000000);

        //relationship from first column of table1 to second column of table1
        createRelationship(tx, t1c1, t1c2, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);

        //relationship from second columnt of table1 to first column of table2
        createRelationship(tx, t1c2, t2c1, EdgeLabel.DIRECT, REVISION_1_000000);
        //relationship from first column of table1 to first column of table2
        createRelationship(tx, t1c1, t2c1, EdgeLabel.FILTER, REVISION_INTERVAL_1_000000_2_999999);
        //relationship from first column of table2 to second column of table2
        createRelationship(tx, t2c1, t2c2, EdgeLabel.DIRECT, REVISION_1_000000);

        //commit revision 1
        commitRevision(tx, REVISION_1_000000);

        //create revision 2
        createMajorRevision(tx, REVISION_2_000000);

        //3. table ... table3
        Node table3 = createNode(tx, database, "table3", "Table", REVISION_2_000000);
        //table type attribute
        createAttribute(tx, table3, "TABLE_TYPE", "TABLE", REVISION_2_000000);
        //1. column in 3. table (table3)
        Node t3c1 = createNode(tx, table3, "t3c1", "Column", REVISION_2_000000);
        //2. column in 3. table (table3)
        Node t3c2 = createNode(tx, table3, "t3c2", "Column", REVISION_2_000000);

        //relationship from first column of table3 to second column of table3
        createRelationship(tx, t3c1, t3c2, EdgeLabel.FILTER, REVISION_2_000000);
        //relationship from first column of table2 to first column of table3
        createRelationship(tx, t2c1, t3c1, EdgeLabel.DIRECT, REVISION_2_000000);

        //commit revision 2
        commitRevision(tx, REVISION_2_000000);
    }

    /**
     * Creates the graph with more than one resource containing databases with valid revision intervals.
     * @param tx Transaction
     */
    public static void createMultiResourceGraph(Transaction tx) {
        double REVISION_1_000000 = 1.0;

        // The resources below all hang under this one root and share the Physical layer.
        Node superRoot = createSuperRoot(tx);

        //make RevisionRoot node
        createRevisionRoot(tx);

        //create revision 1
        createMajorRevision(tx, REVISION_1_000000);

        //Layer
        Node physicalLayer = createLayer(tx, "Physical");

        //Resource1 -- like in real world there may be several databases on one Resource
        Node res1 = createResource(tx, superRoot, physicalLayer, "res1", "Teradata",
                "Description", REVISION_1_000000);
        //Database1 within Resource1
        Node res1db1 = createNode(tx, res1, "res1db1", "Database", REVISION_1_000000);
        //1. table within database1 of resource1
        Node res1db1t1 = createNode(tx, res1db1, "res1db1t1", "Table", REVISION_1_000000);
        //1. column within 1. table of database1 of resource1
        Node res1db1t1c1 = createNode(tx, res1db1t1, "res1db1t1c1", "Column", REVISION_1_000000);
        //2. column within 1. table of database1 of resource1
        Node res1db1t1c2 = createNode(tx, res1db1t1, "res1db1t1c2", "Column", REVISION_1_000000);
        //2. table within database1 of resource1
        Node res1db1t2 = createNode(tx, res1db1, "res1db1t2", "Table", REVISION_1_000000);
        //1. column within 2. table of database1 of resource1
        Node res1db1t2c1 = createNode(tx, res1db1t2, "res1db1t2c1", "Column", REVISION_1_000000);
        //2. column within 2. table of database1 of resource1
        Node res1db1t2c2 = createNode(tx, res1db1t2, "res1db1t2c2", "Column", REVISION_1_000000);

        //Database2 within Resource1
        Node res1db2 = createNode(tx, res1, "res1db2", "Database", REVISION_1_000000);

        //Resource2
        Node res2 = createResource(tx, superRoot, physicalLayer, "res2", "Teradata scripts",
                "Description", REVISION_1_000000);
        //procedure within resource2
        Node res2pr1 = createNode(tx, res1db2, "res2pr1", "Procedure", REVISION_1_000000);
        // This has the same name and type as res2pr1, so createNode returns that same node and
        // only adds a hasResource edge from it to res2. res2pr1_ and res2pr1 refer to one node,
        // which now hangs under both res1db2 and res2.
        Node res2pr1_ = createNode(tx, res2, "res2pr1", "Procedure", REVISION_1_000000);
        //1. parameter of procedure of resource2
        Node res2pr1par1 = createNode(tx, res2pr1, "res2pr1par1", "Parameter", REVISION_1_000000);
        //2. parameter of procedure of resource2
        Node res2pr1par2 = createNode(tx, res2pr1, "res2pr1par2", "Parameter", REVISION_1_000000);

        //Resource3
        Node res3 = createResource(tx, superRoot, physicalLayer, "res3", "Hive",
                "Description", REVISION_1_000000);
        //database within resource3
        Node res3db1 = createNode(tx, res3, "res3db1", "Database", REVISION_1_000000);
        //1. table within database of resource3
        Node res3db1t1 = createNode(tx, res3db1, "res3db1t1", "Table", REVISION_1_000000);
        //1. column within 1. table of resource3
        Node res3db1t1c1 = createNode(tx, res3db1t1, "res3db1t1c1", "Column", REVISION_1_000000);
        //2. column within 1. table of resource3
        Node res3db1t1c2 = createNode(tx, res3db1t1, "res3db1t1c2", "Column", REVISION_1_000000);

        //Resource4
        Node res4 = createResource(tx, superRoot, physicalLayer, "res4", "Oracle scripts",
                "Description", REVISION_1_000000);
        //first directory within resource4
        Node res4d1 = createNode(tx, res4, "res4d1", "Directory", REVISION_1_000000);
        //second directory within first directory of resource4
        Node res4d1d1 = createNode(tx, res4d1, "res4d1d1", "Directory", REVISION_1_000000);
        //table within second directory of first directory of resource 4
        Node res4d1d1t1 = createNode(tx, res4d1d1, "res4d1d1t1", "Table", REVISION_1_000000);
        //1. column within first table of second directory of first directory of resource4
        Node res4d1d1t1c1 = createNode(tx, res4d1d1t1, "res4d1d1t1c1", "Column", REVISION_1_000000);
        //2. column within first table of second directory of first directory of resource4
        Node res4d1d1t1c2 = createNode(tx, res4d1d1t1, "res4d1d1t1c2", "Column", REVISION_1_000000);

        //second directory within first directory of resource4
        Node res4d1d2 = createNode(tx, res4d1, "res4d1d2", "Directory", REVISION_1_000000);
        //1. column of second directory within first directory of resource4
        Node res4d1d2c1 = createNode(tx, res4d1d2, "res4d1d2c1", "Column", REVISION_1_000000);

        //relationships within Resource1
        createRelationship(tx, res1db1t1c1, res1db1t1c2, EdgeLabel.DIRECT, REVISION_1_000000);
        // t2c1 gets a DIRECT input from t1c2 here and a FILTER input from t1c1 on the next line,
        // so one column has inputs of both kinds.
        createRelationship(tx, res1db1t1c2, res1db1t2c1, EdgeLabel.DIRECT, REVISION_1_000000);
        createRelationship(tx, res1db1t1c1, res1db1t2c1, EdgeLabel.FILTER, REVISION_1_000000);
        createRelationship(tx, res1db1t2c1, res1db1t2c2, EdgeLabel.DIRECT, REVISION_1_000000);

        //between Resource1 and Resource2
        createRelationship(tx, res1db1t2c2, res2pr1par1, EdgeLabel.DIRECT, REVISION_1_000000);

        //between Resource1 and Resource3
        createRelationship(tx, res1db1t2c2, res3db1t1c1, EdgeLabel.DIRECT, REVISION_1_000000);

        //between Resource2 and Resource3
        createRelationship(tx, res2pr1par1, res3db1t1c1, EdgeLabel.FILTER, REVISION_1_000000);

        //within Resource4
        createRelationship(tx, res4d1d1t1c2, res4d1d2c1, EdgeLabel.DIRECT, REVISION_1_000000);

        //commit revision 1
        commitRevision(tx, REVISION_1_000000);
    }

    /**
     * Creates the etl graph which consists of 2 resources --- Teradata and Talend. In the Teradata database
     * there are 5 tables: t1 with columns t1c1 and t1c2, t2 with columns t2c1 and t2c2, t3 with columns t3c1 and t3c2,
     * t4 with columns t4c1 and t4c2 and t5 with columns t5c1 and t5c2. Only revision number 1 is created.
     * This graph illustrates just etl nodes, no filter relationships are in it.
     *
     * @param tx Transaction
     */
    public static void createBasicEtlGraph(Transaction tx) {
        double REVISION_1_000000 = 1.0;

        // Both resources hang under this root and the one Physical layer created below.
        Node superRoot = createSuperRoot(tx);

        //make RevisionRoot node
        createRevisionRoot(tx);

        //create revision 1
        createMajorRevision(tx, REVISION_1_000000);

        //Layer
        Node physicalLayer = createLayer(tx, "Physical");

        //Teradata resource
        Node ter = createResource(tx, superRoot, physicalLayer, "ter", "Teradata",
                "Description", REVISION_1_000000);
        //Talend resource
        Node tal = createResource(tx, superRoot, physicalLayer, "tal", "Talend",
                "Description", REVISION_1_000000);

        //Teradata database
        Node terDb = createNode(tx, ter, "terDb", "Database", REVISION_1_000000);

        //table in Teradata database
        Node t1 = createNode(tx, terDb, "t1", "Table", REVISION_1_000000);

        //1. column in table of Teradata database
        Node t1c1 = createNode(tx, t1, "t1c1", "Column", REVISION_1_000000);

        //2. column in table of Teradata database
        Node t1c2 = createNode(tx, t1, "t1c2", "Column", REVISION_1_000000);

        //second table in Teradata database
        Node t2 = createNode(tx, terDb, "t2", "Table", REVISION_1_000000);

        //1. column in table of Teradata database
        Node t2c1 = createNode(tx, t2, "t2c1", "Column", REVISION_1_000000);

        //2. column in table of Teradata database
        Node t2c2 = createNode(tx, t2, "t2c2", "Column", REVISION_1_000000);

        //first Talend job
        Node job1 = createNode(tx, tal, "job1", "Talend Job", REVISION_1_000000);
        //input of first Talend job
        Node job1S = createNode(tx, job1, "job1S", "Talend Schema", REVISION_1_000000);
        //1. column in Talend jobs input
        Node job1Sc1 = createNode(tx, job1S, "job1Sc1", "Talend Schema", REVISION_1_000000);
        //2. column in Talend jobs input
        Node job1Sc2 = createNode(tx, job1S, "job1Sc2", "Talend Schema", REVISION_1_000000);

        //output from first Talend job
        Node job1D = createNode(tx, job1, "job1D", "Talend Schema", REVISION_1_000000);
        //1. column in Talend jobs output
        Node job1Dc1 = createNode(tx, job1D, "job1Dc1", "Talend Schema", REVISION_1_000000);
        //2. column in Talend jobs output
        Node job1Dc2 = createNode(tx, job1D, "job1Dc2", "Talend Schema", REVISION_1_000000);

        //etl relationships between Teradata database and job1
        createRelationship(tx, t1c1, job1Sc1, EdgeLabel.DIRECT, REVISION_1_000000);
        // Each job carries a column through its input schema and then its output schema: t1c1,
        // job1Sc1, job1Dc1, t2c1. Paths through a job are three hops long.
        createRelationship(tx, job1Sc1, job1Dc1, EdgeLabel.DIRECT, REVISION_1_000000);
        createRelationship(tx, job1Dc1, t2c1, EdgeLabel.DIRECT, REVISION_1_000000);

        //etl relationships between Teradata database and job1
        createRelationship(tx, t1c2, job1Sc2, EdgeLabel.DIRECT, REVISION_1_000000);
        createRelationship(tx, job1Sc2, job1Dc2, EdgeLabel.DIRECT, REVISION_1_000000);
        createRelationship(tx, job1Dc2, t2c2, EdgeLabel.DIRECT, REVISION_1_000000);

        //third table of Teradata database
        Node t3 = createNode(tx, terDb, "t3", "Table", REVISION_1_000000);

        //1. column of third table of Teradata database
        Node t3c1 = createNode(tx, t3, "t3c1", "Column", REVISION_1_000000);

        //2. column of third table of Teradata database
        Node t3c2 = createNode(tx, t3, "t3c2", "Column", REVISION_1_000000);

        //fourth table of Teradata database
        Node t4 = createNode(tx, terDb, "t4", "Table", REVISION_1_000000);

        //1. column of fourth table of Teradata database
        Node t4c1 = createNode(tx, t4, "t4c1", "Column", REVISION_1_000000);

        //2. column of fourth table of Teradata database
        Node t4c2 = createNode(tx, t4, "t4c2", "Column", REVISION_1_000000);

        //second Talend job
        Node job2 = createNode(tx, tal, "job2", "Talend Job", REVISION_1_000000);

        //input of second Talend job
        Node job2S = createNode(tx, job2, "job2S", "Talend Schema", REVISION_1_000000);
        //1. column of input from second Talend job
        Node job2Sc1 = createNode(tx, job2S, "job2Sc1", "Talend Schema", REVISION_1_000000);
        //2. column of input from second Talend job
        Node job2Sc2 = createNode(tx, job2S, "job2Sc2", "Talend Schema", REVISION_1_000000);

        //output from second Talend job
        Node job2D = createNode(tx, job2, "job2D", "Talend Schema", REVISION_1_000000);
        //1. column of output to second Talend job
        Node job2Dc1 = createNode(tx, job2D, "job2Dc1", "Talend Schema", REVISION_1_000000);
        //2. column of output to second Talend job
        Node job2Dc2 = createNode(tx, job2D, "job2Dc2", "Talend Schema", REVISION_1_000000);

        //relationships between t3 and second job
        createRelationship(tx, t3c1, job2Sc1, EdgeLabel.DIRECT, REVISION_1_000000);
        // Only the first column of t3 is routed through job2. t3c2, t4c2 and job2's second columns
        // get no edges here.
        createRelationship(tx, job2Sc1, job2Dc1, EdgeLabel.DIRECT, REVISION_1_000000);
        createRelationship(tx, job2Dc1, t4c1, EdgeLabel.DIRECT, REVISION_1_000000);

        //fifth table of Teradata database
        Node t5 = createNode(tx, terDb, "t5", "Table", REVISION_1_000000);

        //1. column of fifth table of Teradata database
        Node t5c1 = createNode(tx, t5, "t5c1", "Column", REVISION_1_000000);

        //2. column of fifth table of Teradata database
        Node t5c2 = createNode(tx, t5, "t5c2", "Column", REVISION_1_000000);

        //third Talend job
        Node job3 = createNode(tx, tal, "job3", "Talend Job", REVISION_1_000000);

        //input of the third Talend job
        Node job3S = createNode(tx, job3, "job3S", "Talend Schema", REVISION_1_000000);
        //1. column of input of the third Talend job
        Node job3Sc1 = createNode(tx, job3S, "job3Sc1", "Talend Schema", REVISION_1_000000);
        //2. column of input of the third Talend job
        Node job3Sc2 = createNode(tx, job3S, "job3Sc2", "Talend Schema", REVISION_1_000000);

        //output of the third Talend job
        Node job3D = createNode(tx, job3, "job3D", "Talend Schema", REVISION_1_000000);
        //1. column of output of the third Talend job
        Node job3Dc1 = createNode(tx, job3D, "job3Dc1", "Talend Schema", REVISION_1_000000);
        //2. column of output of the third Talend job
        Node job3Dc2 = createNode(tx, job3D, "job3Dc2", "Talend Schema", REVISION_1_000000);

        //relationships between t4 and third job
        createRelationship(tx, t4c2, job3Sc2, EdgeLabel.DIRECT, REVISION_1_000000);
        // Only the second columns are routed through job3, from t4c2 to t5c2. t4c1 and t5 column 1
        // get no edges from this job.
        createRelationship(tx, job3Sc2, job3Dc2, EdgeLabel.DIRECT, REVISION_1_000000);
        createRelationship(tx, job3Dc2, t5c2, EdgeLabel.DIRECT, REVISION_1_000000);

        //commit revision 1
        commitRevision(tx, REVISION_1_000000);
    }

    /**
     * Creates the etl graph which consists of 2 resources --- Teradata and Talend. In the Teradata database
     * there are tables t1, t2, t3 and t5 valid in revisions 1 to 2.999999, each with two columns,
     * connected through Talend jobs job1, job2 and job3. Revision number 2 adds table t4 with columns t4c1 and t4c2
     * and Talend job job4 leading from t5 to t4. All relationships are DIRECT.
     *
     * @param tx Transaction
     */
    public static void createExtendedEtlGraph(Transaction tx) {
        double REVISION_1_000000 = 1.0;
        double REVISION_2_000000 = 2.0;
        double REVISION_2_999999 = 2.999999;
        RevisionInterval REVISION_INTERVAL_1_000000_2_999999 = new RevisionInterval(REVISION_1_000000, REVISION_2_999999);

        // The resources below are started at 1.0, so they end at 1.999999, even though their
        // contents run to 2.999999.
        Node superRoot = createSuperRoot(tx);

        //make RevisionRoot node
        createRevisionRoot(tx);

        //create revision 1
        createMajorRevision(tx, REVISION_1_000000);

        //Layer
        Node physicalLayer = createLayer(tx, "Physical");

        //Teradata resource
        Node ter = createResource(tx, superRoot, physicalLayer, "ter", "Teradata",
                "Description", REVISION_1_000000);
        //Talend resource
        Node tal = createResource(tx, superRoot, physicalLayer, "tal", "Talend",
                "Description", REVISION_1_000000);

        //Teradata database
        Node terDb = createNode(tx, ter, "terDb", "Database", REVISION_INTERVAL_1_000000_2_999999);

        //table in Teradata database
        Node t1 = createNode(tx, terDb, "t1", "Table", REVISION_INTERVAL_1_000000_2_999999);

        //1. column in table of Teradata database
        Node t1c1 = createNode(tx, t1, "t1c1", "Column", REVISION_INTERVAL_1_000000_2_999999);

        //2. column in table of Teradata database
        Node t1c2 = createNode(tx, t1, "t1c2", "Column", REVISION_INTERVAL_1_000000_2_999999);

        //fifth table of Teradata database
        Node t5 = createNode(tx, terDb, "t5", "Table", REVISION_INTERVAL_1_000000_2_999999);

        //1. column of fifth table of Teradata database
        Node t5c1 = createNode(tx, t5, "t5c1", "Column", REVISION_INTERVAL_1_000000_2_999999);

        //2. column of fifth table of Teradata database
        Node t5c2 = createNode(tx, t5, "t5c2", "Column", REVISION_INTERVAL_1_000000_2_999999);

        //first Talend job
        Node job1 = createNode(tx, tal, "job1", "Talend Job", REVISION_INTERVAL_1_000000_2_999999);
        //input of first Talend job
        Node job1S = createNode(tx, job1, "job1S", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);
        //1. column in Talend jobs input
        Node job1Sc1 = createNode(tx, job1S, "job1Sc1", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);
        //2. column in Talend jobs input
        Node job1Sc2 = createNode(tx, job1S, "job1Sc2", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);

        //output from first Talend job
        Node job1D = createNode(tx, job1, "job1D", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);
        //1. column in Talend jobs output
        Node job1Dc1 = createNode(tx, job1D, "job1Dc1", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);
        //2. column in Talend jobs output
        Node job1Dc2 = createNode(tx, job1D, "job1Dc2", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);

        //etl relationships between Teradata database and job1
        createRelationship(tx, t1c1, job1Sc1, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);
        createRelationship(tx, job1Sc1, job1Dc1, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);
        createRelationship(tx, job1Dc1, t5c1, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);

        //etl relationships between Teradata database and job1
        createRelationship(tx, t1c2, job1Sc2, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);
        createRelationship(tx, job1Sc2, job1Dc2, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);
        createRelationship(tx, job1Dc2, t5c2, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);

        //second Teradata table
        Node t2 = createNode(tx, terDb, "t2", "Table", REVISION_INTERVAL_1_000000_2_999999);
        //1. column of second table of Teradata database
        Node t2c1 = createNode(tx, t2, "t2c1", "Column", REVISION_INTERVAL_1_000000_2_999999);
        //2. column of second table of Teradata database
        Node t2c2 = createNode(tx, t2, "t2c2", "Column", REVISION_INTERVAL_1_000000_2_999999);

        //second Talend job
        Node job2 = createNode(tx, tal, "job2", "Talend Job", REVISION_INTERVAL_1_000000_2_999999);

        //input of second Talend job
        Node job2S = createNode(tx, job2, "job2S", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);
        //1. column of input from second Talend job
        Node job2Sc1 = createNode(tx, job2S, "job2Sc1", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);
        //2. column of input from second Talend job
        Node job2Sc2 = createNode(tx, job2S, "job2Sc2", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);

        //tMap of second Talend job
        Node job2T = createNode(tx, job2, "job2T", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);
        //1. column of tMap of second Talend job
        Node job2Tc1 = createNode(tx, job2T, "job2Tc1", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);
        //2. column of tMap of second Talend job
        Node job2Tc2 = createNode(tx, job2T, "job2Tc2", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);

        //output from second Talend job
        Node job2D = createNode(tx, job2, "job2D", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);
        //1. column of output to second Talend job
        Node job2Dc1 = createNode(tx, job2D, "job2Dc1", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);
        //2. column of output to second Talend job
        Node job2Dc2 = createNode(tx, job2D, "job2Dc2", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);

        //relationships between t2 and second job
        createRelationship(tx, t2c1, job2Sc1, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);
        // In this graph job2 has an extra tMap schema between input and output, so its paths are
        // four hops long instead of three.
        createRelationship(tx, job2Sc1, job2Tc1, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);
        createRelationship(tx, job2Tc1, job2Dc1, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);
        createRelationship(tx, job2Dc1, t5c1, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);

        //relationships between t2 and second job
        createRelationship(tx, t2c2, job2Sc2, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);
        createRelationship(tx, job2Sc2, job2Tc2, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);
        createRelationship(tx, job2Tc2, job2Dc2, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);
        createRelationship(tx, job2Dc2, t5c2, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);

        //third table of Teradata database
        Node t3 = createNode(tx, terDb, "t3", "Table", REVISION_INTERVAL_1_000000_2_999999);

        //1. column of third table of Teradata database
        Node t3c1 = createNode(tx, t3, "t3c1", "Column", REVISION_INTERVAL_1_000000_2_999999);

        //2. column of third table of Teradata database
        Node t3c2 = createNode(tx, t3, "t3c2", "Column", REVISION_INTERVAL_1_000000_2_999999);

        //third Talend job
        Node job3 = createNode(tx, tal, "job3", "Talend Job", REVISION_INTERVAL_1_000000_2_999999);

        //input of the third Talend job
        Node job3S = createNode(tx, job3, "job3S", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);
        //1. column of input of the third Talend job
        Node job3Sc1 = createNode(tx, job3S, "job3Sc1", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);
        //2. column of input of the third Talend job
        Node job3Sc2 = createNode(tx, job3S, "job3Sc2", "Talend Schema", REVISION_INTERVAL_1_000000_2_999999);

        //relationships between table5 and third job
        createRelationship(tx, t5c1, job3Sc1, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);
        // job3 has no output schema here. Its input columns lead straight into t3.
        createRelationship(tx, job3Sc1, t3c1, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);
        createRelationship(tx, t5c2, job3Sc2, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);
        createRelationship(tx, job3Sc2, t3c2, EdgeLabel.DIRECT, REVISION_INTERVAL_1_000000_2_999999);

        //commit revision 1
        commitRevision(tx, REVISION_1_000000);

        //create revision 2
        createMajorRevision(tx, REVISION_2_000000);

        //fourth table of Teradata database
        Node t4 = createNode(tx, terDb, "t4", "Table", REVISION_2_000000);

        //1. column of fourth table of Teradata database
        Node t4c1 = createNode(tx, t4, "t4c1", "Column", REVISION_2_000000);

        //2. column of fourth table of Teradata database
        Node t4c2 = createNode(tx, t4, "t4c2", "Column", REVISION_2_000000);

        //fourth Talend job
        Node job4 = createNode(tx, tal, "job4", "Talend Job", REVISION_2_000000);

        //input of fourth Talend job
        Node job4S = createNode(tx, job4, "job4S", "Talend Schema", REVISION_2_000000);
        //1. column of input from fourth Talend job
        Node job4Sc1 = createNode(tx, job4S, "job4Sc1", "Talend Schema", REVISION_2_000000);
        //2. column of input from fourth Talend job
        Node job4Sc2 = createNode(tx, job4S, "job4Sc2", "Talend Schema", REVISION_2_000000);

        //output from fourth Talend job
        Node job4D = createNode(tx, job4, "job4D", "Talend Schema", REVISION_2_000000);
        //1. column of output of fourth Talend job
        Node job4Dc1 = createNode(tx, job4D, "job4Dc1", "Talend Schema", REVISION_2_000000);
        //2. column of output of fourth Talend job
        Node job4Dc2 = createNode(tx, job4D, "job4Dc2", "Talend Schema", REVISION_2_000000);

        //relationships between t5 and fourth job
        createRelationship(tx, t5c1, job4Sc1, EdgeLabel.DIRECT, REVISION_2_000000);
        // This job and its edges start at 2.0 and end at 2.999999, so they exist only in revision
        // 2. It reads from t5, whose interval also reaches 2.999999.
        createRelationship(tx, job4Sc1, job4Dc1, EdgeLabel.DIRECT, REVISION_2_000000);
        createRelationship(tx, job4Dc1, t4c1, EdgeLabel.DIRECT, REVISION_2_000000);

        //relationships between t5 and fourth job
        createRelationship(tx, t5c2, job4Sc2, EdgeLabel.DIRECT, REVISION_2_000000);
        createRelationship(tx, job4Sc2, job4Dc2, EdgeLabel.DIRECT, REVISION_2_000000);
        createRelationship(tx, job4Dc2, t4c2, EdgeLabel.DIRECT, REVISION_2_000000);

        //commit revision 2
        commitRevision(tx, REVISION_2_000000);
    }

    private static Node createSuperRoot(Transaction tx) {
        // single() needs the CREATE to return exactly one row. Each call adds another SuperRoot.
        return tx.run("CREATE (n:SuperRoot) RETURN n").single().get(0).asNode();
    }

    private static Node createRevisionRoot(Transaction tx) {
        // Each call adds another RevisionRoot. Nothing here checks whether one already exists.
        return tx.run("CREATE (n:RevisionRoot) RETURN n").single().get(0).asNode();
    }

    /**
     * Uses the same shape createMajorRevision would give for 0.0: previousRevision -1.0 and
     * nextRevision 1.0.
     */
    private static Node createMajorRevision0(Transaction tx) {
        return tx.run(
                "\n"
                        + "CREATE (n:RevisionNode { \n"
                        + "        revisionNumber: 0.0, \n"
                        + "        isCommitted: true, \n"
                        + "        commitTimeString: '2020-01-01T12:00:00', \n"
                        + "        nextRevision: 1.0, \n"
                        + "        previousRevision: -1.0\n"
                        + "    } \n"
                        + ") RETURN n")
                .single()
                .get(0)
                .asNode();
    }

    /**
     * The neighbours are computed, not looked up: 2.0 gets previousRevision 1.0 and nextRevision
     * 3.0 whether or not those revisions exist. The node is created already marked committed.
     */
    private static Node createMajorRevision(Transaction tx, double newRevisionNumber) {
        return tx.run(
                "\n"
                        + "CREATE (n:RevisionNode { \n"
                        + "        revisionNumber: $newRevisionNumber, \n"
                        + "        isCommitted: true, \n"
                        + "        commitTimeString: '2020-01-01T12:00:00', \n"
                        + "        nextRevision: $nextRevision, \n"
                        + "        previousRevision: $previousRevision\n"
                        + "    } \n"
                        + ") RETURN n",
                Values.parameters(
                        "newRevisionNumber",
                        newRevisionNumber,
                        "nextRevision",
                        (newRevisionNumber + 1.0),
                        "previousRevision",
                        (newRevisionNumber - 1.0)))
                .single()
                .get(0)
                .asNode();
    }

    /**
     * CREATE, so the same type passed twice gives two Layer nodes.
     */
    private static Node createLayer(Transaction tx, String type) {
        return tx.run("CREATE (n:Layer { type: $type} ) RETURN n", Values.parameters("type", type))
                .single()
                .get(0)
                .asNode();
    }

    /**
     * Every call creates a new Resource, even for a name that already exists. Both edges carry one
     * interval derived from revisionStart, so a resource started at 1.0 ends at 1.999999.
     */
    private static Node createResource(Transaction tx, Node superRoot, Node layer, String name,
                                       String type, String description, double revisionStart) {
        double revisionEnd = getMaxMinorRevisionNumber(revisionStart);
        // MATCH uses the ids of nodes this transaction already returned. If either id is missing,
        // no row comes back and single() throws.
        return tx.run("\n"
                        + "MATCH (s:SuperRoot),(l:Layer)\n"
                        + "WHERE id(s) = $superRootId AND id(l) = $layerId\n"
                        + "CREATE (n:Resource { type: $type, name: $name, description: $description }) \n"
                        + "CREATE (n)-[:hasResource { revisionStart: $revisionStart, revisionEnd: $revisionEnd }]->(s) \n"
                        + "CREATE (n)-[:inLayer { revisionStart: $revisionStart, revisionEnd: $revisionEnd }]->(l) \n"
                        + "RETURN n",
                parameters("superRootId", superRoot.id(), "layerId", layer.id(), "name", name, "type",
                        type, "description", description, "revisionStart", revisionStart, "revisionEnd", revisionEnd))
                .single()
                .get(0)
                .asNode();
    }

    /**
     * MERGE on type and name means a second call with the same type and name returns the existing
     * node instead of creating one. The edge MERGE matches on its whole property map, so the same
     * parent and interval reuse the edge, while a different parent or interval adds another edge
     * from that same node.
     */
    private static Node createNode(Transaction tx, Node parent, String name, String type, double revisionStart) {
        double revisionEnd = getMaxMinorRevisionNumber(revisionStart);
        // Edges point from child to parent. A parent carrying the Resource label gets hasResource;
        // any other parent gets hasParent.
        String relationshipType = parent.hasLabel("Resource") ? "hasResource" : "hasParent";
        String query = String.format(
                "\n"
                        + "MATCH (p) \n"
                        + "WHERE id(p) = $parentId \n"
                        + "MERGE (n:Node { type: $type, name: $name }) \n"
                        + "MERGE (n)-[:%s { revisionStart: $revisionStart, revisionEnd: $revisionEnd }]->(p) \n"
                        + "RETURN n",
                relationshipType);
        // single() needs exactly one row. If parentId matches no node, MATCH yields nothing and
        // single() throws instead of returning null.
        return tx.run(query,
                parameters("parentId", parent.id(), "name", name, "type", type, "revisionStart", revisionStart,
                        "revisionEnd", revisionEnd))
                .single()
                .get(0)
                .asNode();
    }

    /**
     * The interval bounds are written as given, with no rounding to a major revision. This is how
     * an element can span 1.0 to 2.999999.
     */
    private static Node createNode(Transaction tx, Node parent, String name, String type,
                                   RevisionInterval revisionInterval) {
        // The same parent rule and MERGE reuse as the other createNode apply here.
        String relationshipType = parent.hasLabel("Resource") ? "hasResource" : "hasParent";
        String query = String.format(
                "\n"
                        + "MATCH (p) \n"
                        + "WHERE id(p) = $parentId \n"
                        + "MERGE (n:Node { type: $type, name: $name }) \n"
                        + "MERGE (n)-[:%s { revisionStart: $revisionStart, revisionEnd: $revisionEnd }]->(p) \n"
                        + "RETURN n",
                relationshipType);
        return tx.run(query,
                parameters("parentId", parent.id(), "name", name, "type", type, "revisionStart",
                        revisionInterval.getStart(), "revisionEnd", revisionInterval.getEnd()))
                .single()
                .get(0)
                .asNode();
    }

    /**
     * Always creates a new Attribute node, even when the parent already has one with the same key.
     * The value must be a type the driver can turn into a parameter.
     */
    private static Node createAttribute(Transaction tx, Node parent, String key, Object value, double revisionStart) {
        double revisionEnd = getMaxMinorRevisionNumber(revisionStart);
        return tx.run(
                "\n"
                        + "MATCH (p)\n"
                        + "WHERE id(p) = $parentId\n"
                        + "CREATE (n:Attribute { key: $key, value: $value }) \n"
                        + "CREATE (n)-[:hasAttribute { revisionStart: $revisionStart, revisionEnd: $revisionEnd }]->(p) \n"
                        + "RETURN n",
                parameters("parentId", parent.id(), "key", key, "value", value, "revisionStart", revisionStart,
                        "revisionEnd", revisionEnd))
                .single()
                .get(0)
                .asNode();
    }

    /**
     * Interval variant: the given bounds are stored as they are on the hasAttribute edge.
     */
    private static Node createAttribute(Transaction tx, Node parent, String key, Object value,
                                        RevisionInterval revisionInterval) {
        // The same id rule applies: an unmatched parentId gives no row, and single() throws.
        return tx.run(
                "\n"
                        + "MATCH (p)\n"
                        + "WHERE id(p) = $parentId\n"
                        + "CREATE (n:Attribute { key: $key, value: $value }) \n"
                        + "CREATE (n)-[:hasAttribute { revisionStart: $revisionStart, revisionEnd: $revisionEnd }]->(p) \n"
                        + "RETURN n",
                parameters("parentId", parent.id(), "key", key, "value", value, "revisionStart",
                        revisionInterval.getStart(), "revisionEnd", revisionInterval.getEnd()))
                .single()
                .get(0)
                .asNode();
    }

    /**
     * The relationship type is built into the query text with String.format, because Cypher takes
     * no parameter for a relationship type. The string from the label's t() becomes the type.
     */
    private static Relationship createRelationship(Transaction tx, Node startNode, Node endNode,
                                                   EdgeLabel relationshipMantaType, double revisionStart) {
        double revisionEnd = getMaxMinorRevisionNumber(revisionStart);
        String query = String.format(
                "\n"
                        + "MATCH (s),(e)\n"
                        + "WHERE id(s) = $startNodeId AND id(e) = $endNodeId\n"
                        + "CREATE (s)-[rel:%s { revisionStart: $revisionStart, revisionEnd: $revisionEnd }]->(e) \n"
                        + "RETURN rel",
                relationshipMantaType.t());
        // Every call CREATEs, so calling twice with the same endpoints and label gives two
        // parallel edges. A missing endpoint id gives no row, and single() throws.
        return tx.run(query,
                parameters("startNodeId", startNode.id(), "endNodeId", endNode.id(), "revisionStart", revisionStart,
                        "revisionEnd", revisionEnd))
                .single()
                .get("rel")
                .asRelationship();
    }

    /**
     * Same as the single-start overload, except the bounds come straight from the interval without
     * rounding.
     */
    private static Relationship createRelationship(Transaction tx, Node startNode, Node endNode,
                                                   EdgeLabel relationshipMantaType, RevisionInterval revisionInterval) {
        String query = String.format(
                "\n"
                        + "MATCH (s),(e)\n"
                        + "WHERE id(s) = $startNodeId AND id(e) = $endNodeId\n"
                        + "CREATE (s)-[rel:%s { revisionStart: $revisionStart, revisionEnd: $revisionEnd }]->(e) \n"
                        + "RETURN rel",
                relationshipMantaType.t());
        return tx.run(query,
                parameters("startNodeId", startNode.id(), "endNodeId", endNode.id(), "revisionStart",
                        revisionInterval.getStart(), "revisionEnd", revisionInterval.getEnd()))
                .single()
                .get("rel")
                .asRelationship();
    }

    /**
     * Sets the revision root's latestCommittedRevision to this number and its
     * latestUncommittedRevision to -1.0. The result is never read, so if nothing matches, nothing
     * changes and no error is raised.
     */
    private static void commitRevision(Transaction tx, double revisionNumber) {
        tx.run("\n"
                        + "MATCH (rr:RevisionRoot), (r:RevisionNode)\n"
                        + "WHERE r.revisionNumber = $revisionNumber\n"
                        + "SET r.isCommitted = true, r.commitTimeString = '2020-01-11T12:00:00', "
                        + "rr.latestCommittedRevision = $revisionNumber, rr.latestUncommittedRevision = -1.0",
                parameters("revisionNumber", revisionNumber));
    }

    /**
     * Every element given a single start revision stays valid until the last minor revision of
     * that start's major number. The fractional part is dropped first and then 0.999999 is added,
     * so 1.0 and 1.5 both give 1.999999, and 2.0 gives 2.999999. A negative start such as -0.5
     * floors to -1 and gives -0.000001. A null argument fails when it is unboxed for Math.floor.
     */
    private static Double getMaxMinorRevisionNumber(Double revision) {
        // The sum is built in BigDecimal at SCALE digits so that it is exact: 2 + 0.999999 is
        // exactly 2.999999 rather than a double sum with a rounding tail.
        BigDecimal integerPart = BigDecimal.valueOf(Math.floor(revision)).setScale(SCALE, RoundingMode.DOWN);
        //return minor revision with maximum number.
        BigDecimal maximumMinorRevision = integerPart.add(MINOR_REVISION_MAXIMUM_NUMBER);
        // Converting the exact decimal gives the nearest double, which is the same value as the
        // literal 2.999999 used in RevisionInterval. Derived ends and hand-written interval ends
        // therefore compare equal.
        return maximumMinorRevision.doubleValue();
    }


}
