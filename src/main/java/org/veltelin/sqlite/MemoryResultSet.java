/*
 * Serves a fixed two-dimensional array of values as a read-only result set, with rows addressed
 * 1-based through the inherited row counter and columns by index into each row array. step()
 * reports ROW until that counter reaches the row count, and the typed getters cast the stored cell
 * object. Column types are derived from each value's Java class, while metadata is answered from
 * the separately supplied table name, column name and type arrays.
 */
package org.veltelin.sqlite;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A light weight implementation of a read-only ResultSet that does not depend on an open connection.
 *
 */
class MemoryResultSet extends BaseResultSet {

  private final String[] fTableNames;
  private final String[] fColumnNames;
  private final int[] fColumnTypes;
  private final Object[][] fResult;

  public MemoryResultSet(String[] aTableNames, String[] aColumnNames, int[] aColumnTypes, Object[][] aResult) throws SQLException {
    // The initial step result depends on the row count: an empty array starts as DONE, so no rows
    // are reported, while any rows start as ROW.
    super(0, aResult.length == 0 ? SQLite.DONE : SQLite.ROW, false);
    fTableNames = aTableNames;
    fColumnNames = aColumnNames;
    fColumnTypes = aColumnTypes;
    fResult = aResult;
  }

  @Override
  protected void doClose() {
    // no-op
  }

  @Override
  protected int step() throws SQLException {
    // For three rows, step returns ROW while getRow() is below 3 and DONE once it equals 3.
    if (getRow() == fResult.length) {
      return SQLite.DONE;
    }
    return SQLite.ROW;
  }

  private Object[] getResultRow() throws SQLException {
    int currentRow = getRow();
    // Row numbers are 1-based here: row 0 and rows past the end throw, and row 2 reads fResult[1].
    if (currentRow == 0 || currentRow > fResult.length) {
      throw new SQLException("Invalid row number: " + currentRow);
    }
    return fResult[currentRow - 1];
  }

  @Override
  public Statement getStatement() throws SQLException {
    return null;
  }

  private Object getValue(int aCol) throws SQLException {
    return getResultRow()[aCol];
  }
  
  @Override
  protected int getColumnType(int aCol) throws SQLException {
    Object value = getValue(aCol);
    if (value == null) {
      return SQLite.NULL;
    }
    if (value instanceof byte[]) {
      return SQLite.BLOB;
    }
    else if (value instanceof String) {
      return SQLite.TEXT;
    }
    else if (value instanceof Integer || value instanceof Long) {
      return SQLite.INTEGER;
    }
    else if (value instanceof Float || value instanceof Double) {
      return SQLite.FLOAT;
    }
    // Any other class falls back to TEXT, so a Short or Boolean cell is reported as TEXT and read
    // through toString.
    return SQLite.TEXT;
  }

  @Override
  protected byte[] getColumnAsBlob(int aCol) throws SQLException {
    return (byte[]) getValue(aCol);
  }

  @Override
  protected int getColumnAsInt(int aCol) throws SQLException {
    // The cell must hold a Number; a Double such as 2.9 is truncated to 2 by intValue.
    return ((Number) getValue(aCol)).intValue();
  }

  @Override
  protected long getColumnAsLong(int aCol) throws SQLException {
    return ((Number) getValue(aCol)).longValue();
  }

  @Override
  protected double getColumnAsDouble(int aCol) throws SQLException {
    return ((Number) getValue(aCol)).doubleValue();
  }

  @Override
  protected String getColumnAsString(int aCol) throws SQLException {
    Object value = getValue(aCol);
    return value != null ? value.toString() : null;
  }

  @Override
  protected ResultSetMetaData createMetadata() throws SQLException {
    return new MemoryResultSetMetaData(fTableNames, fColumnNames, fColumnTypes);
  }

  private static class MemoryResultSetMetaData extends BaseResultSetMetaData {

    private final String[] fTableNames;
    private final String[] fColumnNames;
    private final int[] fColumnTypes;

    public MemoryResultSetMetaData(String[] aTableNames, String[] aColumnNames, int[] aColumnTypes) throws SQLException {
      super(null, aColumnNames.length);
      fTableNames = aTableNames;
      fColumnNames = aColumnNames;
      fColumnTypes = aColumnTypes;
    }

    @Override
    protected String getInternalTableName(int aI) {
      return fTableNames[aI];
    }

    @Override
    protected String getInternalColumnName(int aI) {
      return fColumnNames[aI];
    }

    @Override
    protected int getInternalColumnType(int aI) {
      return fColumnTypes[aI];
    }
  }
}
