/*
 * Holds a JDBC savepoint that is either named or numbered, with a null fId marking the named kind.
 */
package org.veltelin.sqlite;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Sqlite implementation of Savepoints.
 */
class SQLiteSavepoint implements Savepoint {

    private String fName;
    private Integer fId;

    /**
     * Named constructor
     * 
     * @param aName
     */
    SQLiteSavepoint(String aName) {
        fName = aName;
        fId = null;
    }

    /**
     * Unamed constructor
     * 
     * @param aSavepointId
     */
    public SQLiteSavepoint(String aName, int aSavepointId) {
        fName = aName;
        fId = Integer.valueOf(aSavepointId);
    }

    public int getSavepointId() throws SQLException {
        // Named savepoints have no id, while numbered ones still keep a name that only getName
        // exposes.
        if (fId == null) {
            throw new SQLiteException("Named savepoint");
        } else {
            return fId.intValue();
        }
    }

    public String getSavepointName() throws SQLException {
        // A numbered savepoint is refused here even though it stores a name.
        if (fId == null) {
            return fName;
        }
        throw new SQLiteException("Un-named savepoint");
    }

    // Internal interface
    String getName() {
        return fName;
    }
}
