package eu.telnoro.manta.thesis.ljarrah.rules.engine.repository;

import org.neo4j.driver.Session;
import org.neo4j.driver.Transaction;

/**
 * Responsible for all session and transactions.
 */
public interface SessionRepository {
    /**
     * @return neo4j driver session
     */
    Session getSession();

    /**
     * Begins a new transaction
     */
    void beginTransaction();

    /**
     * Commits current transaction
     */
    void commit();

    /**
     * Rolls back current transaction
     */
    void rollback();

    /**
     * @return Current active transaction
     */
    Transaction getActiveTransaction();

    /**
     * Closes session
     */
    void close();
}
