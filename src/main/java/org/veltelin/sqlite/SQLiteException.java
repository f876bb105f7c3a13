package org.veltelin.sqlite;

import java.sql.SQLException;

/**
 * An {@link SQLException} of this driver; its vendor code ({@link #getErrorCode()}) is SQLite's
 * result code, or 0 where the driver itself refuses a call.
 */
public class SQLiteException extends SQLException {

    /**
     * Vendor code 0 and no SQLState: the driver itself refuses the call.
     */
    SQLiteException(String aMessage) {
        super(aMessage);
    }

    SQLiteException(int aCode, String aMessage) {
        super(aMessage, null, aCode);
    }
}
