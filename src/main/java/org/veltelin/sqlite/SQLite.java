package org.veltelin.sqlite;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Thin JNI wrapper class around the sqlite3 library and the native 'sqlitej' library.
 *
 * Strings passed to sqlite are encoded as UTF-8 byte arrays. Text is only decoded into Java strings when it is read
 * back, e.g. in getColumnText.
 */
class SQLite {

  public static final int OPEN_READONLY = 0x00000001; /* Ok for sqlite3_open_v2() */
  public static final int OPEN_READWRITE = 0x00000002; /* Ok for sqlite3_open_v2() */
  public static final int OPEN_CREATE = 0x00000004; /* Ok for sqlite3_open_v2() */
  public static final int OPEN_SHAREDCACHE = 0x00020000; /* Ok for sqlite3_open_v2() */
  public static final int OPEN_PRIVATECACHE = 0x00040000; /* Ok for sqlite3_open_v2() */

  public static final int DONE = 101;
  public static final int ROW = 100;
  public static final int OK = 0;
  public static final int ERROR = 1;
  public static final int READ_ONLY = 8;
  public static final int NOT_A_DB = 26;

  public static final int INTEGER = 1;
  public static final int FLOAT = 2;
  public static final int TEXT = 3;
  public static final int BLOB = 4;
  public static final int NULL = 5;

  private static final Charset UTF8 = Charset.forName("UTF-8");

  public static class Database {

    private long fPeer;

    private int fMajor;
    private int fMinor;
    private int fPatch;

    private ReferenceQueue<Program> fProgramsQueue;

    private Set<ProgramReference> fOpenPrograms;

    private Database(long address) {
      fPeer = address;
      int v = getSqliteVersion();

      // The library version is packed as major*1000000 + minor*1000 + patch; for example 3008011
      // gives 3, 8 and 11.
      fMajor = v / 1000000;
      v -= fMajor * 1000000;
      fMinor = v / 1000;
      v -= fMinor * 1000;
      fPatch = v;
      fProgramsQueue = new ReferenceQueue<Program>();
      fOpenPrograms = new HashSet<ProgramReference>();
    }

    /**
     * The 0 check turns use after close into a Java exception instead of passing a dangling handle
     * to native code.
     */
    private long getPeer() {
      if (fPeer == 0) {
        throw new NullPointerException();
      }
      return fPeer;
    }

    /**
     * @return an integer 0 on success or anything else on failure
     */
    public int close() {
      for (ProgramReference reference : fOpenPrograms) {
        reference.dispose();
      }
      fOpenPrograms.clear();
      processProgramQueue();
      // Every tracked program is finalized, and the queue drained, before the connection is
      // closed, so no prepared statement outlives its sqlite3 handle. After this, fPeer is 0 and
      // any further call on this Database throws NullPointerException from getPeer.
      int result = SQLite.close(getPeer());
      fPeer = 0;
      return result;
    }

    private void processProgramQueue() {
      ProgramReference ref;
      while ((ref = (ProgramReference) fProgramsQueue.poll()) != null) {
        ref.dispose();
        fOpenPrograms.remove(ref);
      }
    }

    /**
     * @param aEnabled true to enable sqlite3 extension loading
     */
    public int setExtensionLoadingEnabled(boolean aEnabled) {
      return enableLoadExtension(getPeer(), aEnabled ? 1 : 0);
    }

    /**
     * Returns the number of rows changed by the most recently completed statement on this connection.
     */
    public int getChangeCount() {
      return changes(getPeer());
    }

    /**
     * Causes any pending database operation to abort and return at its earliest opportunity. This routine is typically
     * called in response to a user action such as pressing "Cancel" or Ctrl-C where the user wants a long query
     * operation to halt immediately.
     */
    public void interrupt() {
      SQLite.interrupt(getPeer());
    }

    /**
     * Sets a busy handler that sleeps when a table is locked, until the given timeout has accumulated.
     *
     * @param aTimeoutSeconds the timeout in seconds; zero or less waits for the maximum possible time
     */
    public int setBusyTimeout(int aTimeoutSeconds) {
      if (aTimeoutSeconds > 0) {
        // Seconds are turned into milliseconds, so values above Integer.MAX_VALUE / 1000 (about
        // 2147483 seconds) overflow the int.
        int timeoutMilliSeconds = aTimeoutSeconds * 1000;
        return busyTimeout(getPeer(), timeoutMilliSeconds);
      } else {
        // Zero or negative input maps to the largest int millisecond value instead of disabling
        // the handler.
        return busyTimeout(getPeer(), Integer.MAX_VALUE);
      }

    }

    /**
     * Return the error message for the most recent error for the given database connection.
     */
    public String errmsg() {
      long bytes = SQLite.errmsg(getPeer());
      return Pointer.create(Byte.class, bytes).getString(UTF8);
    }

    /**
     * Returns the description of the given error code.
     */
    public String errstr(int aErrorCode) {
      long bytes = SQLite.errstr(aErrorCode);
      return Pointer.create(Byte.class, bytes).getString(UTF8);
    }

    public long getLastInsertedRowId() {
      return lastInsertRowid(getPeer());
    }

    /**
     * Compiles the given sql statement into a Program.
     *
     * @param sql
     * @return the compiled program
     * @throws SQLException if the statement could not be prepared
     */
    public Program compile(String sql) throws SQLException {
      // Statements whose Program was garbage collected without dispose are finalized here, on the
      // caller's thread, because the reference queue is only polled from compile and close.
      processProgramQueue();
      long peer = getPeer();
      byte[] utf8Bytes = sql.getBytes(UTF8);
      int nBytes = utf8Bytes.length;
      Pointer<Byte> zSql = Pointer.pointerToBytes(utf8Bytes);

      Pointer<Pointer> ppStmt = Pointer.allocatePointer();

      // The statement is prepared from an explicit byte count, so the SQL buffer does not need a
      // terminating zero; the tail pointer argument is 0, so text after the first statement is not
      // reported back.
      int result = preparev2(peer, zSql.getPeer(), nBytes, ppStmt.getPeer(), 0l);
      // The out-pointer is read before both native buffers are released, because stmtPtr is taken
      // from memory owned by ppStmt.
      Pointer stmtPtr = ppStmt.get();

      ppStmt.release();
      zSql.release();
      if (result == OK) {
        long stmt = stmtPtr.getPeer();
        Program program = new Program(this, stmt, fProgramsQueue, sql);
        fOpenPrograms.add(program.getReference());
        return program;
      } else {
        // Both temporary buffers have already been released, so nothing leaks on this path.
        throw newSQLiteException();
      }
    }

    SQLiteException newSQLiteException() {
      int errorCode = extendedErrcode(getPeer());
      String errstr = errstr(errorCode);
      String errmsg = errmsg();
      // The message is appended only when it adds something beyond the generic description of the
      // extended error code.
      if (!errstr.equals(errmsg)) {
        errstr += " (" + errmsg + ")";
      }
      return new SQLiteException(errorCode, errstr);
    }

    public String getSQLiteVersion() {
      return fMajor + "." + fMinor + "." + fPatch;
    }

    public int getMajor() {
      return fMajor;
    }

    public int getMinor() {
      return fMinor;
    }

  }

  public static class Program {

    private Database fDatabase;
    private final ProgramReference fReference;
    private final String fSql;

    private Program(Database aDatabase, long aPeer,
                    ReferenceQueue<? super Program> aReferenceQueue,
                    String aSql) {
      fDatabase = aDatabase;
      // The native statement handle lives in the phantom reference, not in the Program, so it
      // stays reachable for finalization after the Program itself has been collected.
      fReference = new ProgramReference(aPeer, this, aReferenceQueue);
      fSql = aSql;
    }

    @Override
    public String toString() {
      return fSql;
    }

    public ProgramReference getReference() {
      return fReference;
    }

    private long getPeer() {
      // The handle is 0 once the program has been disposed, so later calls throw here.
      if (fReference.fPeer == 0) {
        throw new NullPointerException();
      }
      return fReference.fPeer;
    }

    public int dispose() {
      // Removing the reference from the open set lets close skip it; the reference itself still
      // guards against a double finalize.
      fDatabase.fOpenPrograms.remove(fReference);
      return fReference.dispose();
    }

    public int bindBlob(int index, byte[] aBytes) {
      // An empty array gets a native buffer too: a 0 data pointer would bind NULL.
      Pointer<Byte> bytes = Pointer.pointerToBytes(aBytes);
      // A destructor value of -1 makes sqlite copy the data during the bind, which is what allows
      // the native buffer to be released right after.
      int result = SQLite.bindBlob(getPeer(), index, bytes.getPeer(), aBytes.length, -1);
      bytes.release();
      return result;
    }

    public int bindDouble(int index, double value) {
      return SQLite.bindDouble(getPeer(), index, value);
    }

    public int bindInt(int index, int value) {
      return SQLite.bindInt(getPeer(), index, value);
    }

    public int bindLong(int index, long value) {
      return SQLite.bindInt64(getPeer(), index, value);
    }

    public int bindNull(int index) {
      return SQLite.bindNull(getPeer(), index);
    }

    public int bindText(int index, String text) {
      byte[] utf8Bytes = text.getBytes(UTF8);
      // As with blobs, empty text gets a buffer too, and sqlite copies the bytes because of the -1
      // destructor.
      Pointer<Byte> bytes = Pointer.pointerToBytes(utf8Bytes);
      int result = SQLite.bindText(getPeer(), index, bytes.getPeer(), utf8Bytes.length, -1);
      bytes.release();
      return result;
    }

    public int getBindParameterCount() {
      return SQLite.bindParameterCount(getPeer());
    }

    public int clearBindings() {
      return SQLite.clearBindings(getPeer());
    }

    public int getColumnCount() {
      return SQLite.columnCount(getPeer());
    }

    public String getColumnName(int iCol) {
      long colName = SQLite.columnName(getPeer(), iCol);
      return readUTFString(Pointer.create(Byte.class, colName));
    }

    public String getColumnTableName(int iCol) {
      long tableName = SQLite.columnTableName(getPeer(), iCol);
      return readUTFString(Pointer.create(Byte.class, tableName));
    }

    /**
     * Advances the program by one step.
     *
     * @return ROW when a result row is available, DONE when finished, or an error code
     */
    public int step() {
      return SQLite.step(getPeer());
    }

    public byte[] getColumnBlob(int iCol) {
      int length = SQLite.columnBytes(getPeer(), iCol);
      // A zero-length blob and a NULL value both yield null, so the caller cannot tell an empty
      // blob from SQL NULL. The byte count is read before the blob pointer, in that order.
      if (length == 0) {
        return null;
      }
      long pointer = SQLite.columnBlob(getPeer(), iCol);
      if (pointer == 0) {
        return null;
      }
      return Pointer.create(Byte.class, pointer).getBytes(length);
    }

    public double getColumnDouble(int iCol) {
      return SQLite.columnDouble(getPeer(), iCol);
    }

    public int getColumnInt(int iCol) {
      return SQLite.columnInt(getPeer(), iCol);
    }

    public long getColumnLong(int iCol) {
      return SQLite.columnInt64(getPeer(), iCol);
    }

    public String getColumnText(int iCol) {
      long bytes = SQLite.columnText(getPeer(), iCol);
      // A 0 pointer from the native call is returned as a Java null.
      if (bytes == 0) {
        return null;
      }
      return readUTFString(Pointer.create(Byte.class, bytes));
    }

    private static String readUTFString(Pointer<?> aBytes) {
      return aBytes != null ? aBytes.getString(UTF8) : null;
    }

    public int getColumnType(int iCol) {
      return SQLite.columnType(getPeer(), iCol);
    }

    public int reset() {
      return SQLite.reset(getPeer());
    }

    public int bindValue(int pos, Object v) throws SQLException {
      if (v == null) {
        return bindNull(pos);
      } else if (v instanceof Integer) {
        return bindInt(pos, (Integer) v);
      } else if (v instanceof Short) {
        return bindInt(pos, (Short) v);
      } else if (v instanceof Long) {
        return bindLong(pos, (Long) v);
      } else if (v instanceof Float) {
        return bindDouble(pos, (Float) v);
      } else if (v instanceof Double) {
        return bindDouble(pos, (Double) v);
      } else if (v instanceof String) {
        return bindText(pos, (String) v);
      } else if (v instanceof byte[]) {
        return bindBlob(pos, (byte[]) v);
      }
      // Any other type, including Boolean and Byte, is rejected rather than converted.
      throw new SQLiteException("unexpected param type: " + v.getClass());
    }

  }

  public static class ProgramReference extends PhantomReference<Program> {

    private long fPeer;

    /**
     * Keeps the statement handle so it can still be finalized once the referent is unreachable; a
     * phantom reference never returns its referent.
     */
    private ProgramReference(long aPeer, Program referent, ReferenceQueue<? super Program> q) {
      super(referent, q);
      fPeer = aPeer;
    }

    /**
     * Finalizes at most once: the handle is zeroed after the first call, so later calls return 0
     * (OK) without touching native code. Close and queue processing may both reach the same
     * reference.
     */
    public int dispose() {
      if (fPeer != 0) {
        int result = SQLite.finalize(fPeer);
        fPeer = 0;
        return result;
      } else {
        return OK;
      }
    }
  }

  /**
   * Opens the given database file using the given sqlite3_open_v2 flags.
   *
   * @param filename
   * @param flags
   * @return the opened database
   */
  public static Database open(String filename, int flags) throws SQLException {

    // Use Pointer for the "out" ref param sqlite3**
    Pointer<Pointer> sqlite3Pointer = Pointer.allocatePointer();

    Pointer<?> fileName = Pointer.pointerToString(filename, UTF8);

    // A zVfs of 0 selects the default VFS.
    int result = openv2(fileName.getPeer(), sqlite3Pointer.getPeer(), flags, 0);

    // The file name buffer is freed on both the success and failure paths, because openv2 does not
    // keep it.
    fileName.release();

    Pointer dbPtr = sqlite3Pointer.get();
    sqlite3Pointer.release();
    if (result == OK) {
      return new Database(dbPtr.getPeer());
    } else {
      // sqlite3_open_v2 usually gives a handle even when it fails; it is closed here.
      close(dbPtr.getPeer());
      // No Database object exists on this path, so the message comes from the global error string
      // for the result code rather than from errmsg.
      long charP = errstr(result);
      String errMsg = Pointer.create(byte.class, charP).getString(UTF8);
      throw new SQLiteException(result, "Error opening '" + filename + "': " + errMsg);
    }
  }

  /**
   * The method sqlite3_enable_shared_cache() is used to enable or disable shared cache mode.
   *
   * @param aEnabled
   */
  public static int setSharedCacheEnabled(boolean aEnabled) {
    return enableSharedCache(aEnabled ? 1 : 0);
  }

  public static int getSqliteVersion() {
    return libversionNumber();
  }

  private static native int libversionNumber();

  /**
   * The second parameter is a pointer to a pointer to the sqlite3 object. In otherwords: an "out" reference variable
   * (both the address to a pointer and the address to a sqlite3 object).
   */
  private static native int openv2(long filename, long ppDb, int flags, long zVfs);

  private static native int close(long db);

  // int sqlite3_changes(sqlite3*)
  private static native int changes(long db);

  private static native void interrupt(long db);

  private static native int busyTimeout(long db, int ms);

  private static native int extendedErrcode(long db);

  private static native long errmsg(long db);

  private static native long errstr(int errorCode);

  private static native int preparev2(long db, long zSql, int nByte, long ppStmt, long pzTail);

  private static native int enableLoadExtension(long db, int onoff);

  /**
   * The method sqlite3_enable_shared_cache() is used to enable or disable shared cache mode.
   *
   * @param enable
   */
  private static native int enableSharedCache(int enable);

  private static native int bindBlob(long stmt, int index, long value, int n, long destructor);

  private static native int bindDouble(long stmt, int index, double value);

  private static native int bindInt(long stmt, int index, int value);

  private static native int bindInt64(long stmt, int index, long value);

  private static native int bindNull(long stmt, int index);

  private static native int bindText(long stmt, int index, long zData, int nData, long destructor);

  private static native int bindParameterCount(long stmt);

  private static native int clearBindings(long stmt);

  private static native int columnCount(long stmt);

  private static native long columnName(long stmt, int iCol);

  private static native long columnTableName(long stmt, int iCol);

  private static native int step(long stmt);

  private static native long columnBlob(long stmt, int iCol);

  private static native int columnBytes(long stmt, int iCol);

  private static native double columnDouble(long stmt, int iCol);

  private static native int columnInt(long stmt, int iCol);

  private static native long columnInt64(long stmt, int iCol);

  private static native long columnText(long stmt, int iCol);

  private static native int columnType(long stmt, int iCol);

  /**
   * Finalizes the given prepared statement; returns 0 (OK) on success.
   */
  private static native int finalize(long pStmt);

  private static native int reset(long pStmt);

  // sqlite3_last_insert_rowid(sqlite3*)
  private static native long lastInsertRowid(long handle);

  /**
   * Loads the sqlite3 library and the java jni sqlitej lib.
   *
   * Sets the default setting for the 'shared cache'
   *
   * {@link #setSharedCacheEnabled(boolean)}
   */
  static {
    NativeLibraryLoader.loadLibrary("sqlite3");
    NativeLibraryLoader.loadLibrary("sqlitej");
    // Shared cache is turned off once, when the class loads, before any connection can be opened
    // through this class.
    setSharedCacheEnabled(false);
  }

}
