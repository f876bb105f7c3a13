package org.veltelin.sqlite;

import java.lang.ref.Cleaner;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC {@link Driver} for URLs {@code jdbc:sqlite:<file>} ({@code jdbc:sqlite::memory:} too).
 * It registers itself with the {@link DriverManager} when the class loads.
 */
public class SQLiteDriver implements Driver {
    static final Logger LOG = Logger.getLogger(SQLiteDriver.class.getName());
    static final String URL_PREFIX = "jdbc:sqlite:";
    /**
     * Runs the close guards of connections, statements and result sets that are collected.
     */
    static final Cleaner CLEANER = Cleaner.create();
    /**
     * This thread's open connections, by URL and options.
     */
    private static final ThreadLocal<Map<List<Object>, SQLiteConnection>> CONNECTIONS =
            ThreadLocal.withInitial(HashMap::new);

    static {
        try {
            DriverManager.registerDriver(new SQLiteDriver());
        } catch (SQLException e) {
            // If registration fails, the class fails to load rather than staying unregistered.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Every option of {@link ConnectionOptions#createPropertyInfo} gets the caller's value or its
     * default. With thread_local_connections, the same thread gets back its open connection for the
     * same URL and options.
     */
    public Connection connect(String aUrl, Properties aInfo) throws SQLException {
        if (!acceptsURL(aUrl)) {
            // Returns null rather than throwing, as JDBC asks, so DriverManager can try the next
            // driver.
            return null;
        }
        // Every option is filled with its value or its default. An empty aInfo and one that spells
        // out each default therefore produce equal keys below.
        Properties properties = new Properties();
        for (DriverPropertyInfo option : ConnectionOptions.createPropertyInfo(aInfo)) {
            properties.setProperty(option.name, option.value);
        }
        ConnectionOptions options = new ConnectionOptions(properties);
        if (!options.isUseThreadLocalConnections()) {
            return new SQLiteConnection(aUrl, options);
        }
        // The lookup is per thread, so one thread never receives another's connection. A closed
        // entry is replaced under the same key.
        List<Object> key = List.of(aUrl, properties);
        SQLiteConnection connection = CONNECTIONS.get().get(key);
        if (connection == null || connection.isClosed()) {
            connection = new SQLiteConnection(aUrl, options);
            CONNECTIONS.get().put(key, connection);
        }
        return connection;
    }

    public boolean acceptsURL(String aUrl) {
        // A null URL is rejected.
        return aUrl != null && aUrl.startsWith(URL_PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String aUrl, Properties aInfo) {
        return ConnectionOptions.createPropertyInfo(aInfo);
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() {
        return LOG;
    }
}
