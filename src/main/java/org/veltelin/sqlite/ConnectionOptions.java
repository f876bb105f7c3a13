package org.veltelin.sqlite;

import java.sql.DriverPropertyInfo;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Encapsulates JDBC connection options.
 *
 */
class ConnectionOptions {

  private final Properties fProperties;

  ConnectionOptions(Properties aProperties) {
    fProperties = aProperties;
  }

  static DriverPropertyInfo[] createPropertyInfo(Properties info) {
    return new DriverPropertyInfo[]{
        createPropertyInfo("extensions", "Semi-colon separated list of of extensions to load.", "", false, info),
        createPropertyInfo("extension_loading", "Enable SQLite extension loading.", "true", false, info, "true", "false"),
        createPropertyInfo("extension_path", "Base path to load extension modules from. If unspecified, java.library.path is used.", "", false, info),
        createPropertyInfo("read_only", "Open database in read-only mode.", "false", false, info, "true", "false"),
        createPropertyInfo("create_if_necessary", "Create a new database if the specified database does not exist yet.", "true", false, info, "true", "false"),
        createPropertyInfo("close_guard", "Enable assertions that verify JDBC objects where properly disposed.", "false", false, info, "true", "false"),
        createPropertyInfo("thread_guard", "Enable assertions that verify JDBC objects are not shared across threads.", "false", false, info, "true", "false"),
        createPropertyInfo("thread_local_connections", "Enable thread-local JDBC connection objects.", "true", false, info, "true", "false"),
        createPropertyInfo("cache_mode", "Sets the SQLite cache mode.", "private", false, info, "private", "shared")
    };
  }

  private static DriverPropertyInfo createPropertyInfo(String aName, String aDescription,
                                                       String aDefaultValue, boolean aRequired,
                                                       Properties info, String... aChoices) {
    // A value already present in info overrides the default, so the returned info reflects what
    // the caller supplied.
    DriverPropertyInfo propertyInfo = new DriverPropertyInfo(aName, (info != null && info.containsKey(aName)) ? info.getProperty(aName) : aDefaultValue);
    propertyInfo.description = aDescription;
    // An empty choices array is reported as null, meaning the property accepts free-form values.
    propertyInfo.choices = (aChoices != null && aChoices.length > 0) ? aChoices : null;
    propertyInfo.required = aRequired;
    return propertyInfo;
  }

  /**
   * Indicates whether close guard instrumentation is enabled.
   */
  public boolean isCloseGuardEnabled() {
    // Boolean.valueOf is true only for "true" ignoring case; a missing property or any other text
    // yields false.
    return Boolean.valueOf(fProperties.getProperty("close_guard"));
  }

  /**
   * Indicates whether this database is opened in read-only mode.
   */
  public boolean isReadOnly() {
    return Boolean.valueOf(fProperties.getProperty("read_only"));
  }

  /**
   * Indicates whether this database should be created if it does not exist yet.
   */
  public boolean isCreateIfNecessary() {
    return Boolean.valueOf(fProperties.getProperty("create_if_necessary"));
  }

  /**
   * Indicates whether extension loading is enabled.
   */
  public boolean isExtensionLoadingEnabled() {
    return Boolean.valueOf(fProperties.getProperty("extension_loading"));
  }

  /**
   * Returns the path for loading extension modules.
   */
  public String getExtensionPath() {
    return fProperties.getProperty("extension_path");
  }

  /**
   * Returns a list of extensions to load.
   */
  public List<String> getExtensions() {
    // Throws NullPointerException when "extensions" is absent. An empty value splits into a
    // one-element list holding the empty string.
    return Arrays.asList(fProperties.getProperty("extensions").split(";"));
  }

  /**
   * Indicates whether JDBC connections are thread-local.
   */
  public boolean isUseThreadLocalConnections() {
    return Boolean.valueOf(fProperties.getProperty("thread_local_connections"));
  }

  /**
   * Indicates whether thread guard instrumentation is enabled.
   */
  public boolean isThreadGuardEnabled() {
    return Boolean.valueOf(fProperties.getProperty("thread_guard"));
  }

  /**
   * Indicates whether a shared cache should be used.
   */
  public boolean isSharedCache() {
    // Any value other than "shared", including a missing one, selects the private cache.
    return "shared".equalsIgnoreCase(fProperties.getProperty("cache_mode"));
  }

  /**
   * Returns SQLite open flags as an integer.
   */
  public int getOpenFlags() {
    int flags = (isReadOnly() ? SQLite.OPEN_READONLY : SQLite.OPEN_READWRITE);
    // The create flag is added only in read-write mode, so read_only takes precedence over
    // create_if_necessary.
    if (!isReadOnly() && isCreateIfNecessary()) {
      flags |= SQLite.OPEN_CREATE;
    }
    // Exactly one cache flag is always set. Example: read-write with create and a shared cache
    // gives 2 | 4 | 0x20000 = 0x20006.
    if (isSharedCache()) {
      flags |= SQLite.OPEN_SHAREDCACHE;
    }
    else {
      flags |= SQLite.OPEN_PRIVATECACHE;
    }
    return flags;
  }
}
