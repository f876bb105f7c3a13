/*
 * Tracks whether a resource was released: when enabled, construction captures a Throwable whose
 * stack trace marks the allocation site, close() drops it, and warnIfOpen() logs that trace as a
 * warning only if close() was never called.
 */
package org.veltelin.sqlite;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * Implements debug instrumentation for verifying that resources are properly closed.
 *
 */
final class CloseGuard {
  private final Logger fLogger;
  private Throwable fAllocationSite;

  public CloseGuard(Logger aLogger, String aCloser, boolean aEnabled) {
    fLogger = aLogger;
    if (aEnabled) {
      String message = "Explicit termination method '" + aCloser + "' not called";
      // When disabled the field stays null, so warnIfOpen logs nothing.
      fAllocationSite = new Throwable(message);
    }
  }

  public void close() {
    fAllocationSite = null;
  }

  public void warnIfOpen() {
    if (fAllocationSite == null) {
      return;
    }
    StringWriter writer = new StringWriter();
    PrintWriter pw = new PrintWriter(writer);
    fAllocationSite.printStackTrace(pw);
    pw.close();
    fLogger.warning("A resource was acquired at attached stack trace but never released. " +
                    "See java.io.AutoCloseable for information on avoiding resource leaks.\n" + writer.toString());
  }
}
