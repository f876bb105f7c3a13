package org.veltelin.sqlite;

import java.io.File;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A JDBC {@link Connection} to one SQLite database, opened with the flags of its
 * {@link ConnectionOptions}. In auto-commit mode each statement is its own transaction; otherwise
 * a transaction is always open, begun by {@code BEGIN} and renewed after each commit or rollback.
 */
final class SQLiteConnection implements Connection {
    private final String fUrl;
    private final ConnectionOptions fOptions;
    /**
     * The thread that made the connection; checkOpen compares against it when thread_guard is on.
     */
    private final Thread fThread;
    /**
     * Null once the connection is closed; every closed-connection check tests this.
     */
    private SQLite.Database fDb;
    /**
     * True at first, matching SQLite, which runs each statement in its own transaction until
     * BEGIN.
     */
    private boolean fAutoCommit = true;
    /**
     * Only grows, so each unnamed savepoint of this connection gets a new name.
     */
    private int fSavepointId;
    private final CloseGuard fCloseGuard;

    /**
     * Opens the file of the URL and loads the extensions that the options name.
     */
    SQLiteConnection(String aUrl, ConnectionOptions aOptions) throws SQLException {
        fUrl = aUrl;
        fOptions = aOptions;
        // fThread and fDb must be set before loadExtensions runs, because its prepareStatement
        // calls checkOpen.
        fThread = Thread.currentThread();
        // Only the part of the URL after the driver prefix reaches SQLite.
        fDb = SQLite.open(aUrl.substring(SQLiteDriver.URL_PREFIX.length()), aOptions.getOpenFlags());
        try {
            loadExtensions();
        } catch (SQLException e) {
            // The caller never gets this connection to close, so the database is closed here
            // before the error is passed on.
            fDb.close();
            throw e;
        }
        // Set up only after the open succeeded, so a failed constructor leaves no guard. The
        // action is bound to the guard rather than to this, so it does not keep the connection
        // reachable.
        fCloseGuard = new CloseGuard(SQLiteDriver.LOG, "close", aOptions.isCloseGuardEnabled());
        SQLiteDriver.CLEANER.register(this, fCloseGuard::warnIfOpen);
    }

    /**
     * Each name is looked up on extension_path, or on java.library.path when that is empty.
     */
    private void loadExtensions() throws SQLException {
        // Set before any load_extension call runs.
        fDb.setExtensionLoadingEnabled(fOptions.isExtensionLoadingEnabled());
        String path = fOptions.getExtensionPath();
        if (path.isEmpty()) {
            path = System.getProperty("java.library.path");
        }
        for (String name : fOptions.getExtensions()) {
            // Empty names are skipped rather than looked up.
            if (name.isEmpty()) {
                continue;
            }
            File library = NativeLibraryLoader.findLibrary(name, path);
            if (library == null) {
                // The constructor then closes the database before passing this on.
                throw new SQLiteException("extension not found: " + name);
            }
            try (PreparedStatement statement = prepareStatement("SELECT load_extension(?)")) {
                statement.setString(1, library.getPath());
                // The load happens when the query runs. The single row it gives is discarded, and
                // the result set is closed at once.
                statement.executeQuery().close();
            }
        }
    }

    SQLite.Database db() {
        return fDb;
    }

    ConnectionOptions getConnectionOptions() {
        return fOptions;
    }

    String getUrl() {
        return fUrl;
    }

    /**
     * Refuses a closed connection and, with thread_guard, a thread other than the one that made it.
     */
    void checkOpen() throws SQLException {
        if (fDb == null) {
            throw new SQLiteException("connection is closed");
        }
        if (fOptions.isThreadGuardEnabled() && Thread.currentThread() != fThread) {
            throw new SQLiteException("connection used by another thread than the one that made it");
        }
    }

    /**
     * Runs SQL of the driver's own that gives no rows.
     */
    private void execute(String aSql) throws SQLException {
        checkOpen();
        SQLite.Program program = fDb.compile(aSql);
        try {
            // Anything but DONE is an error, a row included, since this SQL must give no rows.
            if (program.step() != SQLite.DONE) {
                throw fDb.newSQLiteException();
            }
        } finally {
            // The program is disposed even when the step fails.
            program.dispose();
        }
    }

    public void close() throws SQLException {
        // A second close does nothing. The guard is closed before the database.
        if (fDb != null) {
            fCloseGuard.close();
            fDb.close();
            fDb = null;
        }
    }

    public boolean isClosed() {
        return fDb == null;
    }

    public boolean isValid(int aTimeout) {
        // The timeout is ignored and no SQL runs; any open connection counts as valid.
        return !isClosed();
    }

    public Statement createStatement() throws SQLException {
        checkOpen();
        return new SQLiteStatement(this);
    }

    public Statement createStatement(int aType, int aConcurrency) throws SQLException {
        checkResultSetKind(aType, aConcurrency, getHoldability());
        return createStatement();
    }

    public Statement createStatement(int aType, int aConcurrency, int aHoldability) throws SQLException {
        checkResultSetKind(aType, aConcurrency, aHoldability);
        return createStatement();
    }

    public PreparedStatement prepareStatement(String aSql) throws SQLException {
        checkOpen();
        return new SQLitePreparedStatement(this, aSql);
    }

    /**
     * The generated key, the last inserted rowid, is always at hand.
     */
    public PreparedStatement prepareStatement(String aSql, int aAutoGeneratedKeys) throws SQLException {
        // The flag is ignored; the same statement is made whatever is asked.
        return prepareStatement(aSql);
    }

    public PreparedStatement prepareStatement(String aSql, int aType, int aConcurrency) throws SQLException {
        checkResultSetKind(aType, aConcurrency, getHoldability());
        return prepareStatement(aSql);
    }

    public PreparedStatement prepareStatement(String aSql, int aType, int aConcurrency, int aHoldability)
            throws SQLException {
        checkResultSetKind(aType, aConcurrency, aHoldability);
        return prepareStatement(aSql);
    }

    /**
     * Result sets only go forward, are read-only and keep their holdability.
     */
    private void checkResultSetKind(int aType, int aConcurrency, int aHoldability) throws SQLException {
        // Only forward-only, read-only result sets that hold over commit are accepted; anything
        // else throws.
        if (aType != ResultSet.TYPE_FORWARD_ONLY || aConcurrency != ResultSet.CONCUR_READ_ONLY
                || aHoldability != getHoldability()) {
            throw unused();
        }
    }

    public String nativeSQL(String aSql) {
        return aSql;
    }

    public void setAutoCommit(boolean aAutoCommit) throws SQLException {
        // Turning auto-commit on commits the open transaction; turning it off begins one. The flag
        // changes only after the SQL succeeds, and passing the current value runs nothing.
        if (aAutoCommit != fAutoCommit) {
            execute(aAutoCommit ? "COMMIT" : "BEGIN");
            fAutoCommit = aAutoCommit;
        }
    }

    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        return fAutoCommit;
    }

    /**
     * In auto-commit mode no transaction is open, and SQLite refuses the COMMIT.
     */
    public void commit() throws SQLException {
        execute("COMMIT");
        // BEGIN runs again so that a transaction stays open in manual mode. If COMMIT fails, BEGIN
        // is not run.
        execute("BEGIN");
    }

    public void rollback() throws SQLException {
        execute("ROLLBACK");
        // As with commit, a transaction stays open after the rollback. If ROLLBACK fails, BEGIN is
        // not run.
        execute("BEGIN");
    }

    /**
     * An unnamed savepoint gets the next id, and a name made from it for the SQL.
     */
    public Savepoint setSavepoint() throws SQLException {
        checkOpen();
        // Incremented before use, so the first name is SAVEPOINT_1, then SAVEPOINT_2.
        fSavepointId++;
        return savepoint(new SQLiteSavepoint("SAVEPOINT_" + fSavepointId, fSavepointId));
    }

    public Savepoint setSavepoint(String aName) throws SQLException {
        return savepoint(new SQLiteSavepoint(aName));
    }

    private Savepoint savepoint(SQLiteSavepoint aSavepoint) throws SQLException {
        // Outside a transaction, SQLite's SAVEPOINT begins one itself.
        execute("SAVEPOINT " + quote(aSavepoint));
        return aSavepoint;
    }

    public void rollback(Savepoint aSavepoint) throws SQLException {
        execute("ROLLBACK TO SAVEPOINT " + quote(aSavepoint));
    }

    public void releaseSavepoint(Savepoint aSavepoint) throws SQLException {
        execute("RELEASE SAVEPOINT " + quote(aSavepoint));
    }

    /**
     * Quotes the savepoint's name as an SQL identifier.
     */
    private static String quote(Savepoint aSavepoint) {
        // Embedded quotes are doubled: a"b becomes "a""b". Only savepoints made by this class can
        // be passed; any other gives ClassCastException.
        return "\"" + ((SQLiteSavepoint) aSavepoint).getName().replace("\"", "\"\"") + "\"";
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return new SQLiteDatabaseMetaData(this);
    }

    public boolean isReadOnly() {
        return fOptions.isReadOnly();
    }

    /**
     * The mode is fixed by the read_only option when the connection opens.
     */
    public void setReadOnly(boolean aReadOnly) throws SQLException {
        // Only the current mode is accepted; any change throws.
        if (aReadOnly != isReadOnly()) {
            throw unused();
        }
    }

    /**
     * SQLite's transactions are serializable.
     */
    public int getTransactionIsolation() {
        return TRANSACTION_SERIALIZABLE;
    }

    public void setTransactionIsolation(int aLevel) throws SQLException {
        // Only SERIALIZABLE is accepted.
        if (aLevel != TRANSACTION_SERIALIZABLE) {
            throw unused();
        }
    }

    /**
     * SQLite keeps reading cursors open over a commit.
     */
    public int getHoldability() {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public void setHoldability(int aHoldability) throws SQLException {
        if (aHoldability != getHoldability()) {
            throw unused();
        }
    }

    public String getCatalog() {
        return null;
    }

    /**
     * SQLite has no catalogs, so this is ignored.
     */
    public void setCatalog(String aCatalog) {
    }

    public String getSchema() {
        return null;
    }

    /**
     * SQLite has no schemas, so this is ignored.
     */
    public void setSchema(String aSchema) {
    }

    public SQLWarning getWarnings() {
        return null;
    }

    public void clearWarnings() {
    }

    public Properties getClientInfo() {
        // Returns a new empty set on each call; client info is never stored.
        return new Properties();
    }

    public String getClientInfo(String aName) {
        return null;
    }

    public void setClientInfo(String aName, String aValue) throws SQLClientInfoException {
        throw new SQLClientInfoException("not supported by Connection", null);
    }

    public void setClientInfo(Properties aProperties) throws SQLClientInfoException {
        throw new SQLClientInfoException("not supported by Connection", null);
    }

    public int getNetworkTimeout() {
        return 0;
    }

    public <T> T unwrap(Class<T> aInterface) throws SQLException {
        if (aInterface.isInstance(this)) {
            return aInterface.cast(this);
        }
        throw unused();
    }

    public boolean isWrapperFor(Class<?> aInterface) {
        return aInterface.isInstance(this);
    }

    /*
     * Unsupported: callable statements, keys by column, large objects, arrays, structs, type maps,
     * network timeouts and abort.
     */
    public PreparedStatement prepareStatement(String aSql, int[] aColumnIndexes) throws SQLException {
        throw unused();
    }

    public PreparedStatement prepareStatement(String aSql, String[] aColumnNames) throws SQLException {
        throw unused();
    }

    public CallableStatement prepareCall(String aSql) throws SQLException {
        throw unused();
    }

    public CallableStatement prepareCall(String aSql, int aType, int aConcurrency) throws SQLException {
        throw unused();
    }

    public CallableStatement prepareCall(String aSql, int aType, int aConcurrency, int aHoldability)
            throws SQLException {
        throw unused();
    }

    public Clob createClob() throws SQLException {
        throw unused();
    }

    public Blob createBlob() throws SQLException {
        throw unused();
    }

    public NClob createNClob() throws SQLException {
        throw unused();
    }

    public SQLXML createSQLXML() throws SQLException {
        throw unused();
    }

    public Array createArrayOf(String aTypeName, Object[] aElements) throws SQLException {
        throw unused();
    }

    public Struct createStruct(String aTypeName, Object[] aAttributes) throws SQLException {
        throw unused();
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw unused();
    }

    public void setTypeMap(Map<String, Class<?>> aMap) throws SQLException {
        throw unused();
    }

    public void setNetworkTimeout(Executor aExecutor, int aMilliseconds) throws SQLException {
        throw unused();
    }

    public void abort(Executor aExecutor) throws SQLException {
        throw unused();
    }

    private SQLException unused() {
        return new SQLException("not supported by Connection");
    }
}
