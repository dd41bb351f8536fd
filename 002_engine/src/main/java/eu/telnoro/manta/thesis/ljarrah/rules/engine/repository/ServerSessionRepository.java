package eu.telnoro.manta.thesis.ljarrah.rules.engine.repository;

import org.neo4j.driver.AuthToken;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.GraphDatabase;

/**
 * Session repository over a driver to a Neo4j server, made from the settings and closed with the repository.
 * Each setting is read from a system property, else from an environment variable:
 * neo4j.uri / NEO4J_URI (default bolt://localhost:7687), neo4j.user / NEO4J_USER (default neo4j),
 * neo4j.password / NEO4J_PASSWORD (none: no authentication).
 */
public class ServerSessionRepository extends EmbeddedSessionRepository {

    public ServerSessionRepository() {
        super(GraphDatabase.driver(setting("neo4j.uri", "bolt://localhost:7687"), authToken()));
    }

    private static AuthToken authToken() {
        String password = setting("neo4j.password", null);
        return password == null ? AuthTokens.none() : AuthTokens.basic(setting("neo4j.user", "neo4j"), password);
    }

    private static String setting(String property, String defaultValue) {
        String value = System.getProperty(property);
        if (value == null) {
            value = System.getenv(property.toUpperCase().replace('.', '_'));
        }
        return value == null ? defaultValue : value;
    }

    @Override
    public void close() {
        super.close();
        getDriver().close();
    }
}
