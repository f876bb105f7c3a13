/*
 * Tests the driver end to end, as a user runs SQL through it. It covers values of each storage
 * class written through a PreparedStatement and read back with their metadata types, and reuse of
 * a prepared statement after a failing run. It also covers batches on Statement and
 * PreparedStatement, with and without a failing entry; executeQuery and executeUpdate refusing the
 * wrong kind of SQL; and SQLite's code and message on bad SQL. The last two tests open a file
 * database in a temporary folder, once read-only and once with create_if_necessary off. Failures
 * are checked by the SQLite result code that SQLiteException carries.
 */
package org.veltelin.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SQL through the driver as a user runs it: types, parameters, batches, errors and open options.
 */
public class DriverTest {
    @Rule
    public TemporaryFolder fFolder = new TemporaryFolder();

    @Test
    public void roundTripOfEachColumnType() throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE t (i INTEGER, r REAL, s TEXT, b BLOB, n, d INTEGER)");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO t VALUES (?, ?, ?, ?, ?, ?)")) {
                // 1L << 40 is 1099511627776, past the int range, so the column must store it and
                // give it back as a Long; getObject below is compared with the boxed long.
                insert.setLong(1, 1L << 40);
                insert.setDouble(2, 2.5);
                // A non-ASCII character checks that text survives encoding in both directions.
                insert.setString(3, "grün");
                insert.setBytes(4, new byte[] {1, 0, -1});
                insert.setNull(5, Types.NULL);
                // A Timestamp stored in an INTEGER column must read back equal to the same
                // millisecond value, 1234567890123.
                insert.setObject(6, new Timestamp(1234567890123L));
                assertEquals(1, insert.executeUpdate());
            }
            try (ResultSet rows = statement.executeQuery("SELECT * FROM t")) {
                assertTrue(rows.next());
                assertEquals(1L << 40, rows.getObject(1));
                assertEquals(2.5, rows.getDouble("r"), 0);
                assertEquals("grün", rows.getString(3));
                assertArrayEquals(new byte[] {1, 0, -1}, rows.getBytes(4));
                assertNull(rows.getObject(5));
                assertTrue(rows.wasNull());
                assertEquals(new Timestamp(1234567890123L), rows.getTimestamp(6));
                // Only the first five column types are checked: BIGINT, DOUBLE, VARCHAR,
                // VARBINARY, and NULL for the column that has no declared type and holds NULL.
                ResultSetMetaData metaData = rows.getMetaData();
                assertEquals("s", metaData.getColumnName(3));
                // getTableName gives the table a result column comes from.
                assertEquals("t", metaData.getTableName(3));
                int[] types = {Types.BIGINT, Types.DOUBLE, Types.VARCHAR, Types.VARBINARY, Types.NULL};
                for (int i = 0; i < types.length; i++) {
                    assertEquals(types[i], metaData.getColumnType(i + 1));
                }
                assertTrue(!rows.next());
            }
            // Empty text and an empty byte array must still bind as text and blob rather than
            // NULL, as typeof shows.
            try (PreparedStatement empty = connection.prepareStatement("SELECT typeof(?), typeof(?)")) {
                empty.setString(1, "");
                empty.setBytes(2, new byte[0]);
                try (ResultSet row = empty.executeQuery()) {
                    assertTrue(row.next());
                    assertEquals("text blob", row.getString(1) + " " + row.getString(2));
                }
            }
        }
    }

    @Test
    public void preparedStatementIsReusedAndRunsAgainAfterAnError() throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE t (id INTEGER PRIMARY KEY, name TEXT)");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO t VALUES (?, ?)")) {
                // The parameter count comes from the compiled SQL, which has two question marks.
                assertEquals(2, insert.getParameterMetaData().getParameterCount());
                insert.setInt(1, 1);
                insert.setString(2, "one");
                insert.executeUpdate();
                try {
                    // Running the same bindings again would insert id 1 twice. The primary key
                    // refuses it with 1555, SQLite's extended code for a primary-key constraint,
                    // so extended codes reach getErrorCode.
                    insert.executeUpdate();
                    fail();
                } catch (SQLException e) {
                    assertEquals(1555, e.getErrorCode());
                }
                // Only parameter 1 is rebound. Parameter 2 keeps 'one', and the program, reset
                // after the failure, runs again, so both rows are named 'one', as the query loop
                // below reads back.
                insert.setInt(1, 2);
                insert.executeUpdate();
            }
            try (PreparedStatement query = connection.prepareStatement("SELECT name FROM t WHERE id = ?")) {
                for (int id = 1; id <= 2; id++) {
                    query.setInt(1, id);
                    try (ResultSet rows = query.executeQuery()) {
                        assertTrue(rows.next());
                        assertEquals("one", rows.getString(1));
                    }
                }
            }
        }
    }

    @Test
    public void batchOfEachStatementKind() throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement statement = connection.createStatement()) {
            statement.addBatch("CREATE TABLE t (id INTEGER PRIMARY KEY)");
            statement.addBatch("INSERT INTO t VALUES (1)");
            statement.addBatch("INSERT INTO t VALUES (2)");
            statement.addBatch("DELETE FROM t");
            // Each count is the connection's change count after that entry: 0 for the CREATE, 1
            // for each insert and 2 for the DELETE of both rows.
            assertArrayEquals(new int[] {0, 1, 1, 2}, statement.executeBatch());
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO t VALUES (?)")) {
                insert.setInt(1, 1);
                insert.addBatch();
                // Each added entry keeps the binding it had when added. If both entries ran with
                // id 2, the second insert would hit the primary key instead of giving 1.
                insert.clearParameters();
                insert.setInt(1, 2);
                insert.addBatch();
                assertArrayEquals(new int[] {1, 1}, insert.executeBatch());
            }
        }
    }

    @Test
    public void failingBatchEntryGivesTheEarlierCounts() throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE t (id INTEGER PRIMARY KEY)");
            statement.addBatch("INSERT INTO t VALUES (1)");
            statement.addBatch("INSERT INTO t VALUES (1)");
            statement.addBatch("INSERT INTO t VALUES (2)");
            try {
                // Entry 1 repeats id 1. The Statement batch stops there, so only entry 0's count
                // of 1 comes back, the third entry never runs, and the exception carries entry 1's
                // code 1555.
                statement.executeBatch();
                fail();
            } catch (BatchUpdateException e) {
                assertArrayEquals(new int[] {1}, e.getUpdateCounts());
                assertEquals(1555, e.getErrorCode());
            }
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO t VALUES (?)")) {
                insert.setInt(1, 2);
                insert.addBatch();
                insert.setInt(1, 2);
                insert.addBatch();
                try {
                    // t already holds row 1, so entry 0 inserts 2 and entry 1 repeats 2 and fails.
                    // The prepared statement's counts include the failing entry, as 0, unlike the
                    // Statement batch above.
                    insert.executeBatch();
                    fail();
                } catch (BatchUpdateException e) {
                    assertArrayEquals(new int[] {1, 0}, e.getUpdateCounts());
                }
                insert.setInt(1, 3);
                // After the failed batch, the same prepared statement still runs with a new
                // binding.
                assertEquals(1, insert.executeUpdate());
            }
        }
    }

    @Test
    public void executeQueryRefusesAnInsertAndExecuteUpdateASelect() throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE t (id INTEGER)");
            try {
                // checkQuery refuses by the leading keyword before any SQL is compiled, so the
                // insert never runs; the count of 0 below shows it.
                statement.executeQuery("INSERT INTO t VALUES (1)");
                fail();
            } catch (SQLiteException expected) {
            }
            try {
                // checkUpdate refuses SELECT by its leading keyword in the same way.
                statement.executeUpdate("SELECT * FROM t");
                fail();
            } catch (SQLiteException expected) {
            }
            try (ResultSet rows = statement.executeQuery("SELECT count(*) FROM t")) {
                rows.next();
                assertEquals(0, rows.getInt(1));
            }
        }
    }

    @Test
    public void badSqlCarriesSQLiteCodeAndMessage() throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement statement = connection.createStatement()) {
            // Compiling SELEC fails before any step. The catch sits outside the try, so the
            // connection and statement are already closed when it runs.
            statement.execute("SELEC 1");
            fail();
        } catch (SQLiteException e) {
            // 1 is SQLite's generic error code, and the message must contain SQLite's own
            // syntax-error text.
            assertEquals(1, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains("near \"SELEC\": syntax error"));
        }
    }

    @Test
    public void readOnlyRefusesAWrite() throws Exception {
        String url = "jdbc:sqlite:" + new File(fFolder.getRoot(), "test.db");
        // A plain connection creates the file and table t, and is closed before the read-only
        // connection opens.
        try (Connection connection = DriverManager.getConnection(url)) {
            connection.createStatement().executeUpdate("CREATE TABLE t (id INTEGER)");
        }
        Properties options = new Properties();
        options.setProperty("read_only", "true");
        try (Connection connection = DriverManager.getConnection(url, options)) {
            assertTrue(connection.isReadOnly());
            // The read-only connection must refuse the insert with 8, SQLite's read-only code.
            connection.createStatement().executeUpdate("INSERT INTO t VALUES (1)");
            fail();
        } catch (SQLiteException e) {
            assertEquals(8, e.getErrorCode());
        }
    }

    @Test
    public void missingFileFailsWithoutCreateIfNecessary() throws Exception {
        File file = new File(fFolder.getRoot(), "missing.db");
        Properties options = new Properties();
        // With creation off, a missing file must fail to open with 14, SQLite's cannot-open code,
        // and must not be created along the way.
        options.setProperty("create_if_necessary", "false");
        try {
            DriverManager.getConnection("jdbc:sqlite:" + file, options);
            fail();
        } catch (SQLiteException e) {
            assertEquals(14, e.getErrorCode());
        }
        assertTrue(!file.exists());
    }
}
