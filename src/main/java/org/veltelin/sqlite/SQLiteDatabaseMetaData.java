/*
 * Answers JDBC metadata queries for one SQLite connection. Most capability and limit queries
 * return fixed values, while the URL, read-only flag, holdability and database version are read
 * from the connection on each call. getTables queries sqlite_master through the connection,
 * filters the rows by type in Java and copies them into a MemoryResultSet, so the statement and
 * cursor are closed before the caller sees the result. getTableTypes returns a fixed two-row set,
 * and every other result-set query throws the SQLException built by unused().
 */
package org.veltelin.sqlite;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The {@link DatabaseMetaData} of a connection: SQLite's version comes from the open database,
 * tables and table types are read into a {@link MemoryResultSet}, and the other result sets are
 * not supported.
 */
final class SQLiteDatabaseMetaData implements DatabaseMetaData {
    /**
     * Used only for its version numbers. Creating it initializes SQLiteDriver if that has not
     * happened yet, and SQLiteDriver's static block registers a separate instance with
     * DriverManager, so this object is not the registered driver.
     */
    private static final SQLiteDriver DRIVER = new SQLiteDriver();
    /**
     * Shared by every method that needs live state: URL, read-only flag, holdability, the database
     * handle behind db(), and the prepared statement in getTables. getConnection hands back this
     * same object.
     */
    private final SQLiteConnection fConnection;

    SQLiteDatabaseMetaData(SQLiteConnection aConnection) {
        fConnection = aConnection;
    }

    public boolean allProceduresAreCallable() {
        return false;
    }

    public boolean allTablesAreSelectable() {
        return true;
    }

    public String getURL() {
        // Whatever URL the connection was opened with, for example the full jdbc:sqlite: string
        // that SQLiteDriver.connect received.
        return fConnection.getUrl();
    }

    public String getUserName() {
        return null;
    }

    public boolean isReadOnly() {
        return fConnection.isReadOnly();
    }

    public boolean nullsAreSortedHigh() {
        return false;
    }

    public boolean nullsAreSortedLow() {
        // Of the four null-ordering answers only this one is true: NULLs are reported as sorting
        // below every other value, so they come first in ascending order and last in descending
        // order.
        return true;
    }

    public boolean nullsAreSortedAtStart() {
        return false;
    }

    public boolean nullsAreSortedAtEnd() {
        return false;
    }

    public String getDatabaseProductName() {
        return "SQLite";
    }

    public String getDatabaseProductVersion() throws SQLException {
        // Read from the open database rather than hard-coded, so it reports the SQLite library
        // actually in use. Going through db() is why this method and the two getDatabase*Version
        // methods declare SQLException.
        return fConnection.db().getSQLiteVersion();
    }

    public String getDriverName() {
        return SQLiteDriver.class.getName();
    }

    public String getDriverVersion() {
        // Joins the two numbers from DRIVER with a dot; with SQLiteDriver returning 1 and 0 the
        // result is "1.0".
        return getDriverMajorVersion() + "." + getDriverMinorVersion();
    }

    public int getDriverMajorVersion() {
        return DRIVER.getMajorVersion();
    }

    public int getDriverMinorVersion() {
        return DRIVER.getMinorVersion();
    }

    public boolean usesLocalFiles() {
        return true;
    }

    public boolean usesLocalFilePerTable() {
        return false;
    }

    public boolean supportsMixedCaseIdentifiers() {
        return false;
    }

    public boolean storesUpperCaseIdentifiers() {
        return false;
    }

    public boolean storesLowerCaseIdentifiers() {
        return false;
    }

    public boolean storesMixedCaseIdentifiers() {
        // Only this one of the four unquoted-identifier case answers is true: names are reported
        // as kept in the case they were written. The quoted-identifier group below gives the same
        // answers.
        return true;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() {
        return false;
    }

    public boolean storesUpperCaseQuotedIdentifiers() {
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() {
        return true;
    }

    public String getIdentifierQuoteString() {
        // A double quote; callers can wrap a name that clashes with a keyword or holds spaces in
        // this string.
        return "\"";
    }

    public String getSQLKeywords() {
        // The empty strings here and in the three function lists below mean no names are reported
        // for those categories, which JDBC reads as an empty comma-separated list.
        return "";
    }

    public String getNumericFunctions() {
        return "";
    }

    public String getStringFunctions() {
        return "";
    }

    public String getSystemFunctions() {
        return "";
    }

    public String getTimeDateFunctions() {
        // Comma-separated with no spaces, the format JDBC expects for these function lists.
        return "date,time,datetime,julianday,strftime";
    }

    public String getSearchStringEscape() {
        // A single backslash, the same character that getTables declares with ESCAPE. A caller
        // that escapes % or _ in a table-name pattern with this string therefore gets them matched
        // literally.
        return "\\";
    }

    public String getExtraNameCharacters() {
        return "";
    }

    public boolean supportsAlterTableWithAddColumn() {
        return true;
    }

    public boolean supportsAlterTableWithDropColumn() {
        return true;
    }

    public boolean supportsColumnAliasing() {
        return true;
    }

    public boolean nullPlusNonNullIsNull() {
        return true;
    }

    public boolean supportsConvert() {
        return false;
    }

    public boolean supportsConvert(int aFromType, int aToType) {
        // False for every pair of types, matching the no-argument form above.
        return false;
    }

    public boolean supportsTableCorrelationNames() {
        return true;
    }

    public boolean supportsDifferentTableCorrelationNames() {
        return false;
    }

    public boolean supportsExpressionsInOrderBy() {
        return true;
    }

    public boolean supportsOrderByUnrelated() {
        return true;
    }

    public boolean supportsGroupBy() {
        return true;
    }

    public boolean supportsGroupByUnrelated() {
        return true;
    }

    public boolean supportsGroupByBeyondSelect() {
        return true;
    }

    public boolean supportsLikeEscapeClause() {
        return true;
    }

    public boolean supportsMultipleResultSets() {
        return false;
    }

    public boolean supportsMultipleTransactions() {
        return true;
    }

    public boolean supportsNonNullableColumns() {
        return true;
    }

    public boolean supportsMinimumSQLGrammar() {
        return true;
    }

    public boolean supportsCoreSQLGrammar() {
        return true;
    }

    public boolean supportsExtendedSQLGrammar() {
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL() {
        return false;
    }

    public boolean supportsANSI92IntermediateSQL() {
        return false;
    }

    public boolean supportsANSI92FullSQL() {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() {
        return false;
    }

    public boolean supportsOuterJoins() {
        return true;
    }

    public boolean supportsFullOuterJoins() {
        return true;
    }

    public boolean supportsLimitedOuterJoins() {
        return true;
    }

    public String getSchemaTerm() {
        return "schema";
    }

    public String getProcedureTerm() {
        return "procedure";
    }

    public String getCatalogTerm() {
        return "catalog";
    }

    public boolean isCatalogAtStart() {
        return true;
    }

    public String getCatalogSeparator() {
        return ".";
    }

    public boolean supportsSchemasInDataManipulation() {
        return false;
    }

    public boolean supportsSchemasInProcedureCalls() {
        return false;
    }

    public boolean supportsSchemasInTableDefinitions() {
        return false;
    }

    public boolean supportsSchemasInIndexDefinitions() {
        return false;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() {
        return false;
    }

    public boolean supportsCatalogsInDataManipulation() {
        return false;
    }

    public boolean supportsCatalogsInProcedureCalls() {
        return false;
    }

    public boolean supportsCatalogsInTableDefinitions() {
        return false;
    }

    public boolean supportsCatalogsInIndexDefinitions() {
        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() {
        return false;
    }

    public boolean supportsPositionedDelete() {
        return false;
    }

    public boolean supportsPositionedUpdate() {
        return false;
    }

    public boolean supportsSelectForUpdate() {
        return false;
    }

    public boolean supportsStoredProcedures() {
        return false;
    }

    public boolean supportsSubqueriesInComparisons() {
        return true;
    }

    public boolean supportsSubqueriesInExists() {
        return true;
    }

    public boolean supportsSubqueriesInIns() {
        return true;
    }

    public boolean supportsSubqueriesInQuantifieds() {
        return false;
    }

    public boolean supportsCorrelatedSubqueries() {
        return true;
    }

    public boolean supportsUnion() {
        return true;
    }

    public boolean supportsUnionAll() {
        return true;
    }

    public boolean supportsOpenCursorsAcrossCommit() {
        return true;
    }

    public boolean supportsOpenCursorsAcrossRollback() {
        return false;
    }

    public boolean supportsOpenStatementsAcrossCommit() {
        return true;
    }

    public boolean supportsOpenStatementsAcrossRollback() {
        return true;
    }

    /**
     * In JDBC, 0 from a getMax method means the limit is unknown or absent. Every getMax method in
     * this class returns 0.
     */
    public int getMaxBinaryLiteralLength() {
        return 0;
    }

    public int getMaxCharLiteralLength() {
        return 0;
    }

    public int getMaxColumnNameLength() {
        return 0;
    }

    public int getMaxColumnsInGroupBy() {
        return 0;
    }

    public int getMaxColumnsInIndex() {
        return 0;
    }

    public int getMaxColumnsInOrderBy() {
        return 0;
    }

    public int getMaxColumnsInSelect() {
        return 0;
    }

    public int getMaxColumnsInTable() {
        return 0;
    }

    public int getMaxConnections() {
        return 0;
    }

    public int getMaxCursorNameLength() {
        return 0;
    }

    public int getMaxIndexLength() {
        return 0;
    }

    public int getMaxSchemaNameLength() {
        return 0;
    }

    public int getMaxProcedureNameLength() {
        return 0;
    }

    public int getMaxCatalogNameLength() {
        return 0;
    }

    public int getMaxRowSize() {
        return 0;
    }

    public boolean doesMaxRowSizeIncludeBlobs() {
        return false;
    }

    public int getMaxStatementLength() {
        return 0;
    }

    public int getMaxStatements() {
        return 0;
    }

    public int getMaxTableNameLength() {
        return 0;
    }

    public int getMaxTablesInSelect() {
        return 0;
    }

    public int getMaxUserNameLength() {
        return 0;
    }

    public int getDefaultTransactionIsolation() {
        // Serializable is both the default and, through supportsTransactionIsolationLevel, the
        // only level reported as supported.
        return Connection.TRANSACTION_SERIALIZABLE;
    }

    public boolean supportsTransactions() {
        return true;
    }

    public boolean supportsTransactionIsolationLevel(int aLevel) {
        // Only an exact match with TRANSACTION_SERIALIZABLE passes; for example,
        // TRANSACTION_READ_COMMITTED gives false.
        return aLevel == Connection.TRANSACTION_SERIALIZABLE;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() {
        return true;
    }

    public boolean supportsDataManipulationTransactionsOnly() {
        return false;
    }

    public boolean dataDefinitionCausesTransactionCommit() {
        return false;
    }

    public boolean dataDefinitionIgnoredInTransactions() {
        return false;
    }

    /**
     * Tables and views of sqlite_master whose name is like the pattern ({@code \\} escapes),
     * of the types asked for, in the columns that {@link DatabaseMetaData#getTables} names.
     */
    public ResultSet getTables(String aCatalog, String aSchemaPattern, String aTableNamePattern, String[] aTypes)
            throws SQLException {
        // A null aTypes means both types the query can return. Names are compared exactly against
        // the upper-cased type, so {"table"} matches nothing, and an empty array yields an empty
        // result. aCatalog and aSchemaPattern are ignored.
        List<String> types = aTypes == null ? List.of("TABLE", "VIEW") : Arrays.asList(aTypes);
        // Rows are collected into a list because the returned result set must outlive the
        // statement and cursor that are closed below.
        List<Object[]> rows = new ArrayList<Object[]>();
        // The SQL keeps only 'table' and 'view' rows, so index or trigger entries never appear
        // even if aTypes names them. Sorting by type and then name puts tables before views, each
        // alphabetically, which matches the TABLE_TYPE, TABLE_NAME order that JDBC asks for.
        try (PreparedStatement statement = fConnection.prepareStatement(
                "SELECT name, upper(type) FROM sqlite_master WHERE type IN ('table', 'view')"
                        + " AND name LIKE ? ESCAPE '\\' ORDER BY type, name")) {
            // A null pattern becomes "%", which matches every name. Any other pattern is bound as
            // a parameter rather than spliced into the SQL, so quotes in it cannot change the
            // statement.
            statement.setString(1, aTableNamePattern == null ? "%" : aTableNamePattern);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Type filtering happens here and not in SQL. For example, with aTypes
                    // {"VIEW"} every table row is read and then dropped.
                    if (types.contains(resultSet.getString(2))) {
                        // Ten values in the order of the columns array below: catalog and schema
                        // are null, REMARKS is an empty string, and the five type and reference
                        // columns are null.
                        rows.add(new Object[] {null, null, resultSet.getString(1), resultSet.getString(2), "",
                                null, null, null, null, null});
                    }
                }
            }
        }
        // The column names and order are those that JDBC's getTables specifies, so callers can
        // read by name or by position.
        String[] columns = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT",
                "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"};
        int[] columnTypes = new int[columns.length];
        // Every column is declared TEXT, including those that are always null.
        Arrays.fill(columnTypes, SQLite.TEXT);
        // toArray sizes the array to the matches, so when no table matches, the caller gets a
        // result set with no rows instead of an error.
        return new MemoryResultSet(new String[columns.length], columns, columnTypes, rows.toArray(new Object[0][]));
    }

    public ResultSet getTableTypes() throws SQLException {
        // Fixed rows that match the only two TABLE_TYPE values that getTables can produce, in the
        // same TABLE-then-VIEW order.
        return new MemoryResultSet(new String[] {""}, new String[] {"TABLE_TYPE"}, new int[] {SQLite.TEXT},
                new Object[][] {{"TABLE"}, {"VIEW"}});
    }

    public boolean supportsResultSetType(int aType) {
        // Only forward-only is accepted; scrollable types return false.
        return aType == ResultSet.TYPE_FORWARD_ONLY;
    }

    public boolean supportsResultSetConcurrency(int aType, int aConcurrency) {
        // Exactly one combination is accepted. For example, TYPE_FORWARD_ONLY with
        // CONCUR_UPDATABLE, or TYPE_SCROLL_INSENSITIVE with CONCUR_READ_ONLY, gives false.
        return aType == ResultSet.TYPE_FORWARD_ONLY && aConcurrency == ResultSet.CONCUR_READ_ONLY;
    }

    public boolean ownUpdatesAreVisible(int aType) {
        // This and the eight visibility and detection answers after it are false whatever
        // result-set type is passed.
        return false;
    }

    public boolean ownDeletesAreVisible(int aType) {
        return false;
    }

    public boolean ownInsertsAreVisible(int aType) {
        return false;
    }

    public boolean othersUpdatesAreVisible(int aType) {
        return false;
    }

    public boolean othersDeletesAreVisible(int aType) {
        return false;
    }

    public boolean othersInsertsAreVisible(int aType) {
        return false;
    }

    public boolean updatesAreDetected(int aType) {
        return false;
    }

    public boolean deletesAreDetected(int aType) {
        return false;
    }

    public boolean insertsAreDetected(int aType) {
        return false;
    }

    public boolean supportsBatchUpdates() {
        return true;
    }

    public Connection getConnection() {
        return fConnection;
    }

    public boolean supportsSavepoints() {
        return true;
    }

    public boolean supportsNamedParameters() {
        return false;
    }

    public boolean supportsMultipleOpenResults() {
        return false;
    }

    public boolean supportsGetGeneratedKeys() {
        return true;
    }

    public boolean supportsResultSetHoldability(int aHoldability) {
        // Compared against the connection's current holdability, so exactly one value is reported
        // as supported at a time, and the answer follows the connection if its holdability
        // changes.
        return aHoldability == getResultSetHoldability();
    }

    public int getResultSetHoldability() {
        return fConnection.getHoldability();
    }

    public int getDatabaseMajorVersion() throws SQLException {
        return fConnection.db().getMajor();
    }

    public int getDatabaseMinorVersion() throws SQLException {
        return fConnection.db().getMinor();
    }

    public int getJDBCMajorVersion() {
        // Together with getJDBCMinorVersion this reports JDBC 4.2.
        return 4;
    }

    public int getJDBCMinorVersion() {
        return 2;
    }

    public int getSQLStateType() {
        // The constant is inherited from DatabaseMetaData and reports SQLSTATEs in the SQL
        // standard style.
        return sqlStateSQL;
    }

    public boolean locatorsUpdateCopy() {
        return false;
    }

    public boolean supportsStatementPooling() {
        return false;
    }

    public RowIdLifetime getRowIdLifetime() {
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() {
        return false;
    }

    public boolean autoCommitFailureClosesAllResultSets() {
        return false;
    }

    public boolean generatedKeyAlwaysReturned() {
        return false;
    }

    public <T> T unwrap(Class<T> aInterface) throws SQLException {
        // Succeeds only for a type this object already is, for example DatabaseMetaData.class.
        // Anything else gets the same SQLException that the unsupported queries throw.
        if (aInterface.isInstance(this)) {
            return aInterface.cast(this);
        }
        throw unused();
    }

    public boolean isWrapperFor(Class<?> aInterface) {
        // Uses the same test as unwrap, so a true answer here guarantees that unwrap will succeed.
        return aInterface.isInstance(this);
    }

    /*
     * Unsupported result sets.
     */

    public ResultSet getProcedures(String aCatalog, String aSchemaPattern, String aProcedureNamePattern)
            throws SQLException {
        // This and every query below fail the same way rather than returning an empty result set,
        // so a caller cannot mistake an unsupported query for one that found no rows.
        throw unused();
    }

    public ResultSet getProcedureColumns(String aCatalog, String aSchemaPattern, String aProcedureNamePattern,
            String aColumnNamePattern)
            throws SQLException {
        throw unused();
    }

    public ResultSet getSchemas() throws SQLException {
        throw unused();
    }

    public ResultSet getSchemas(String aCatalog, String aSchemaPattern) throws SQLException {
        throw unused();
    }

    public ResultSet getCatalogs() throws SQLException {
        throw unused();
    }

    public ResultSet getColumns(String aCatalog, String aSchemaPattern, String aTableNamePattern,
            String aColumnNamePattern)
            throws SQLException {
        throw unused();
    }

    public ResultSet getColumnPrivileges(String aCatalog, String aSchema, String aTable, String aColumnNamePattern)
            throws SQLException {
        throw unused();
    }

    public ResultSet getTablePrivileges(String aCatalog, String aSchemaPattern, String aTableNamePattern)
            throws SQLException {
        throw unused();
    }

    public ResultSet getBestRowIdentifier(String aCatalog, String aSchema, String aTable, int aScope, boolean aNullable)
            throws SQLException {
        throw unused();
    }

    public ResultSet getVersionColumns(String aCatalog, String aSchema, String aTable) throws SQLException {
        throw unused();
    }

    public ResultSet getPrimaryKeys(String aCatalog, String aSchema, String aTable) throws SQLException {
        throw unused();
    }

    public ResultSet getImportedKeys(String aCatalog, String aSchema, String aTable) throws SQLException {
        throw unused();
    }

    public ResultSet getExportedKeys(String aCatalog, String aSchema, String aTable) throws SQLException {
        throw unused();
    }

    public ResultSet getCrossReference(String aParentCatalog, String aParentSchema, String aParentTable,
            String aForeignCatalog, String aForeignSchema, String aForeignTable)
            throws SQLException {
        throw unused();
    }

    public ResultSet getTypeInfo() throws SQLException {
        throw unused();
    }

    public ResultSet getIndexInfo(String aCatalog, String aSchema, String aTable, boolean aUnique, boolean aApproximate)
            throws SQLException {
        throw unused();
    }

    public ResultSet getUDTs(String aCatalog, String aSchemaPattern, String aTypeNamePattern, int[] aTypes)
            throws SQLException {
        throw unused();
    }

    public ResultSet getSuperTypes(String aCatalog, String aSchemaPattern, String aTypeNamePattern)
            throws SQLException {
        throw unused();
    }

    public ResultSet getSuperTables(String aCatalog, String aSchemaPattern, String aTableNamePattern)
            throws SQLException {
        throw unused();
    }

    public ResultSet getAttributes(String aCatalog, String aSchemaPattern, String aTypeNamePattern,
            String aAttributeNamePattern)
            throws SQLException {
        throw unused();
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        throw unused();
    }

    public ResultSet getFunctions(String aCatalog, String aSchemaPattern, String aFunctionNamePattern)
            throws SQLException {
        throw unused();
    }

    public ResultSet getFunctionColumns(String aCatalog, String aSchemaPattern, String aFunctionNamePattern,
            String aColumnNamePattern)
            throws SQLException {
        throw unused();
    }

    public ResultSet getPseudoColumns(String aCatalog, String aSchemaPattern, String aTableNamePattern,
            String aColumnNamePattern)
            throws SQLException {
        throw unused();
    }

    private SQLException unused() {
        // A new exception is built on each call, so its stack trace points at the method that was
        // called. No SQLState or vendor code is set.
        return new SQLException("not supported by DatabaseMetaData");
    }
}
