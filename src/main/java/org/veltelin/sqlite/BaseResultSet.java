package org.veltelin.sqlite;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only, read-only {@link ResultSet} over rows that a subclass steps through. Columns are
 * 1-based here and 0-based in the abstract methods; dates are read from the long millis that
 * SQLitePreparedStatement.setObject stores.
 */
abstract class BaseResultSet implements ResultSet {
    private final int fHoldability;
    /**
     * The result of the last step: 100 while a row is there, 101 once the rows are done.
     */
    private int fStatusCode;
    /**
     * The 1-based current row; 0 before the first row and after the last.
     */
    private int fRow;
    private boolean fClosed;
    private boolean fWasNull;
    private ResultSetMetaData fMetaData;
    private final CloseGuard fCloseGuard;

    /**
     * aStatusCode is the status of the step the statement already made, so next() can report the
     * first row without stepping. The cleanup action is bound to the guard rather than to this, so
     * it does not keep the result set reachable.
     */
    protected BaseResultSet(int aHoldability, int aStatusCode, boolean aCloseGuardEnabled) {
        fHoldability = aHoldability;
        fStatusCode = aStatusCode;
        fCloseGuard = new CloseGuard(SQLiteDriver.LOG, "close", aCloseGuardEnabled);
        SQLiteDriver.CLEANER.register(this, fCloseGuard::warnIfOpen);
    }

    /**
     * Runs at most once, from the first close(), after the result set is already marked closed.
     */
    protected abstract void doClose() throws SQLException;

    /**
     * Called at most once per result set, since getMetaData keeps what it returns.
     */
    protected abstract ResultSetMetaData createMetadata() throws SQLException;

    /**
     * Advances to the next row; returns 100 when there is one, 101 when the rows are done.
     */
    protected abstract int step() throws SQLException;

    /**
     * Returns the SQLite type (1 to 5) of a 0-based column in the current row.
     */
    protected abstract int getColumnType(int aCol) throws SQLException;

    /**
     * The getColumnAs methods take a 0-based column and are called here only after column() has
     * checked the current row and the index.
     */
    protected abstract byte[] getColumnAsBlob(int aCol) throws SQLException;

    protected abstract int getColumnAsInt(int aCol) throws SQLException;

    protected abstract long getColumnAsLong(int aCol) throws SQLException;

    protected abstract double getColumnAsDouble(int aCol) throws SQLException;

    protected abstract String getColumnAsString(int aCol) throws SQLException;

    /**
     * The first call uses the status of the step the statement already made; once the rows are
     * done, step is not called again.
     */
    public boolean next() throws SQLException {
        checkOpen();
        // Steps only when a row was already handed out. The first call uses the status the
        // statement gave, and once that status is no longer 100, step is never called again. With
        // two rows: status 100 and row 0 give row 1; step gives 100, so row 2; step gives 101, so
        // false; later calls return false without stepping. If step throws, the status and row
        // stay as they were.
        if (fStatusCode == SQLite.ROW && fRow > 0) {
            fStatusCode = step();
        }
        if (fStatusCode == SQLite.ROW) {
            fRow++;
            return true;
        }
        // Resetting to 0 makes getRow report 0, and makes column reads fail with "no current row",
        // after the last row.
        fRow = 0;
        return false;
    }

    /**
     * Readable after close. It is 0 before the first row and after the last.
     */
    public int getRow() throws SQLException {
        return fRow;
    }

    public void close() throws SQLException {
        // The result set is marked closed before doClose runs, so a doClose that throws is not run
        // again by a second close().
        if (!fClosed) {
            fClosed = true;
            fCloseGuard.close();
            doClose();
        }
    }

    public boolean isClosed() {
        return fClosed;
    }

    private void checkOpen() throws SQLException {
        if (fClosed) {
            throw new SQLiteException("result set is closed");
        }
    }

    /**
     * Checks the 1-based index against the current row, records whether the value is NULL and
     * returns the 0-based column.
     */
    private int column(int aColumnIndex) throws SQLException {
        // The checks run in this order: closed, then row, then index. The NULL flag changes only
        // when all three pass, so a failed read leaves wasNull as it was.
        checkOpen();
        if (fRow == 0) {
            throw new SQLiteException("no current row");
        }
        // The first column read creates the metadata to learn the column count.
        if (aColumnIndex < 1 || aColumnIndex > getMetaData().getColumnCount()) {
            throw new SQLiteException("no column " + aColumnIndex);
        }
        int col = aColumnIndex - 1;
        // The type is asked on every read, so wasNull always describes the last column read,
        // whatever getter read it.
        fWasNull = getColumnType(col) == SQLite.NULL;
        return col;
    }

    /**
     * Meaningful only after a getter has run; before any, it is false.
     */
    public boolean wasNull() {
        return fWasNull;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // Created on first use and kept, so the column count and labels stay the same for the life
        // of the result set.
        if (fMetaData == null) {
            fMetaData = createMetadata();
        }
        return fMetaData;
    }

    public int findColumn(String aColumnLabel) throws SQLException {
        ResultSetMetaData metaData = getMetaData();
        // The match is case-insensitive and the first match wins, so of columns labelled "id" and
        // "ID" the first is returned. Each call scans all columns.
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnLabel(i).equalsIgnoreCase(aColumnLabel)) {
                return i;
            }
        }
        throw new SQLiteException("no column " + aColumnLabel);
    }

    public String getString(int aColumnIndex) throws SQLException {
        int col = column(aColumnIndex);
        // A NULL gives null without calling getColumnAsString.
        return fWasNull ? null : getColumnAsString(col);
    }

    public boolean getBoolean(int aColumnIndex) throws SQLException {
        // Any nonzero value is true. NULL reads as 0 and so gives false.
        return getInt(aColumnIndex) != 0;
    }

    public byte getByte(int aColumnIndex) throws SQLException {
        // The int is cut to its low 8 bits: 300 reads as 44, and 200 reads as -56.
        return (byte) getInt(aColumnIndex);
    }

    public short getShort(int aColumnIndex) throws SQLException {
        // The int is cut to its low 16 bits: 70000 reads as 4464.
        return (short) getInt(aColumnIndex);
    }

    public int getInt(int aColumnIndex) throws SQLException {
        int col = column(aColumnIndex);
        // NULL reads as 0; only wasNull tells it apart from a stored 0.
        return fWasNull ? 0 : getColumnAsInt(col);
    }

    public long getLong(int aColumnIndex) throws SQLException {
        int col = column(aColumnIndex);
        return fWasNull ? 0 : getColumnAsLong(col);
    }

    public float getFloat(int aColumnIndex) throws SQLException {
        // Narrowed from the double, so digits beyond float precision are lost.
        return (float) getDouble(aColumnIndex);
    }

    public double getDouble(int aColumnIndex) throws SQLException {
        int col = column(aColumnIndex);
        return fWasNull ? 0 : getColumnAsDouble(col);
    }

    public BigDecimal getBigDecimal(int aColumnIndex) throws SQLException {
        // Built from the text form. NULL gives null, and text that is not a number makes
        // BigDecimal throw NumberFormatException rather than SQLException.
        String value = getString(aColumnIndex);
        return value == null ? null : new BigDecimal(value);
    }

    public byte[] getBytes(int aColumnIndex) throws SQLException {
        int col = column(aColumnIndex);
        return fWasNull ? null : getColumnAsBlob(col);
    }

    public Date getDate(int aColumnIndex) throws SQLException {
        int col = column(aColumnIndex);
        // The column is read as epoch milliseconds, the form setObject stores. A NULL gives null,
        // not a date at the epoch.
        return fWasNull ? null : new Date(getColumnAsLong(col));
    }

    public Time getTime(int aColumnIndex) throws SQLException {
        int col = column(aColumnIndex);
        return fWasNull ? null : new Time(getColumnAsLong(col));
    }

    public Timestamp getTimestamp(int aColumnIndex) throws SQLException {
        int col = column(aColumnIndex);
        return fWasNull ? null : new Timestamp(getColumnAsLong(col));
    }

    public Date getDate(int aColumnIndex, Calendar aCalendar) throws SQLException {
        // The calendar is ignored, because the stored millis already name an instant.
        return getDate(aColumnIndex);
    }

    public Time getTime(int aColumnIndex, Calendar aCalendar) throws SQLException {
        return getTime(aColumnIndex);
    }

    public Timestamp getTimestamp(int aColumnIndex, Calendar aCalendar) throws SQLException {
        return getTimestamp(aColumnIndex);
    }

    /**
     * INTEGER gives a Long, FLOAT a Double, TEXT a String and BLOB a byte[].
     */
    public Object getObject(int aColumnIndex) throws SQLException {
        int col = column(aColumnIndex);
        // The type is read again here. NULL falls to the default case and gives null through
        // fWasNull. An INTEGER always gives a Long, even when it fits an int.
        switch (getColumnType(col)) {
            case SQLite.INTEGER:
                return getColumnAsLong(col);
            case SQLite.FLOAT:
                return getColumnAsDouble(col);
            case SQLite.BLOB:
                return getColumnAsBlob(col);
            default:
                return fWasNull ? null : getColumnAsString(col);
        }
    }

    /**
     * Each label getter looks the label up anew, which is a scan over all columns.
     */
    public String getString(String aColumnLabel) throws SQLException {
        return getString(findColumn(aColumnLabel));
    }

    public boolean getBoolean(String aColumnLabel) throws SQLException {
        return getBoolean(findColumn(aColumnLabel));
    }

    public byte getByte(String aColumnLabel) throws SQLException {
        return getByte(findColumn(aColumnLabel));
    }

    public short getShort(String aColumnLabel) throws SQLException {
        return getShort(findColumn(aColumnLabel));
    }

    public int getInt(String aColumnLabel) throws SQLException {
        return getInt(findColumn(aColumnLabel));
    }

    public long getLong(String aColumnLabel) throws SQLException {
        return getLong(findColumn(aColumnLabel));
    }

    public float getFloat(String aColumnLabel) throws SQLException {
        return getFloat(findColumn(aColumnLabel));
    }

    public double getDouble(String aColumnLabel) throws SQLException {
        return getDouble(findColumn(aColumnLabel));
    }

    public BigDecimal getBigDecimal(String aColumnLabel) throws SQLException {
        return getBigDecimal(findColumn(aColumnLabel));
    }

    public byte[] getBytes(String aColumnLabel) throws SQLException {
        return getBytes(findColumn(aColumnLabel));
    }

    public Date getDate(String aColumnLabel) throws SQLException {
        return getDate(findColumn(aColumnLabel));
    }

    public Time getTime(String aColumnLabel) throws SQLException {
        return getTime(findColumn(aColumnLabel));
    }

    public Timestamp getTimestamp(String aColumnLabel) throws SQLException {
        return getTimestamp(findColumn(aColumnLabel));
    }

    public Date getDate(String aColumnLabel, Calendar aCalendar) throws SQLException {
        return getDate(findColumn(aColumnLabel));
    }

    public Time getTime(String aColumnLabel, Calendar aCalendar) throws SQLException {
        return getTime(findColumn(aColumnLabel));
    }

    public Timestamp getTimestamp(String aColumnLabel, Calendar aCalendar) throws SQLException {
        return getTimestamp(findColumn(aColumnLabel));
    }

    public Object getObject(String aColumnLabel) throws SQLException {
        return getObject(findColumn(aColumnLabel));
    }

    /**
     * The value given to the constructor; nothing in this class acts on it.
     */
    public int getHoldability() {
        return fHoldability;
    }

    public int getType() {
        return TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() {
        return CONCUR_READ_ONLY;
    }

    public int getFetchDirection() {
        return FETCH_FORWARD;
    }

    public void setFetchDirection(int aDirection) throws SQLException {
        // Only FETCH_FORWARD is accepted, since rows only go forward.
        if (aDirection != FETCH_FORWARD) {
            throw unused();
        }
    }

    public int getFetchSize() {
        // 0 means no hint, and setFetchSize ignores any other value.
        return 0;
    }

    /**
     * Rows are stepped one at a time, so the hint is ignored.
     */
    public void setFetchSize(int aRows) {
    }

    public SQLWarning getWarnings() {
        return null;
    }

    public void clearWarnings() {
    }

    public boolean isBeforeFirst() {
        // True only before the first next() and only when there is a row. An empty result, or one
        // read to the end, gives false.
        return fRow == 0 && fStatusCode == SQLite.ROW;
    }

    public boolean isFirst() {
        // Goes back to false once the rows are done, since fRow returns to 0.
        return fRow == 1;
    }

    public boolean rowUpdated() {
        return false;
    }

    public boolean rowInserted() {
        return false;
    }

    public boolean rowDeleted() {
        return false;
    }

    public <T> T unwrap(Class<T> aInterface) throws SQLException {
        // Only an interface or class this object already is can be unwrapped; nothing is wrapped.
        if (aInterface.isInstance(this)) {
            return aInterface.cast(this);
        }
        throw unused();
    }

    public boolean isWrapperFor(Class<?> aInterface) {
        return aInterface.isInstance(this);
    }

    /*
     * Unsupported: scrolling, streams, large objects, arrays, cursors and updates.
     */
    @Deprecated
    public BigDecimal getBigDecimal(int aColumnIndex, int aScale) throws SQLException {
        throw unused();
    }

    @Deprecated
    public BigDecimal getBigDecimal(String aColumnLabel, int aScale) throws SQLException {
        throw unused();
    }

    public boolean isAfterLast() throws SQLException {
        throw unused();
    }

    public boolean isLast() throws SQLException {
        throw unused();
    }

    public void beforeFirst() throws SQLException {
        throw unused();
    }

    public void afterLast() throws SQLException {
        throw unused();
    }

    public boolean first() throws SQLException {
        throw unused();
    }

    public boolean last() throws SQLException {
        throw unused();
    }

    public boolean absolute(int aRow) throws SQLException {
        throw unused();
    }

    public boolean relative(int aRows) throws SQLException {
        throw unused();
    }

    public boolean previous() throws SQLException {
        throw unused();
    }

    public String getCursorName() throws SQLException {
        throw unused();
    }

    public Array getArray(int aColumnIndex) throws SQLException {
        throw unused();
    }

    public Array getArray(String aColumnLabel) throws SQLException {
        throw unused();
    }

    public InputStream getAsciiStream(int aColumnIndex) throws SQLException {
        throw unused();
    }

    public InputStream getAsciiStream(String aColumnLabel) throws SQLException {
        throw unused();
    }

    public InputStream getBinaryStream(int aColumnIndex) throws SQLException {
        throw unused();
    }

    public InputStream getBinaryStream(String aColumnLabel) throws SQLException {
        throw unused();
    }

    public Blob getBlob(int aColumnIndex) throws SQLException {
        throw unused();
    }

    public Blob getBlob(String aColumnLabel) throws SQLException {
        throw unused();
    }

    public Reader getCharacterStream(int aColumnIndex) throws SQLException {
        throw unused();
    }

    public Reader getCharacterStream(String aColumnLabel) throws SQLException {
        throw unused();
    }

    public Clob getClob(int aColumnIndex) throws SQLException {
        throw unused();
    }

    public Clob getClob(String aColumnLabel) throws SQLException {
        throw unused();
    }

    public Reader getNCharacterStream(int aColumnIndex) throws SQLException {
        throw unused();
    }

    public Reader getNCharacterStream(String aColumnLabel) throws SQLException {
        throw unused();
    }

    public NClob getNClob(int aColumnIndex) throws SQLException {
        throw unused();
    }

    public NClob getNClob(String aColumnLabel) throws SQLException {
        throw unused();
    }

    public String getNString(int aColumnIndex) throws SQLException {
        throw unused();
    }

    public String getNString(String aColumnLabel) throws SQLException {
        throw unused();
    }

    public Ref getRef(int aColumnIndex) throws SQLException {
        throw unused();
    }

    public Ref getRef(String aColumnLabel) throws SQLException {
        throw unused();
    }

    public RowId getRowId(int aColumnIndex) throws SQLException {
        throw unused();
    }

    public RowId getRowId(String aColumnLabel) throws SQLException {
        throw unused();
    }

    public SQLXML getSQLXML(int aColumnIndex) throws SQLException {
        throw unused();
    }

    public SQLXML getSQLXML(String aColumnLabel) throws SQLException {
        throw unused();
    }

    public URL getURL(int aColumnIndex) throws SQLException {
        throw unused();
    }

    public URL getURL(String aColumnLabel) throws SQLException {
        throw unused();
    }

    public InputStream getUnicodeStream(int aColumnIndex) throws SQLException {
        throw unused();
    }

    public InputStream getUnicodeStream(String aColumnLabel) throws SQLException {
        throw unused();
    }

    public <T> T getObject(int aColumnIndex, Class<T> aType) throws SQLException {
        throw unused();
    }

    public <T> T getObject(String aColumnLabel, Class<T> aType) throws SQLException {
        throw unused();
    }

    public Object getObject(int aColumnIndex, Map<String, Class<?>> aMap) throws SQLException {
        throw unused();
    }

    public Object getObject(String aColumnLabel, Map<String, Class<?>> aMap) throws SQLException {
        throw unused();
    }

    public void insertRow() throws SQLException {
        throw unused();
    }

    public void updateRow() throws SQLException {
        throw unused();
    }

    public void deleteRow() throws SQLException {
        throw unused();
    }

    public void refreshRow() throws SQLException {
        throw unused();
    }

    public void cancelRowUpdates() throws SQLException {
        throw unused();
    }

    public void moveToInsertRow() throws SQLException {
        throw unused();
    }

    public void moveToCurrentRow() throws SQLException {
        throw unused();
    }

    public void updateArray(int aColumnIndex, Array aValue) throws SQLException {
        throw unused();
    }

    public void updateArray(String aColumnLabel, Array aValue) throws SQLException {
        throw unused();
    }

    public void updateAsciiStream(int aColumnIndex, InputStream aStream) throws SQLException {
        throw unused();
    }

    public void updateAsciiStream(int aColumnIndex, InputStream aStream, int aLength) throws SQLException {
        throw unused();
    }

    public void updateAsciiStream(int aColumnIndex, InputStream aStream, long aLength) throws SQLException {
        throw unused();
    }

    public void updateAsciiStream(String aColumnLabel, InputStream aStream) throws SQLException {
        throw unused();
    }

    public void updateAsciiStream(String aColumnLabel, InputStream aStream, int aLength) throws SQLException {
        throw unused();
    }

    public void updateAsciiStream(String aColumnLabel, InputStream aStream, long aLength) throws SQLException {
        throw unused();
    }

    public void updateBigDecimal(int aColumnIndex, BigDecimal aValue) throws SQLException {
        throw unused();
    }

    public void updateBigDecimal(String aColumnLabel, BigDecimal aValue) throws SQLException {
        throw unused();
    }

    public void updateBinaryStream(int aColumnIndex, InputStream aStream) throws SQLException {
        throw unused();
    }

    public void updateBinaryStream(int aColumnIndex, InputStream aStream, int aLength) throws SQLException {
        throw unused();
    }

    public void updateBinaryStream(int aColumnIndex, InputStream aStream, long aLength) throws SQLException {
        throw unused();
    }

    public void updateBinaryStream(String aColumnLabel, InputStream aStream) throws SQLException {
        throw unused();
    }

    public void updateBinaryStream(String aColumnLabel, InputStream aStream, int aLength) throws SQLException {
        throw unused();
    }

    public void updateBinaryStream(String aColumnLabel, InputStream aStream, long aLength) throws SQLException {
        throw unused();
    }

    public void updateBlob(int aColumnIndex, InputStream aStream) throws SQLException {
        throw unused();
    }

    public void updateBlob(int aColumnIndex, Blob aValue) throws SQLException {
        throw unused();
    }

    public void updateBlob(int aColumnIndex, InputStream aStream, long aLength) throws SQLException {
        throw unused();
    }

    public void updateBlob(String aColumnLabel, InputStream aStream) throws SQLException {
        throw unused();
    }

    public void updateBlob(String aColumnLabel, Blob aValue) throws SQLException {
        throw unused();
    }

    public void updateBlob(String aColumnLabel, InputStream aStream, long aLength) throws SQLException {
        throw unused();
    }

    public void updateBoolean(int aColumnIndex, boolean aValue) throws SQLException {
        throw unused();
    }

    public void updateBoolean(String aColumnLabel, boolean aValue) throws SQLException {
        throw unused();
    }

    public void updateByte(int aColumnIndex, byte aValue) throws SQLException {
        throw unused();
    }

    public void updateByte(String aColumnLabel, byte aValue) throws SQLException {
        throw unused();
    }

    public void updateBytes(int aColumnIndex, byte[] aValue) throws SQLException {
        throw unused();
    }

    public void updateBytes(String aColumnLabel, byte[] aValue) throws SQLException {
        throw unused();
    }

    public void updateCharacterStream(int aColumnIndex, Reader aReader) throws SQLException {
        throw unused();
    }

    public void updateCharacterStream(int aColumnIndex, Reader aReader, int aLength) throws SQLException {
        throw unused();
    }

    public void updateCharacterStream(int aColumnIndex, Reader aReader, long aLength) throws SQLException {
        throw unused();
    }

    public void updateCharacterStream(String aColumnLabel, Reader aReader) throws SQLException {
        throw unused();
    }

    public void updateCharacterStream(String aColumnLabel, Reader aReader, int aLength) throws SQLException {
        throw unused();
    }

    public void updateCharacterStream(String aColumnLabel, Reader aReader, long aLength) throws SQLException {
        throw unused();
    }

    public void updateClob(int aColumnIndex, Reader aReader) throws SQLException {
        throw unused();
    }

    public void updateClob(int aColumnIndex, Clob aValue) throws SQLException {
        throw unused();
    }

    public void updateClob(int aColumnIndex, Reader aReader, long aLength) throws SQLException {
        throw unused();
    }

    public void updateClob(String aColumnLabel, Reader aReader) throws SQLException {
        throw unused();
    }

    public void updateClob(String aColumnLabel, Clob aValue) throws SQLException {
        throw unused();
    }

    public void updateClob(String aColumnLabel, Reader aReader, long aLength) throws SQLException {
        throw unused();
    }

    public void updateDate(int aColumnIndex, Date aValue) throws SQLException {
        throw unused();
    }

    public void updateDate(String aColumnLabel, Date aValue) throws SQLException {
        throw unused();
    }

    public void updateDouble(int aColumnIndex, double aValue) throws SQLException {
        throw unused();
    }

    public void updateDouble(String aColumnLabel, double aValue) throws SQLException {
        throw unused();
    }

    public void updateFloat(int aColumnIndex, float aValue) throws SQLException {
        throw unused();
    }

    public void updateFloat(String aColumnLabel, float aValue) throws SQLException {
        throw unused();
    }

    public void updateInt(int aColumnIndex, int aValue) throws SQLException {
        throw unused();
    }

    public void updateInt(String aColumnLabel, int aValue) throws SQLException {
        throw unused();
    }

    public void updateLong(int aColumnIndex, long aValue) throws SQLException {
        throw unused();
    }

    public void updateLong(String aColumnLabel, long aValue) throws SQLException {
        throw unused();
    }

    public void updateNCharacterStream(int aColumnIndex, Reader aReader) throws SQLException {
        throw unused();
    }

    public void updateNCharacterStream(int aColumnIndex, Reader aReader, long aLength) throws SQLException {
        throw unused();
    }

    public void updateNCharacterStream(String aColumnLabel, Reader aReader) throws SQLException {
        throw unused();
    }

    public void updateNCharacterStream(String aColumnLabel, Reader aReader, long aLength) throws SQLException {
        throw unused();
    }

    public void updateNClob(int aColumnIndex, Reader aReader) throws SQLException {
        throw unused();
    }

    public void updateNClob(int aColumnIndex, NClob aValue) throws SQLException {
        throw unused();
    }

    public void updateNClob(int aColumnIndex, Reader aReader, long aLength) throws SQLException {
        throw unused();
    }

    public void updateNClob(String aColumnLabel, Reader aReader) throws SQLException {
        throw unused();
    }

    public void updateNClob(String aColumnLabel, NClob aValue) throws SQLException {
        throw unused();
    }

    public void updateNClob(String aColumnLabel, Reader aReader, long aLength) throws SQLException {
        throw unused();
    }

    public void updateNString(int aColumnIndex, String aValue) throws SQLException {
        throw unused();
    }

    public void updateNString(String aColumnLabel, String aValue) throws SQLException {
        throw unused();
    }

    public void updateNull(int aColumnIndex) throws SQLException {
        throw unused();
    }

    public void updateNull(String aColumnLabel) throws SQLException {
        throw unused();
    }

    public void updateObject(int aColumnIndex, Object aValue) throws SQLException {
        throw unused();
    }

    public void updateObject(int aColumnIndex, Object aValue, int aScaleOrLength) throws SQLException {
        throw unused();
    }

    public void updateObject(String aColumnLabel, Object aValue) throws SQLException {
        throw unused();
    }

    public void updateObject(String aColumnLabel, Object aValue, int aScaleOrLength) throws SQLException {
        throw unused();
    }

    public void updateRef(int aColumnIndex, Ref aValue) throws SQLException {
        throw unused();
    }

    public void updateRef(String aColumnLabel, Ref aValue) throws SQLException {
        throw unused();
    }

    public void updateRowId(int aColumnIndex, RowId aValue) throws SQLException {
        throw unused();
    }

    public void updateRowId(String aColumnLabel, RowId aValue) throws SQLException {
        throw unused();
    }

    public void updateSQLXML(int aColumnIndex, SQLXML aValue) throws SQLException {
        throw unused();
    }

    public void updateSQLXML(String aColumnLabel, SQLXML aValue) throws SQLException {
        throw unused();
    }

    public void updateShort(int aColumnIndex, short aValue) throws SQLException {
        throw unused();
    }

    public void updateShort(String aColumnLabel, short aValue) throws SQLException {
        throw unused();
    }

    public void updateString(int aColumnIndex, String aValue) throws SQLException {
        throw unused();
    }

    public void updateString(String aColumnLabel, String aValue) throws SQLException {
        throw unused();
    }

    public void updateTime(int aColumnIndex, Time aValue) throws SQLException {
        throw unused();
    }

    public void updateTime(String aColumnLabel, Time aValue) throws SQLException {
        throw unused();
    }

    public void updateTimestamp(int aColumnIndex, Timestamp aValue) throws SQLException {
        throw unused();
    }

    public void updateTimestamp(String aColumnLabel, Timestamp aValue) throws SQLException {
        throw unused();
    }

    /**
     * Builds a new exception on each call; the callers throw it.
     */
    private SQLException unused() {
        return new SQLException("not supported by ResultSet");
    }

    /**
     * The {@link ResultSetMetaData} of a result set: SQLite's types 1 to 5 are mapped to
     * {@link Types} here.
     */
    abstract static class BaseResultSetMetaData implements ResultSetMetaData {
        /**
         * Indexed by SQLite type code 1 to 5. Index 0 is no SQLite type; it pads the array so the
         * code needs no offset. INTEGER maps to BIGINT because SQLite integers are 64-bit. All
         * three arrays must keep the same order.
         */
        private static final int[] TYPES = {Types.NULL, Types.BIGINT, Types.DOUBLE, Types.VARCHAR, Types.VARBINARY,
                Types.NULL};
        private static final String[] TYPE_NAMES = {"NULL", "INTEGER", "REAL", "TEXT", "BLOB", "NULL"};
        /**
         * "[B" is the class name Java gives byte[].
         */
        private static final String[] CLASS_NAMES = {"java.lang.Object", "java.lang.Long", "java.lang.Double",
                "java.lang.String", "[B", "java.lang.Object"};
        private final int fColumnCount;

        BaseResultSetMetaData(Statement aStatement, int aColumnCount) {
            fColumnCount = aColumnCount;
        }

        /**
         * Returns the name of a 0-based column.
         */
        protected abstract String getInternalColumnName(int aI);

        /**
         * Returns the SQLite type (1 to 5) of a 0-based column.
         */
        protected abstract int getInternalColumnType(int aI);

        /**
         * Returns the table name of a 0-based column, or null for an expression.
         */
        protected abstract String getInternalTableName(int aI);

        public int getColumnCount() {
            return fColumnCount;
        }

        public String getColumnName(int aColumn) {
            return getInternalColumnName(aColumn - 1);
        }

        public String getColumnLabel(int aColumn) {
            return getColumnName(aColumn);
        }

        public String getTableName(int aColumn) {
            String name = getInternalTableName(aColumn - 1);
            // An expression column gives an empty name, never null.
            return name == null ? "" : name;
        }

        public int getColumnType(int aColumn) {
            // A type code outside 0 to 5 makes the lookup throw ArrayIndexOutOfBoundsException.
            return TYPES[getInternalColumnType(aColumn - 1)];
        }

        public String getColumnTypeName(int aColumn) {
            return TYPE_NAMES[getInternalColumnType(aColumn - 1)];
        }

        public String getColumnClassName(int aColumn) {
            return CLASS_NAMES[getInternalColumnType(aColumn - 1)];
        }

        public String getSchemaName(int aColumn) {
            return "";
        }

        public String getCatalogName(int aColumn) {
            return "";
        }

        public boolean isAutoIncrement(int aColumn) {
            return false;
        }

        public boolean isCaseSensitive(int aColumn) {
            return true;
        }

        public boolean isSearchable(int aColumn) {
            return true;
        }

        public boolean isCurrency(int aColumn) {
            return false;
        }

        public int isNullable(int aColumn) {
            // These methods do not read NOT NULL constraints, so nullability is reported as
            // unknown.
            return columnNullableUnknown;
        }

        public boolean isSigned(int aColumn) {
            return true;
        }

        public int getColumnDisplaySize(int aColumn) {
            // No length limit is reported for any column.
            return Integer.MAX_VALUE;
        }

        public int getPrecision(int aColumn) {
            return 0;
        }

        public int getScale(int aColumn) {
            return 0;
        }

        public boolean isReadOnly(int aColumn) {
            // This matches the read-only result set: no column is writable.
            return true;
        }

        public boolean isWritable(int aColumn) {
            return false;
        }

        public boolean isDefinitelyWritable(int aColumn) {
            return false;
        }

        public <T> T unwrap(Class<T> aInterface) throws SQLException {
            if (aInterface.isInstance(this)) {
                return aInterface.cast(this);
            }
            throw new SQLException("not supported by ResultSetMetaData");
        }

        public boolean isWrapperFor(Class<?> aInterface) {
            return aInterface.isInstance(this);
        }
    }
}
