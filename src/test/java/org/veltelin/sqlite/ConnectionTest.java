/*
 * Tests connection-level behaviour through DriverManager and plain JDBC calls: commit, rollback
 * and savepoints, the generated-key result, cancel from a second thread, the busy wait set by the
 * query timeout, and database metadata. Most tests use an in-memory database, which SQLite gives
 * to each connection alone. The timeout test needs a file in a temporary folder so that two
 * connections see the same table. Each test builds its own tables, runs SQL through a Statement
 * and checks row counts, returned values or the SQLite result code that
 * SQLiteException.getErrorCode() carries.
 */
package org.veltelin.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Transactions, savepoints, generated keys, cancel, query timeout and database metadata.
 */
public class ConnectionTest {
    /**
     * Gives each test a fresh directory; only the timeout test puts a database file there.
     */
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    /**
     * Counts the rows of t. Try-with-resources closes the result set on return, and executeQuery
     * also closes any earlier result set of the same statement before it runs.
     */
    private static int count(Statement aStatement) throws SQLException {
        try (ResultSet rows = aStatement.executeQuery("SELECT count(*) FROM t")) {
            rows.next();
            return rows.getInt(1);
        }
    }

    @Test
    public void commitKeepsAndRollbackDropsRows() throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE t (id INTEGER)");
            // Turning autocommit off starts the transaction that commit and rollback end: row 1 is
            // committed and row 2 is rolled back.
            connection.setAutoCommit(false);
            statement.executeUpdate("INSERT INTO t VALUES (1)");
            connection.commit();
            statement.executeUpdate("INSERT INTO t VALUES (2)");
            connection.rollback();
            // Rollback leaves autocommit off, so row 3 goes into a new transaction that
            // setAutoCommit(true) commits; t then holds rows 1 and 3, hence the count of 2.
            assertFalse(connection.getAutoCommit());
            statement.executeUpdate("INSERT INTO t VALUES (3)");
            connection.setAutoCommit(true);
            assertEquals(2, count(statement));
        }
    }

    @Test
    public void rollbackToSavepointKeepsWhatCameBefore() throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE t (id INTEGER)");
            connection.setAutoCommit(false);
            statement.executeUpdate("INSERT INTO t VALUES (1)");
            // The name holds double quotes, so the savepoint must work with a name that needs
            // quoting in SQL.
            Savepoint named = connection.setSavepoint("a \"quoted\" name");
            statement.executeUpdate("INSERT INTO t VALUES (2)");
            Savepoint unnamed = connection.setSavepoint();
            // The first savepoint without a name gets id 1.
            assertEquals(1, unnamed.getSavepointId());
            statement.executeUpdate("INSERT INTO t VALUES (3)");
            // Rolling back to unnamed drops only row 3 (count 2). Rolling back to named then drops
            // row 2 (count 1), and after the release and the commit only row 1 remains.
            connection.rollback(unnamed);
            assertEquals(2, count(statement));
            connection.rollback(named);
            assertEquals(1, count(statement));
            connection.releaseSavepoint(named);
            connection.commit();
            assertEquals(1, count(statement));
        }
    }

    @Test
    public void generatedKeyIsTheRowidJustInserted() throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE t (id INTEGER PRIMARY KEY, name TEXT)");
            // Row 41 gets an explicit key. The next insert gives none, so SQLite picks the largest
            // rowid plus one: 42.
            statement.executeUpdate("INSERT INTO t VALUES (41, 'a')");
            // executeUpdate ignores the generated-keys flag; getGeneratedKeys reads the
            // connection's last inserted rowid as one row with one column.
            statement.executeUpdate("INSERT INTO t (name) VALUES ('b')", Statement.RETURN_GENERATED_KEYS);
            try (ResultSet keys = statement.getGeneratedKeys()) {
                assertTrue(keys.next());
                assertEquals(42, keys.getLong(1));
                assertFalse(keys.next());
            }
        }
    }

    @Test(timeout = 60000)
    public void cancelFromAnotherThreadStopsALongQuery() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement statement = connection.createStatement()) {
            AtomicReference<SQLException> error = new AtomicReference<SQLException>();
            Thread query = new Thread(() -> {
                try {
                    // The recursive CTE has no end, so count(*) never finishes on its own. The
                    // leading WITH passes executeQuery's keyword check, and the endless work
                    // happens inside the first step.
                    statement.executeQuery("WITH RECURSIVE c(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM c) "
                            + "SELECT count(*) FROM c");
                } catch (SQLException e) {
                    error.set(e);
                }
            });
            query.start();
            // An interrupt reaches only a statement that runs, so it is sent until the query stops.
            while (query.isAlive()) {
                statement.cancel();
                query.join(100);
            }
            // 9 is SQLite's interrupt code, carried by the exception that the interrupted step
            // threw.
            assertEquals(9, error.get().getErrorCode());
        }
    }

    @Test
    public void writeHeldUpByAnotherConnectionFailsAfterTheQueryTimeout() throws Exception {
        String url = "jdbc:sqlite:" + new File(fFolder.getRoot(), "test.db");
        Properties options = new Properties();
        // Turned off so that the two getConnection calls on this thread give two separate
        // connections rather than one shared object.
        options.setProperty("thread_local_connections", "false");
        try (Connection writer = DriverManager.getConnection(url, options);
             Connection other = DriverManager.getConnection(url, options);
             Statement statement = other.createStatement()) {
            writer.createStatement().executeUpdate("CREATE TABLE t (id INTEGER)");
            // With autocommit off, the insert leaves the writer's transaction open and holding the
            // write lock, so the other connection's insert has to wait.
            writer.setAutoCommit(false);
            writer.createStatement().executeUpdate("INSERT INTO t VALUES (1)");
            // The query timeout becomes the other connection's busy timeout, in seconds.
            statement.setQueryTimeout(1);
            assertEquals(1, statement.getQueryTimeout());
            long start = System.nanoTime();
            try {
                statement.executeUpdate("INSERT INTO t VALUES (2)");
                fail();
            } catch (SQLiteException e) {
                // 5 is SQLite's busy code, given once the wait for the lock runs out.
                assertEquals(5, e.getErrorCode());
            }
            // 900,000,000 ns is 0.9 s. The failure must come after roughly the one-second wait,
            // with a little slack below it.
            assertTrue(System.nanoTime() - start >= 900_000_000L);
        }
    }

    @Test
    public void metaDataGivesSQLiteVersionAndTables() throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE fruit (id INTEGER)");
            statement.executeUpdate("CREATE TABLE fruit_x (id INTEGER)");
            DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet rows = statement.executeQuery("SELECT sqlite_version()")) {
                rows.next();
                // The product version reported by the metadata must equal what sqlite_version()
                // returns on the same connection.
                assertEquals(rows.getString(1), metaData.getDatabaseProductVersion());
            }
            // The pattern has no wildcard, so fruit_x does not match and exactly one row, for
            // fruit, comes back.
            try (ResultSet tables = metaData.getTables(null, null, "fruit", null)) {
                assertTrue(tables.next());
                assertEquals("fruit", tables.getString("TABLE_NAME"));
                assertEquals("TABLE", tables.getString("TABLE_TYPE"));
                assertFalse(tables.next());
            }
        }
    }
}
