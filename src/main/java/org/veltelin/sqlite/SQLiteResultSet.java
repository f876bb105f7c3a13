/*
 * Exposes the rows of one compiled SQLite program as a JDBC result set on top of BaseResultSet,
 * which calls step and the typed column readers defined here. The constructor registers the result
 * set with its statement, and doClose unregisters it. The program is disposed on close only when
 * the creator passed aDisposeProgramOnClose; otherwise the statement keeps owning it. Metadata
 * reads column names, types and table names from the same program.
 */
package org.veltelin.sqlite;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * SQLite implementation
 */
final class SQLiteResultSet extends BaseResultSet {

    private final boolean fDisposeProgramOnClose;
    private SQLiteStatement fStatement;
    private SQLite.Program fCompiledStatement;
    private final SQLite.Database fDb;

    SQLiteResultSet(SQLite.Database db, SQLiteStatement statement,
            SQLite.Program statementPointer, int aHoldability, int aStatusCode,
            boolean aDisposeProgramOnClose) throws SQLException {
        // The close-guard flag is read from the owning connection's options, so getConnection must
        // return a SQLiteConnection or the cast fails.
        super(
                aHoldability,
                aStatusCode,
                ((SQLiteConnection) statement.getConnection())
                        .getConnectionOptions().isCloseGuardEnabled());
        fDb = db;
        fStatement = statement;
        fCompiledStatement = statementPointer;
        fDisposeProgramOnClose = aDisposeProgramOnClose;
        statement.registerResultSet(this);
    }

    @Override
    protected void doClose() {
        if (fDisposeProgramOnClose) {
            fCompiledStatement.dispose();
        }
        // The reference is cleared in both cases, so this result set no longer reaches the program
        // after close.
        fCompiledStatement = null;
        fStatement.unregisterResultSet(this);
    }

    @Override
    protected ResultSetMetaData createMetadata() throws SQLException {
        return new SQLiteResultSetMetaData(fStatement, fCompiledStatement);
    }

    @Override
    protected int step() throws SQLException {
        int res = fCompiledStatement.step();
        // Only ROW and DONE are normal outcomes; any other code becomes the database's current
        // error.
        if (res != SQLite.ROW
                && res != SQLite.DONE) {
            throw fDb.newSQLiteException();
        }
        return res;
    }

    @Override
    protected int getColumnType(int aCol) throws SQLException {
        // Column readers pass aCol straight to the program with no index adjustment.
        return fCompiledStatement.getColumnType(aCol);
    }

    @Override
    protected byte[] getColumnAsBlob(int aCol) throws SQLException {
        return fCompiledStatement.getColumnBlob(aCol);
    }

    @Override
    protected int getColumnAsInt(int aCol) throws SQLException {
        return fCompiledStatement.getColumnInt(aCol);
    }

    @Override
    protected long getColumnAsLong(int aCol) throws SQLException {
        return fCompiledStatement.getColumnLong(aCol);
    }

    @Override
    protected double getColumnAsDouble(int aCol) throws SQLException {
        return fCompiledStatement.getColumnDouble(aCol);
    }

    @Override
    protected String getColumnAsString(int aCol) throws SQLException {
        return fCompiledStatement.getColumnText(aCol);
    }

    @Override
    public Statement getStatement() throws SQLException {
        return fStatement;
    }

    static final class SQLiteResultSetMetaData extends
            BaseResultSet.BaseResultSetMetaData {
        private final SQLite.Program fStatementPointer;

        SQLiteResultSetMetaData(SQLiteStatement aStatement, SQLite.Program stmt)
                throws SQLException {
            // The column count is read once, when the metadata is constructed.
            super(aStatement, stmt.getColumnCount());
            fStatementPointer = stmt;
        }

        @Override
        protected String getInternalColumnName(int aI) {
            return fStatementPointer.getColumnName(aI);
        }

        @Override
        protected int getInternalColumnType(int aI) {
            return fStatementPointer.getColumnType(aI);
        }

        @Override
        protected String getInternalTableName(int aI) {
            return fStatementPointer.getColumnTableName(aI);
        }
    }
}
