package eu.telnoro.manta.thesis.ljarrah.rules.engine.repository;

import org.neo4j.driver.Driver;
import org.neo4j.driver.Session;
import org.neo4j.driver.Transaction;

/**
 * Session repository over a driver handed in by the caller, for example one connected to an in-process Neo4j.
 * The driver stays the caller's to close.
 */
public class EmbeddedSessionRepository implements SessionRepository {
    private final Driver driver;
    private Session session;
    private Transaction transaction;

    public EmbeddedSessionRepository(Driver driver) {
        this.driver = driver;
    }

    protected Driver getDriver() {
        return driver;
    }

    @Override
    public Session getSession() {
        if (session == null || !session.isOpen()) {
            session = getDriver().session();
        }
        return session;
    }

    @Override
    public void beginTransaction() {
        transaction = getSession().beginTransaction();
    }

    @Override
    public void commit() {
        getActiveTransaction().commit();
    }

    @Override
    public void rollback() {
        getActiveTransaction().rollback();
    }

    @Override
    public Transaction getActiveTransaction() {
        if (transaction == null || !transaction.isOpen()) {
            beginTransaction();
        }
        return transaction;
    }

    @Override
    public void close() {
        if (transaction != null && transaction.isOpen()) {
            transaction.close();
        }
        if (session != null && session.isOpen()) {
            session.close();
        }
    }
}
