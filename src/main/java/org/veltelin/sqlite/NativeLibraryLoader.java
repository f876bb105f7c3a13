package org.veltelin.sqlite;

import java.io.File;

/**
 * Utility class that handles native library loading.
 *
 */
public final class NativeLibraryLoader {

  /**
   * Throwing here keeps the class from being instantiated even by reflection.
   */
  private NativeLibraryLoader() {
    throw new AssertionError();
  }

  public interface Loader {
    /**
     * Loads a native library with the specific name.
     *
     * @param aName The name of library to load.
     */
    void loadLibrary(String aName);

    /**
     * Returns the file system path to a native library with the specific name.
     *
     * @param aName The name of library to locate.
     */
    File findLibrary(String aName);
  }

  /**
   * A null loader means System.loadLibrary and a path search are used instead.
   */
  private static Loader fLoader;

  /**
   * Sets the loader implementation that handles native library loading.
   * If - as a default - no loader is set, {@link System#loadLibrary(String)} is used to locate
   * and load native libraries.
   *
   * @param aLoader The loader.
   */
  public synchronized static void setLoader(Loader aLoader) {
    fLoader = aLoader;
  }

  /**
   * Returns the loader implementation that handles native library loading.
   */
  public synchronized static Loader getLoader() {
    return fLoader;
  }

  /**
   * Loads a native library with the specific name.
   *
   * @param aName The name of library to load.
   */
  public synchronized static void loadLibrary(String aName) {
    if (fLoader != null) {
      fLoader.loadLibrary(aName);
    }
    else {
      System.loadLibrary(aName);
    }
  }

  /**
   * Returns the file system path to a native library with the specific name.
   *
   * @param aName       The name of library to locate.
   * @param aSearchPath The searchpath for locating native libraries.
   */
  public static File findLibrary(String aName, String aSearchPath) {
    // Unlike the other accessors this reads fLoader without synchronization. An installed loader
    // is used alone and aSearchPath is ignored.
    if (fLoader != null) {
      return fLoader.findLibrary(aName);
    }
    // The platform file name is derived from aName, e.g. "foo" becomes "libfoo.so" on Linux or
    // "foo.dll" on Windows.
    String mappedName = System.mapLibraryName(aName);
    // Entries are checked in order and the first existing regular file wins; null is returned when
    // none matches.
    for (String searchPath : aSearchPath.split(File.pathSeparator)) {
      File library = new File(searchPath, mappedName);
      if (library.isFile()) {
        return library;
      }
    }
    return null;
  }
}
