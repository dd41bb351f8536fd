/*
 * Stand-in for a Neo4j server, for starting the rules engine's App: runs a real Neo4j 5.26 in process
 * (org.neo4j.test:neo4j-harness) with Bolt on localhost and the APOC procedures and functions that the
 * engine calls (apoc.schema.assert, apoc.coll.containsDuplicates) registered, then waits until stopped.
 */
package eu.telnoro.manta.neo4j.launcher;

import apoc.coll.Coll;
import apoc.schema.Schemas;

import java.util.concurrent.CountDownLatch;

import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.harness.Neo4j;
import org.neo4j.harness.Neo4jBuilders;

public class Neo4jLauncher {

    /**
     * Starts the server. The Bolt port is the system property neo4j.port, else 7687; the data lives until stop.
     */
    public static void main(String[] args) throws InterruptedException {
        int port = Integer.getInteger("neo4j.port", 7687);
        Neo4j neo4j = Neo4jBuilders.newInProcessBuilder()
                .withDisabledServer()
                .withConfig(BoltConnector.listen_address, new SocketAddress("localhost", port))
                .withProcedure(Schemas.class)
                .withFunction(Coll.class)
                .build();
        Runtime.getRuntime().addShutdownHook(new Thread(neo4j::close));
        System.out.println("Neo4j is running, Bolt at " + neo4j.boltURI() + "; stop it with Ctrl+C");
        new CountDownLatch(1).await();
    }
}
