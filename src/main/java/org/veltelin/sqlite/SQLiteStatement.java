package org.veltelin.sqlite;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A JDBC {@link Statement} that compiles each SQL text into a program and runs its first step
 * here; a query's later steps are taken by its {@link SQLiteResultSet}.
 */
class SQLiteStatement implements Statement {
    /**
     * The leading keywords of SQL that executeQuery takes: SQL that gives rows, or may.
     */
    private static final Set<String> QUERY_KEYWORDS = Set.of("SELECT", "VALUES", "WITH", "PRAGMA", "EXPLAIN");
    private final SQLiteConnection fConnection;
    private final SQLite.Database fDb;
    private final CloseGuard fCloseGuard;
    private final List<String> fBatch = new ArrayList<String>();
    /**
     * At most one result set is open; each new execution closes the previous one first.
     */
    private SQLiteResultSet fResultSet;
    /**
     * -1 when the last execution gave rows or nothing has run yet, as getUpdateCount reports it.
     */
    private int fUpdateCount = -1;
    private int fQueryTimeout;
    private boolean fClosed;

    SQLiteStatement(SQLiteConnection aConnection) {
        fConnection = aConnection;
        fDb = aConnection.db();
        fCloseGuard = new CloseGuard(SQLiteDriver.LOG, "close",
                aConnection.getConnectionOptions().isCloseGuardEnabled());
        // The action refers to the guard, not to this statement: an action holding the statement
        // would keep it reachable, and the action would never run.
        SQLiteDriver.CLEANER.register(this, fCloseGuard::warnIfOpen);
    }

    /**
     * Closes the current result set; SQLitePreparedStatement also frees its program here.
     */
    protected void dispose() throws SQLException {
        // Marked closed first, so the statement is refused even if closing the result set throws.
        fClosed = true;
        fCloseGuard.close();
        clearPreviousResults();
    }

    /**
     * Refuses a closed statement or connection and, with thread_guard, another thread.
     */
    void checkOpen() throws SQLException {
        if (fClosed) {
            throw new SQLiteException("statement is closed");
        }
        fConnection.checkOpen();
    }

    void checkQuery(String aSql) throws SQLException {
        if (!QUERY_KEYWORDS.contains(leadingKeyword(aSql))) {
            throw new SQLiteException("executeQuery takes SQL that gives rows: " + aSql);
        }
    }

    void checkUpdate(String aSql) throws SQLException {
        String keyword = leadingKeyword(aSql);
        if (keyword.equals("SELECT") || keyword.equals("VALUES")) {
            throw new SQLiteException("executeUpdate takes SQL that gives no rows: " + aSql);
        }
    }

    /**
     * Letters from the start of the trimmed text, in upper case: "  select 1" gives "SELECT".
     * Empty text, or text starting with a comment or a parenthesis, gives "", which no keyword
     * matches. Locale.ROOT keeps "with" from becoming "WİTH" under a Turkish default locale.
     */
    private static String leadingKeyword(String aSql) {
        String sql = aSql.trim();
        int end = 0;
        while (end < sql.length() && Character.isLetter(sql.charAt(end))) {
            end++;
        }
        return sql.substring(0, end).toUpperCase(Locale.ROOT);
    }

    void registerResultSet(SQLiteResultSet aResultSet) {
        fResultSet = aResultSet;
    }

    /**
     * Only the current result set is forgotten, so closing an older one cannot drop a newer one.
     */
    void unregisterResultSet(SQLiteResultSet aResultSet) {
        if (fResultSet == aResultSet) {
            fResultSet = null;
        }
    }

    /**
     * Closes the result set and forgets the update count of the last execution.
     */
    void clearPreviousResults() throws SQLException {
        if (fResultSet != null) {
            fResultSet.close();
        }
        fUpdateCount = -1;
    }

    /**
     * Takes the first step. On an error the program is reset, so that it can run again, or
     * disposed when aDisposeProgram.
     */
    private int firstStep(SQLite.Program aProgram, boolean aDisposeProgram) throws SQLException {
        int status = aProgram.step();
        if (status != SQLite.ROW && status != SQLite.DONE) {
            // Built before the reset, so it carries the error of the step rather than what the
            // reset leaves.
            SQLiteException e = fDb.newSQLiteException();
            aProgram.reset();
            if (aDisposeProgram) {
                aProgram.dispose();
            }
            throw e;
        }
        return status;
    }

    /**
     * Runs a program that gives rows or not.
     *
     * @param aDisposeProgram true when the result set, or this call, is to dispose the program
     * @return true when there is a result set
     */
    boolean execute(SQLite.Program aProgram, boolean aDisposeProgram) throws SQLException {
        // Any result column makes it a query, even if it then gives no row.
        if (aProgram.getColumnCount() > 0) {
            executeQuery(aProgram, aDisposeProgram);
            return true;
        }
        try {
            // The update path never disposes in firstStep; the finally does it once, on success or
            // on error.
            executeUpdate(aProgram);
        } finally {
            if (aDisposeProgram) {
                aProgram.dispose();
            }
        }
        return false;
    }

    /**
     * @param aDisposeProgram true when the result set is to dispose the program on close
     */
    ResultSet executeQuery(SQLite.Program aProgram, boolean aDisposeProgram) throws SQLException {
        clearPreviousResults();
        // On success the result set takes the program and the status of this first step; on error,
        // firstStep has already disposed the program if asked.
        int status = firstStep(aProgram, aDisposeProgram);
        return new SQLiteResultSet(fDb, this, aProgram, fConnection.getHoldability(), status, aDisposeProgram);
    }

    int executeUpdate(SQLite.Program aProgram) throws SQLException {
        clearPreviousResults();
        // false: the caller disposes the program, or keeps a prepared one to run again.
        firstStep(aProgram, false);
        // The connection's change count after the first step: 0 for CREATE TABLE, 2 for a DELETE
        // of two rows.
        fUpdateCount = fDb.getChangeCount();
        return fUpdateCount;
    }

    public boolean execute(String aSql) throws SQLException {
        checkOpen();
        return execute(fDb.compile(aSql), true);
    }

    public ResultSet executeQuery(String aSql) throws SQLException {
        // The keyword is checked before the statement is checked open or anything is compiled.
        checkQuery(aSql);
        checkOpen();
        return executeQuery(fDb.compile(aSql), true);
    }

    public int executeUpdate(String aSql) throws SQLException {
        checkUpdate(aSql);
        checkOpen();
        SQLite.Program program = fDb.compile(aSql);
        try {
            return executeUpdate(program);
        } finally {
            program.dispose();
        }
    }

    /**
     * The key flag is ignored; getGeneratedKeys answers without it.
     */
    public boolean execute(String aSql, int aAutoGeneratedKeys) throws SQLException {
        return execute(aSql);
    }

    public int executeUpdate(String aSql, int aAutoGeneratedKeys) throws SQLException {
        return executeUpdate(aSql);
    }

    public void addBatch(String aSql) throws SQLException {
        checkOpen();
        fBatch.add(aSql);
    }

    public void clearBatch() throws SQLException {
        fBatch.clear();
    }

    /**
     * Runs each entry as executeUpdate; a failing entry stops the batch with the counts of the
     * entries before it.
     */
    public int[] executeBatch() throws SQLException {
        checkOpen();
        // If entry 1 of three fails, the exception carries only counts[0], and entry 2 never runs.
        int[] counts = new int[fBatch.size()];
        try {
            for (int i = 0; i < counts.length; i++) {
                try {
                    // Each entry goes through executeUpdate(String), so a SELECT entry is refused
                    // like any other.
                    counts[i] = executeUpdate(fBatch.get(i));
                } catch (SQLException e) {
                    throw new BatchUpdateException("batch entry " + i + ": " + e.getMessage(), e.getSQLState(),
                            e.getErrorCode(), Arrays.copyOf(counts, i), e);
                }
            }
        } finally {
            // The batch is emptied whether it ran through or failed.
            clearBatch();
        }
        return counts;
    }

    public ResultSet getResultSet() throws SQLException {
        checkOpen();
        return fResultSet;
    }

    public int getUpdateCount() throws SQLException {
        checkOpen();
        return fUpdateCount;
    }

    public boolean getMoreResults() throws SQLException {
        checkOpen();
        // Each execution gives one result, so there is never a next one; the current one is
        // closed.
        clearPreviousResults();
        return false;
    }

    public boolean getMoreResults(int aCurrent) throws SQLException {
        return getMoreResults();
    }

    /**
     * One row and one column: the rowid that the connection inserted last.
     */
    public ResultSet getGeneratedKeys() throws SQLException {
        checkOpen();
        // The rowid belongs to the connection, so it may come from any statement on it.
        return new MemoryResultSet(new String[] {""}, new String[] {"last_insert_rowid()"},
                new int[] {SQLite.INTEGER}, new Object[][] {{fDb.getLastInsertedRowId()}});
    }

    /**
     * Interrupts what the connection runs; it may be called from another thread.
     */
    public void cancel() throws SQLException {
        // No checkOpen: cancel comes from another thread, which thread_guard would refuse. Only a
        // closed connection is refused.
        if (fConnection.isClosed()) {
            throw new SQLiteException("connection is closed");
        }
        fDb.interrupt();
    }

    /**
     * Sets the connection's busy timeout: how long a statement waits for another connection's lock.
     */
    public void setQueryTimeout(int aSeconds) throws SQLException {
        checkOpen();
        // The timeout belongs to the connection, so it holds for all of its statements, not only
        // this one.
        fDb.setBusyTimeout(aSeconds);
        fQueryTimeout = aSeconds;
    }

    public int getQueryTimeout() throws SQLException {
        checkOpen();
        return fQueryTimeout;
    }

    public void close() throws SQLException {
        dispose();
    }

    public boolean isClosed() {
        return fClosed;
    }

    public Connection getConnection() throws SQLException {
        return fConnection;
    }

    public int getResultSetType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getResultSetConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getResultSetHoldability() {
        return fConnection.getHoldability();
    }

    public int getFetchDirection() {
        return ResultSet.FETCH_FORWARD;
    }

    public void setFetchDirection(int aDirection) throws SQLException {
        if (aDirection != ResultSet.FETCH_FORWARD) {
            throw unused();
        }
    }

    public int getFetchSize() {
        return 0;
    }

    /**
     * Rows are stepped one at a time, so the hint is ignored.
     */
    public void setFetchSize(int aRows) {
    }

    public int getMaxFieldSize() {
        return 0;
    }

    public void setMaxFieldSize(int aMax) throws SQLException {
        if (aMax != 0) {
            throw unused();
        }
    }

    public int getMaxRows() {
        return 0;
    }

    public void setMaxRows(int aMax) throws SQLException {
        if (aMax != 0) {
            throw unused();
        }
    }

    /**
     * SQL is handed to SQLite as it is, so this is ignored.
     */
    public void setEscapeProcessing(boolean aEnable) {
    }

    public SQLWarning getWarnings() {
        return null;
    }

    public void clearWarnings() {
    }

    public boolean isPoolable() {
        return false;
    }

    public void setPoolable(boolean aPoolable) {
    }

    public boolean isCloseOnCompletion() {
        return false;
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
     * Unsupported: keys by column, cursor names and closing on completion.
     */
    public boolean execute(String aSql, int[] aColumnIndexes) throws SQLException {
        throw unused();
    }

    public boolean execute(String aSql, String[] aColumnNames) throws SQLException {
        throw unused();
    }

    public int executeUpdate(String aSql, int[] aColumnIndexes) throws SQLException {
        throw unused();
    }

    public int executeUpdate(String aSql, String[] aColumnNames) throws SQLException {
        throw unused();
    }

    public void setCursorName(String aName) throws SQLException {
        throw unused();
    }

    public void closeOnCompletion() throws SQLException {
        throw unused();
    }

    private SQLException unused() {
        return new SQLException("not supported by Statement");
    }
}
