/*
 * Backs a JDBC prepared statement with one SQLite program that is compiled once in the constructor
 * and reused for every run. Setters store plain Java values in fParameters by 1-based position.
 * Each execute path resets the program, binds that array through setupStatement, then hands the
 * program to the inherited executors. addBatch snapshots the array into fBatchParameters, and
 * executeBatch replays each snapshot with one step while collecting change counts. The same object
 * also answers parameter metadata, and dispose releases the program after the base class cleanup.
 */
package org.veltelin.sqlite;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

/**
 * Implement the {@link java.sql.PreparedStatement} and
 * {@link java.sql.ParameterMetaData} (as getParameterMetaData is implemented by
 * PreparedStatement itself) of sqlite.
 */
final class SQLitePreparedStatement extends SQLiteStatement implements
        PreparedStatement, ParameterMetaData {
    private SQLite.Database fDb;
    private String fSql;
    private SQLite.Program fProgram;
    /**
     * Current bindings, with index 0 holding parameter 1; the array is sized once to fParamCount
     * and never grows.
     */
    private Object[] fParameters;
    /**
     * Each entry is a shallow copy of fParameters taken by addBatch, so setter calls made after
     * addBatch do not alter entries already queued.
     */
    private List<Object[]> fBatchParameters = new ArrayList<Object[]>();
    private int fParamCount;
    /**
     * Built lazily by getMetaData and then reused for the life of the statement.
     */
    private ResultSetMetaData fMetadata;

    SQLitePreparedStatement(SQLiteConnection conn, String sql)
            throws SQLException {
        super(conn);
        fDb = conn.db();
        fSql = sql;
        // The program is compiled once here and reused by every execution; its bind parameter
        // count fixes the length of fParameters.
        fProgram = fDb.compile(fSql);
        fParamCount = fProgram.getBindParameterCount();
        fParameters = new Object[fParamCount];
    }

    @Override
    protected void dispose() throws SQLException {
        super.dispose();
        // The field is nulled after disposal, so a second dispose call skips the program.
        if (fProgram != null) {
            fProgram.dispose();
            fProgram = null;
        }
    }

    /**
     * Clear all the parameter bindings.
     */
    @Override
    public void clearParameters() throws SQLException {
        checkOpen();
        // Only the values are cleared; the array keeps its length, and every cleared slot is
        // passed to bindValue as null on the next run.
        Arrays.fill(fParameters, null);
    }

    /**
     * Clear all the batch entries.
     */
    @Override
    public void clearBatch() throws SQLException {
        super.clearBatch();
        // Queued parameter snapshots are dropped along with whatever the base class keeps for its
        // own batch.
        fBatchParameters.clear();
    }

    /**
     * Reset the statement and bind all the parameters from the given array.
     * 
     * @param aStatementPointer
     *            The statement pointer
     * @param aParameters
     *            The parameters to bind
     * @throws SQLException
     */
    private void setupStatement(SQLite.Program aStatementPointer, Object[] aParameters)
            throws SQLException {
        // Reset the statement
        if (aStatementPointer.reset() != SQLite.OK)
            throw fDb.newSQLiteException();
        // Bind all values
        for (int paramIx = 0, bindIx = 1; paramIx < aParameters.length; paramIx++, bindIx++) {
            // JDBC positions are 1-based while the array is 0-based, so with two parameters the
            // loop binds (1, p[0]) then (2, p[1]). Slots never set stay null and are bound as
            // null. Any code other than OK becomes the database's current error and stops binding.
            if (aStatementPointer.bindValue(bindIx, aParameters[paramIx]) != SQLite.OK)
                throw fDb.newSQLiteException();
        }
    }

    @Override
    public boolean execute() throws SQLException {
        // Unlike executeQuery and executeUpdate, no check is made on the kind of SQL, so any
        // statement is accepted.
        checkOpen();
        setupStatement(fProgram, fParameters);
        return execute(fProgram, false);
    }

    /**
     * Execute the query, creating the results.
     * 
     * @return a single ResultSet
     * @exception SQLException
     *                if the statement is not a query or cannot be executed
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        // Accept only prepared statements that result in a ResultSet
        checkQuery(fSql);
        checkOpen();
        // Reset and bind run on every call, so values bound by an earlier run are replaced by the
        // current contents of fParameters.
        setupStatement(fProgram, fParameters);
        return executeQuery(fProgram, false);
    }

    @Override
    public int executeUpdate() throws SQLException {
        // checkUpdate runs on the SQL text before the statement is checked for being open or the
        // program is touched.
        checkUpdate(fSql);
        checkOpen();
        setupStatement(fProgram, fParameters);
        return executeUpdate(fProgram);
    }

    /**
     * Execute the batch.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        checkOpen();
        clearPreviousResults(); // Reset result set, if any
        List<Object[]> batch = fBatchParameters;
        // An empty batch returns a zero-length array without resetting or stepping the program.
        if (batch.isEmpty()) {
            return new int[0];
        }
        // changes[i] is filled with the database's change count right after entry i steps to DONE,
        // so slots are filled strictly in entry order.
        int[] changes = new int[batch.size()];
        // The finally clears the queued entries whether the loop completes or throws, so after a
        // failure the entries must be added again before they can run.
        try {
            // Now execute the batches
            for (int i = 0; i < changes.length; i++) {
                try {
                    if (SQLiteDriver.LOG.isLoggable(Level.FINEST)) {
                        // The program's text is logged once per entry, and only when FINEST
                        // logging is enabled.
                        SQLiteDriver.LOG.finest(fProgram.toString());
                    }
                    // Now bind all the values and execute
                    Object[] params = fBatchParameters.get(i);
                    setupStatement(fProgram, params);
                    // One step per entry: an insert or update is done on the first step, so DONE is
                    // expected here.
                    int result = fProgram.step();
                    // ROW means the SQL produced rows, which a batch cannot report. The
                    // BatchUpdateException thrown for it is itself caught by the catch below and
                    // wrapped a second time, so its message carries the entry prefix twice.
                    if (result == SQLite.DONE)
                        changes[i] = fDb.getChangeCount();
                    else if (result == SQLite.ROW)
                        throw new BatchUpdateException("batch entry " + i + " "
                                + Arrays.toString(batch.get(i))
                                + ": generated a result set", changes);
                    else
                        throw fDb.newSQLiteException();
                } catch (SQLException e) {
                    // A failing entry stops the batch. The array passed on holds the counts of
                    // earlier entries; this entry and later ones stay 0. Entries before it were
                    // already applied. The reset clears the error, so the statement can run again.
                    fProgram.reset();
                    throw new BatchUpdateException("batch entry " + i + " "
                            + Arrays.toString(batch.get(i)) + ": " + e.getMessage(), changes);
                }
            }
        } finally {
            // Clean up the mess, always
            clearBatch();
        }
        // Give statistics about each execution step.
        return changes;
    }

    /**
     * Add a set of parameters to the batch.
     */
    @Override
    public void addBatch() throws SQLException {
        // Just make a copy
        fBatchParameters.add(fParameters.clone());
    }

    /**
     * Prepared Statements cannot add arbitary batch jobs.
     */
    @Override
    public void addBatch(String sql) throws SQLException {
        // Only parameter sets can be queued on a prepared statement; SQL text batches are rejected
        // outright.
        throw new SQLiteException(
                "addBatch cannot be called on a PreparedStatement");
    }

    /**
     * Get the ParameterMetaData associated with the Prepared Statement.
     */
    @Override
    public ParameterMetaData getParameterMetaData() {
        // Parameter metadata is this statement itself, so it shares the statement's open check and
        // its fixed parameter count.
        return this;
    }

    /**
     * This method can be called unless the statement is closed.
     */
    public int getParameterCount() throws SQLException {
        checkOpen();
        // The count comes from the compiled program and stays the same for the life of this
        // statement.
        return fParamCount;
    }

    public String getParameterClassName(int param) throws SQLException {
        checkOpen();
        // Every parameter is reported as a String regardless of the value actually bound. Only
        // this method and getParameterCount check that the statement is open.
        return "java.lang.String";
    }

    public String getParameterTypeName(int pos) {
        // The type name and type code always report VARCHAR, whatever setter was used for that
        // position.
        return "VARCHAR";
    }

    public int getParameterType(int pos) {
        return Types.VARCHAR;
    }

    public int getParameterMode(int pos) {
        // All parameters are reported as input-only and nullable. Precision and scale are always
        // 0, and every parameter is reported as signed.
        return parameterModeIn;
    }

    public int getPrecision(int pos) {
        return 0;
    }

    public int getScale(int pos) {
        return 0;
    }

    public int isNullable(int pos) {
        return parameterNullable;
    }

    public boolean isSigned(int pos) {
        return true;
    }

    /**
     * Assumes parameter is 1-based, so adjust for the array.
     */
    private void setParameter(int pos, Object value) throws SQLException {
        checkOpen();
        // Example: pos 1 writes fParameters[0]. A pos of 0 or above fParamCount throws
        // ArrayIndexOutOfBoundsException rather than SQLException.
        fParameters[pos - 1] = value;
    }

    public void setBoolean(int pos, boolean value) throws SQLException {
        // Booleans are stored as Integer values, so true binds as 1 and false binds as 0.
        setInt(pos, value ? 1 : 0);
    }

    public void setByte(int pos, byte value) throws SQLException {
        // Bytes, and shorts through setShort, widen to Integer via setInt.
        setInt(pos, value);
    }

    public void setBytes(int pos, byte[] value) throws SQLException {
        setParameter(pos, value);
    }

    public void setDouble(int pos, double value) throws SQLException {
        setParameter(pos, value);
    }

    public void setFloat(int pos, float value) throws SQLException {
        setParameter(pos, value);
    }

    public void setInt(int pos, int value) throws SQLException {
        setParameter(pos, value);
    }

    public void setLong(int pos, long value) throws SQLException {
        setParameter(pos, value);
    }

    public void setNull(int pos, int sqlType) throws SQLException {
        setNull(pos, sqlType, null);
    }

    public void setNull(int pos, int sqlType, String typeName)
            throws SQLException {
        // The SQL type and the type name are ignored; only a null is stored at the position.
        setParameter(pos, null);
    }

    public void setAsciiStream(int parameterIndex, InputStream x)
            throws SQLException {
        // Stream, LOB, NString, RowId and SQLXML setters are not supported, and each throws the
        // SQLException built by unused().
        throw unused();
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        throw unused();
    }

    public void setBinaryStream(int parameterIndex, InputStream x)
            throws SQLException {
        throw unused();
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length)
            throws SQLException {
        throw unused();
    }

    public void setBlob(int parameterIndex, InputStream inputStream)
            throws SQLException {
        throw unused();
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length)
            throws SQLException {
        throw unused();
    }

    public void setCharacterStream(int parameterIndex, Reader reader)
            throws SQLException {
        throw unused();
    }

    public void setCharacterStream(int parameterIndex, Reader reader,
            long length) throws SQLException {
        throw unused();
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw unused();
    }

    public void setClob(int parameterIndex, Reader reader, long length)
            throws SQLException {
        throw unused();
    }

    public void setNCharacterStream(int parameterIndex, Reader value)
            throws SQLException {
        throw unused();
    }

    public void setNCharacterStream(int parameterIndex, Reader value,
            long length) throws SQLException {
        throw unused();
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw unused();
    }

    public void setNClob(int parameterIndex, Reader reader, long length)
            throws SQLException {
        throw unused();
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw unused();
    }

    public void setNString(int parameterIndex, String value)
            throws SQLException {
        throw unused();
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw unused();
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject)
            throws SQLException {
        throw unused();
    }

    // Convert objects into bindable values, falling back to strings.
    public void setObject(int pos, Object value) throws SQLException {
        // Branch order matters: java.util.Date also covers java.sql.Date, Time and Timestamp, and
        // each is stored as epoch milliseconds. For example, a Timestamp one second after the
        // epoch binds as 1000L.
        if (value == null) {
            setParameter(pos, null);
        } else if (value instanceof java.util.Date) {
            // Normalise all dates to longs
            setParameter(pos, ((java.util.Date) value).getTime());
        } else if (value instanceof Long) {
            setParameter(pos, value);
        } else if (value instanceof Integer) {
            setParameter(pos, value);
        } else if (value instanceof Short) {
            // A Short widens to Integer, so (short) 7 binds as Integer 7.
            setParameter(pos, ((Short) value).intValue());
        } else if (value instanceof Float) {
            setParameter(pos, value);
        } else if (value instanceof Double) {
            setParameter(pos, value);
        } else if (value instanceof Boolean) {
            // A Boolean goes through setBoolean, so it binds as 1 or 0.
            setBoolean(pos, ((Boolean) value).booleanValue());
        } else if (value instanceof byte[]) {
            setParameter(pos, value);
        } else {
            // Any other type, including BigDecimal, Byte and Character, binds as its toString()
            // text.
            setParameter(pos, value.toString());
        }
    }

    public void setObject(int pos, Object value, int targetSqlType)
            throws SQLException {
        // The target SQL type, and the scale in the next overload, are ignored; conversion depends
        // only on the value's runtime class.
        setObject(pos, value);
    }

    public void setObject(int pos, Object value, int targetSqlType, int scale)
            throws SQLException {
        setObject(pos, value);
    }

    public void setShort(int pos, short value) throws SQLException {
        setInt(pos, value);
    }

    public void setString(int pos, String value) throws SQLException {
        setParameter(pos, value);
    }

    public void setCharacterStream(int pos, Reader reader, int length)
            throws SQLException {
        try {
            // The whole reader is drained into memory before binding, and the length argument does
            // not limit how much is read.
            StringBuffer sb = new StringBuffer();
            char[] cbuf = new char[8192];
            int cnt;
            while ((cnt = reader.read(cbuf)) > 0) {
                sb.append(cbuf, 0, cnt);
            }
            setString(pos, sb.toString());
        } catch (IOException e) {
            // An IOException is rewrapped as a SQLiteException that keeps only the original
            // message.
            throw new SQLiteException(
                    "Cannot read from character stream, exception message: "
                            + e.getMessage());
        }
    }

    public void setDate(int pos, java.sql.Date x) throws SQLException {
        // Dates, times and timestamps all go through setObject and bind as milliseconds; the
        // Calendar overloads ignore the calendar.
        setObject(pos, x);
    }

    public void setDate(int pos, java.sql.Date x, Calendar cal)
            throws SQLException {
        setObject(pos, x);
    }

    public void setTime(int pos, Time x) throws SQLException {
        setObject(pos, x);
    }

    public void setTime(int pos, Time x, Calendar cal) throws SQLException {
        setObject(pos, x);
    }

    public void setTimestamp(int pos, Timestamp x) throws SQLException {
        setObject(pos, x);
    }

    public void setTimestamp(int pos, Timestamp x, Calendar cal)
            throws SQLException {
        setObject(pos, x);
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // Built once from the compiled program and cached, so repeated calls return the same
        // object.
        if (fMetadata == null) {
            fMetadata = new SQLiteResultSet.SQLiteResultSetMetaData(this, fProgram);
        }
        return fMetadata;
    }

    /*
     * Unsupported setters.
     */
    public void setArray(int parameterIndex, Array x) throws SQLException {
        throw unused();
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x)
            throws SQLException {
        throw unused();
    }

    public void setAsciiStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        throw unused();
    }

    public void setUnicodeStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        throw unused();
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length)
            throws SQLException {
        throw unused();
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw unused();
    }

    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        throw unused();
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException {
        throw unused();
    }

    public void setURL(int parameterIndex, URL x) throws SQLException {
        throw unused();
    }

    private SQLException unused() {
        // The exception is returned rather than thrown, so callers write throw unused(); the
        // message does not name the setter that was called.
        return new SQLException("not supported by PreparedStatement");
    }
}
