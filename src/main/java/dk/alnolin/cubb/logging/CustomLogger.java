/*
 * Defines the sink that LDSDKLogger fans messages out to: one method per severity, plus Throwable
 * overloads.
 */
package dk.alnolin.cubb.logging;

public interface CustomLogger {
  void verbose(String msg);
  void debug(String msg);
  void info(String msg);
  void warn(String msg);
  void error(String msg);
  void error(String msg, Throwable e);
  void fatal(String msg);
  void fatal(String msg, Throwable e);
}
