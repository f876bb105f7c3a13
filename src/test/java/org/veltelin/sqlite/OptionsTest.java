/*
 * Tests connection options passed to DriverManager as Properties. These include loading a native
 * extension by name, either from a directory or through a custom NativeLibraryLoader.Loader, and
 * the close-guard warnings logged when unclosed objects are collected. They also include the
 * thread guard that refuses use from another thread, and the default sharing of one connection per
 * thread and URL. The options helper turns name/value pairs into Properties, and answer calls the
 * SQL function answer(), which the test extension adds. The extension's directory comes from the
 * test.extension.path system property.
 */
package org.veltelin.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import org.junit.Test;

/**
 * The connection options: extensions, close guard, thread guard and thread-local connections.
 */
public class OptionsTest {

    /**
     * Reads the arguments in pairs, name then value; an odd count throws
     * ArrayIndexOutOfBoundsException at the last name.
     */
    private static Properties options(String... aNamesAndValues) {
        Properties options = new Properties();
        for (int i = 0; i < aNamesAndValues.length; i += 2) {
            options.setProperty(aNamesAndValues[i], aNamesAndValues[i + 1]);
        }
        return options;
    }

    private static int answer(Connection aConnection) throws SQLException {
        try (ResultSet rows = aConnection.createStatement().executeQuery("SELECT answer()")) {
            rows.next();
            return rows.getInt(1);
        }
    }

    @Test
    public void extensionIsFoundByNameAndUnknownOneFailsTheConnect() throws SQLException {
        // The directory holding the built test extension; the extension_path option points the
        // driver there.
        String path = System.getProperty("test.extension.path");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:",
                options("extensions", "answer", "extension_path", path))) {
            assertEquals(42, answer(connection));
        }
        try {
            // An unknown extension name fails the whole connect, and the message must name it.
            DriverManager.getConnection("jdbc:sqlite::memory:", options("extensions", "nothing", "extension_path", path));
            fail();
        } catch (SQLiteException e) {
            assertTrue(e.getMessage().contains("nothing"));
        }
    }

    @Test
    public void callersLoaderFindsTheExtension() throws SQLException {
        File library = new File(System.getProperty("test.extension.path"), System.mapLibraryName("answer"));
        // No extension_path is given below, so the extension must be found through this loader. It
        // maps only "answer" to the library file and returns null for any other name.
        NativeLibraryLoader.setLoader(new NativeLibraryLoader.Loader() {
            public void loadLibrary(String aName) {
                System.loadLibrary(aName);
            }

            public File findLibrary(String aName) {
                return aName.equals("answer") ? library : null;
            }
        });
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:", options("extensions", "answer"))) {
            assertEquals(42, answer(connection));
        } finally {
            // The loader is set back to null, since setLoader is static and the custom loader
            // would otherwise stay in place for later tests.
            NativeLibraryLoader.setLoader(null);
        }
    }

    @Test(timeout = 60000)
    public void unclosedStatementAndResultSetAreReportedWhenCollected() throws Exception {
        List<LogRecord> warnings = new CopyOnWriteArrayList<LogRecord>();
        // Keeps only WARNING records from the driver's logger, in a list that allows adds from the
        // thread that runs the cleanup.
        Handler handler = new Handler() {
            public void publish(LogRecord aRecord) {
                if (aRecord.getLevel() == Level.WARNING) {
                    warnings.add(aRecord);
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        SQLiteDriver.LOG.addHandler(handler);
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:", options("close_guard", "true"))) {
            // The statement and its result set are dropped unclosed. With close_guard on, a guard
            // registered with the Cleaner logs a warning once its object is unreachable, two in
            // all.
            connection.createStatement().executeQuery("SELECT 1");
            // The collector runs when it will, so it is asked until both guards have spoken.
            while (warnings.size() < 2) {
                System.gc();
                Thread.sleep(50);
            }
            // The first warning must say the object was never released.
            assertTrue(warnings.get(0).getMessage().contains("never released"));
            // Closing this statement closes its guard first, so collecting it later should add no
            // warning.
            Statement closed = connection.createStatement();
            closed.executeQuery("SELECT 1");
            closed.close();
        } finally {
            SQLiteDriver.LOG.removeHandler(handler);
        }
        // More collection rounds run before the count is checked again.
        for (int i = 0; i < 10; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertEquals(2, warnings.size());
    }

    @Test
    public void threadGuardRefusesAStatementFromAnotherThread() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:", options("thread_guard", "true"));
             Statement statement = connection.createStatement()) {
            // The statement belongs to a connection opened on the test thread. With thread_guard
            // on, checkOpen refuses the call from this other thread.
            FutureTask<Object> other = new FutureTask<Object>(() -> statement.execute("SELECT 1"));
            new Thread(other).start();
            try {
                other.get();
                fail();
            } catch (java.util.concurrent.ExecutionException e) {
                // FutureTask wraps the thrown exception, so the test checks its cause.
                assertTrue(e.getCause() instanceof SQLiteException);
            }
            // The owning thread can still run the same statement; the result is true because
            // SELECT gives a result set.
            assertTrue(statement.execute("SELECT 1"));
        }
    }

    @Test
    public void threadLocalConnectionsAreSharedWithinOneThreadOnly() throws Exception {
        String url = "jdbc:sqlite::memory:";
        try (Connection connection = DriverManager.getConnection(url)) {
            // By default, a second getConnection for the same URL on the same thread returns the
            // same object.
            assertSame(connection, DriverManager.getConnection(url));
            FutureTask<Connection> other = new FutureTask<Connection>(() -> DriverManager.getConnection(url));
            new Thread(other).start();
            // Another thread gets its own connection, which the test then closes.
            assertNotSame(connection, other.get());
            other.get().close();
            Properties notShared = options("thread_local_connections", "false");
            // With thread_local_connections off, each call opens a separate connection.
            try (Connection first = DriverManager.getConnection(url, notShared);
                 Connection second = DriverManager.getConnection(url, notShared)) {
                assertNotSame(first, second);
            }
            connection.close();
            // Once the shared connection is closed, the next call gives a new object rather than
            // the closed one.
            Connection reopened = DriverManager.getConnection(url);
            assertNotSame(connection, reopened);
            reopened.close();
        }
    }
}
