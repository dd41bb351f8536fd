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
    private Session transactionSession;
    private Transaction transaction;

    public EmbeddedSessionRepository(Driver driver) {
        this.driver = driver;
    }

    protected Driver getDriver() {
        return driver;
    }

    /**
     * @return open session with no explicit transaction on it, for auto-commit queries and transaction functions
     */
    @Override
    public Session getSession() {
        if (session == null || !session.isOpen()) {
            session = getDriver().session();
        }
        return session;
    }

    /**
     * Begins a new transaction on a session of its own.
     */
    @Override
    public void beginTransaction() {
        if (transactionSession == null || !transactionSession.isOpen()) {
            transactionSession = getDriver().session();
        }
        transaction = transactionSession.beginTransaction();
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
        for (Session openSession : new Session[]{transactionSession, session}) {
            if (openSession != null && openSession.isOpen()) {
                openSession.close();
            }
        }
    }
}
