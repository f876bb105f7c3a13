/*
 * JNI library sqlitej: the native methods of SQLite.java, each a thin call of the sqlite3 function
 * that its name gives, and those of Pointer.java, which allocate, free, copy and read or write one
 * C value. Addresses cross into Java as jlong.
 */
#include <jni.h>
#include <sqlite3.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define SQLITE(type, name) JNIEXPORT type JNICALL Java_org_veltelin_sqlite_SQLite_##name
#define POINTER(type, name) JNIEXPORT type JNICALL Java_org_veltelin_sqlite_Pointer_##name
#define ADDRESS(value) ((void *) (intptr_t) (value))
#define PEER(value) ((jlong) (intptr_t) (value))
#define DB(value) ((sqlite3 *) ADDRESS(value))
#define STMT(value) ((sqlite3_stmt *) ADDRESS(value))

SQLITE(jint, libversionNumber)(JNIEnv *env, jclass cls) {
  return sqlite3_libversion_number();
}

SQLITE(jint, openv2)(JNIEnv *env, jclass cls, jlong filename, jlong ppDb, jint flags, jlong zVfs) {
  return sqlite3_open_v2(ADDRESS(filename), ADDRESS(ppDb), flags, ADDRESS(zVfs));
}

SQLITE(jint, close)(JNIEnv *env, jclass cls, jlong db) {
  return sqlite3_close(DB(db));
}

SQLITE(jint, changes)(JNIEnv *env, jclass cls, jlong db) {
  return sqlite3_changes(DB(db));
}

SQLITE(void, interrupt)(JNIEnv *env, jclass cls, jlong db) {
  sqlite3_interrupt(DB(db));
}

SQLITE(jint, busyTimeout)(JNIEnv *env, jclass cls, jlong db, jint ms) {
  return sqlite3_busy_timeout(DB(db), ms);
}

SQLITE(jint, extendedErrcode)(JNIEnv *env, jclass cls, jlong db) {
  return sqlite3_extended_errcode(DB(db));
}

SQLITE(jlong, errmsg)(JNIEnv *env, jclass cls, jlong db) {
  return PEER(sqlite3_errmsg(DB(db)));
}

SQLITE(jlong, errstr)(JNIEnv *env, jclass cls, jint errorCode) {
  return PEER(sqlite3_errstr(errorCode));
}

SQLITE(jint, preparev2)(JNIEnv *env, jclass cls, jlong db, jlong zSql, jint nByte, jlong ppStmt, jlong pzTail) {
  return sqlite3_prepare_v2(DB(db), ADDRESS(zSql), nByte, ADDRESS(ppStmt), ADDRESS(pzTail));
}

SQLITE(jint, enableLoadExtension)(JNIEnv *env, jclass cls, jlong db, jint onoff) {
  return sqlite3_enable_load_extension(DB(db), onoff);
}

SQLITE(jint, enableSharedCache)(JNIEnv *env, jclass cls, jint enable) {
  return sqlite3_enable_shared_cache(enable);
}

/* A destructor of -1 is SQLITE_TRANSIENT (sqlite copies the value), 0 is SQLITE_STATIC. */
SQLITE(jint, bindBlob)(JNIEnv *env, jclass cls, jlong stmt, jint index, jlong value, jint n, jlong destructor) {
  return sqlite3_bind_blob(STMT(stmt), index, ADDRESS(value), n, (sqlite3_destructor_type) ADDRESS(destructor));
}

SQLITE(jint, bindDouble)(JNIEnv *env, jclass cls, jlong stmt, jint index, jdouble value) {
  return sqlite3_bind_double(STMT(stmt), index, value);
}

SQLITE(jint, bindInt)(JNIEnv *env, jclass cls, jlong stmt, jint index, jint value) {
  return sqlite3_bind_int(STMT(stmt), index, value);
}

SQLITE(jint, bindInt64)(JNIEnv *env, jclass cls, jlong stmt, jint index, jlong value) {
  return sqlite3_bind_int64(STMT(stmt), index, value);
}

SQLITE(jint, bindNull)(JNIEnv *env, jclass cls, jlong stmt, jint index) {
  return sqlite3_bind_null(STMT(stmt), index);
}

SQLITE(jint, bindText)(JNIEnv *env, jclass cls, jlong stmt, jint index, jlong zData, jint nData, jlong destructor) {
  return sqlite3_bind_text(STMT(stmt), index, ADDRESS(zData), nData, (sqlite3_destructor_type) ADDRESS(destructor));
}

SQLITE(jint, bindParameterCount)(JNIEnv *env, jclass cls, jlong stmt) {
  return sqlite3_bind_parameter_count(STMT(stmt));
}

SQLITE(jint, clearBindings)(JNIEnv *env, jclass cls, jlong stmt) {
  return sqlite3_clear_bindings(STMT(stmt));
}

SQLITE(jint, columnCount)(JNIEnv *env, jclass cls, jlong stmt) {
  return sqlite3_column_count(STMT(stmt));
}

SQLITE(jlong, columnName)(JNIEnv *env, jclass cls, jlong stmt, jint iCol) {
  return PEER(sqlite3_column_name(STMT(stmt), iCol));
}

SQLITE(jlong, columnTableName)(JNIEnv *env, jclass cls, jlong stmt, jint iCol) {
  return PEER(sqlite3_column_table_name(STMT(stmt), iCol));
}

SQLITE(jint, step)(JNIEnv *env, jclass cls, jlong stmt) {
  return sqlite3_step(STMT(stmt));
}

SQLITE(jlong, columnBlob)(JNIEnv *env, jclass cls, jlong stmt, jint iCol) {
  return PEER(sqlite3_column_blob(STMT(stmt), iCol));
}

SQLITE(jint, columnBytes)(JNIEnv *env, jclass cls, jlong stmt, jint iCol) {
  return sqlite3_column_bytes(STMT(stmt), iCol);
}

SQLITE(jdouble, columnDouble)(JNIEnv *env, jclass cls, jlong stmt, jint iCol) {
  return sqlite3_column_double(STMT(stmt), iCol);
}

SQLITE(jint, columnInt)(JNIEnv *env, jclass cls, jlong stmt, jint iCol) {
  return sqlite3_column_int(STMT(stmt), iCol);
}

SQLITE(jlong, columnInt64)(JNIEnv *env, jclass cls, jlong stmt, jint iCol) {
  return sqlite3_column_int64(STMT(stmt), iCol);
}

SQLITE(jlong, columnText)(JNIEnv *env, jclass cls, jlong stmt, jint iCol) {
  return PEER(sqlite3_column_text(STMT(stmt), iCol));
}

SQLITE(jint, columnType)(JNIEnv *env, jclass cls, jlong stmt, jint iCol) {
  return sqlite3_column_type(STMT(stmt), iCol);
}

SQLITE(jint, finalize)(JNIEnv *env, jclass cls, jlong pStmt) {
  return sqlite3_finalize(STMT(pStmt));
}

SQLITE(jint, reset)(JNIEnv *env, jclass cls, jlong pStmt) {
  return sqlite3_reset(STMT(pStmt));
}

SQLITE(jlong, lastInsertRowid)(JNIEnv *env, jclass cls, jlong handle) {
  return sqlite3_last_insert_rowid(DB(handle));
}

POINTER(jlong, allocateMemory)(JNIEnv *env, jclass cls, jlong aSize) {
  return PEER(malloc(aSize));
}

POINTER(void, freeMemory)(JNIEnv *env, jclass cls, jlong aPeer) {
  free(ADDRESS(aPeer));
}

POINTER(void, setBytes)(JNIEnv *env, jclass cls, jlong aPeer, jbyteArray aBytes, jint aLength) {
  (*env)->GetByteArrayRegion(env, aBytes, 0, aLength, ADDRESS(aPeer));
}

POINTER(void, getBytes)(JNIEnv *env, jclass cls, jlong aPeer, jbyteArray aBytes, jint aLength) {
  (*env)->SetByteArrayRegion(env, aBytes, 0, aLength, ADDRESS(aPeer));
}

POINTER(jint, stringLength)(JNIEnv *env, jclass cls, jlong aPeer) {
  return strlen(ADDRESS(aPeer));
}

/* sizeOfX, getX and setX of one C type; a pointer is held as intptr_t, of the size of void *. */
#define VALUE(Name, ctype, jtype) \
  POINTER(jint, sizeOf##Name)(JNIEnv *env, jclass cls) { \
    return sizeof(ctype); \
  } \
  POINTER(jtype, get##Name)(JNIEnv *env, jclass cls, jlong aPeer) { \
    return *(ctype *) ADDRESS(aPeer); \
  } \
  POINTER(void, set##Name)(JNIEnv *env, jclass cls, jlong aPeer, jtype aValue) { \
    *(ctype *) ADDRESS(aPeer) = aValue; \
  }

VALUE(Byte, jbyte, jbyte)
VALUE(Short, jshort, jshort)
VALUE(Char, jchar, jchar)
VALUE(Int, jint, jint)
VALUE(Long, jlong, jlong)
VALUE(Float, jfloat, jfloat)
VALUE(Double, jdouble, jdouble)
VALUE(Pointer, intptr_t, jlong)
