/*
 * Routes SDK log calls through a process-wide singleton that filters by a minimum level and fans
 * each passing message out to every registered CustomLogger. The static shortcuts v, d, i, w, e
 * and f pick a level and call one of two private log methods, which read the singleton's level and
 * sink set. The sink set starts with the Android logcat sink, and nothing in the class removes a
 * sink. The minimum level starts at DEBUG, so verbose messages are dropped until setLogLevel
 * lowers it.
 */
package dk.alnolin.cubb.logging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

public final class LDSDKLogger {
  private static class Holder {
    static final LDSDKLogger INSTANCE = new LDSDKLogger();
  }

  /**
   * Severities in ascending order. Each value equals its ordinal, which is what the filter in log
   * compares, and OFF sits above every real level so it silences all output.
   */
  public enum LoggerLevel {
    VERBOSE(0),
    DEBUG(1),
    INFO(2),
    WARN(3),
    ERROR(4),
    FATAL(5),
    OFF(6);

    private final int value;
    LoggerLevel(int value) {
      this.value = value;
    }

    public int getValue() {
      return this.value;
    }

    @NonNull
    public static LoggerLevel fromInteger(int x) {
      LoggerLevel level;
      if (x >= OFF.getValue()) {
        level = OFF;
      }
      else {
        switch (x) {
          case 0:
            level = VERBOSE;
            break;
          case 1:
            level = DEBUG;
            break;
          case 2:
            level = INFO;
            break;
          case 3:
            level = WARN;
            break;
          case 4:
            level = ERROR;
            break;
          case 5:
            level = FATAL;
            break;
          default:
            // The warning itself goes through the level filter, so it is not printed when the
            // minimum level is ERROR or higher.
            LDSDKLogger.w(String.format("Reached default case when trying to determine LoggerLevel for value: %s. Level set to %s", x, VERBOSE.name()));
            level = VERBOSE;
            break;
        }
      }
      return level;
    }
  }

  @NonNull
  public static LDSDKLogger getInstance() {
    return Holder.INSTANCE;
  }

  /**
   * A HashSet, so adding the same sink instance twice registers it once, and the order in which
   * sinks receive a message is unspecified.
   */
  @Nullable
  private Set<CustomLogger> customLoggers = new HashSet<>();
  private LoggerLevel loggerLevel = null;

  private LDSDKLogger() {
    // add default logger
    customLoggers.add(DefaultAndroidCustomLogger.getInstance());
    loggerLevel = LoggerLevel.DEBUG;
  }

  public void setLogLevel(LoggerLevel logLevel) {
    this.loggerLevel = logLevel;
  }

  /**
   * From then on, sinks added here receive every message that passes the level filter, alongside
   * the Android sink.
   */
  public void addCustomLogger(CustomLogger customLogger) {
    this.customLoggers.add(customLogger);
  }

  public LoggerLevel getLoggerLevel() {
    return this.loggerLevel;
  }

  public static void v(String msg) { log(LoggerLevel.VERBOSE, msg); }
  public static void d(String msg) { log(LoggerLevel.DEBUG, msg); }
  public static void i(String msg) { log(LoggerLevel.INFO, msg); }
  public static void w(String msg) { log(LoggerLevel.WARN, msg); }
  public static void e(String msg) { log(LoggerLevel.ERROR, msg); }
  public static void e(String msg, Exception ex) { log(LoggerLevel.ERROR, msg, ex); }
  public static void f(String msg) { log(LoggerLevel.FATAL, msg); }
  public static void f(String msg, Exception ex) { log(LoggerLevel.FATAL, msg, ex); }

  private static void log(@NonNull LoggerLevel level, @NonNull String msg) {
    LDSDKLogger logger = LDSDKLogger.getInstance();
    // A message passes when its level is at or above the minimum. With the level at WARN (3), w
    // and e print while d (1) is dropped; with OFF (6) nothing passes.
    if (level.ordinal() >= logger.loggerLevel.ordinal()) {
      Set<CustomLogger> customLoggers = logger.customLoggers;
      switch (level) {
        case VERBOSE:
          for (CustomLogger customLogger : customLoggers) {
            customLogger.verbose(msg);
          }
          break;
        case DEBUG:
          for (CustomLogger customLogger : customLoggers) {
            customLogger.debug(msg);
          }
          break;
        case INFO:
          for (CustomLogger customLogger : customLoggers) {
            customLogger.info(msg);
          }
          break;
        case WARN:
          for (CustomLogger customLogger : customLoggers) {
            customLogger.warn(msg);
          }
          break;
        case ERROR:
          for (CustomLogger customLogger : customLoggers) {
            customLogger.error(msg);
          }
          break;
        case FATAL:
          for (CustomLogger customLogger : customLoggers) {
            customLogger.fatal(msg);
          }
          break;
      }
    }
  }

  /**
   * Throwable variant, reached only from e and f. The switch handles just ERROR and FATAL, so any
   * other level would pass the filter yet reach no sink.
   */
  private static void log(LoggerLevel level, String msg, Throwable ex) {
    LDSDKLogger logger = LDSDKLogger.getInstance();
    if (level.ordinal() >= logger.loggerLevel.ordinal()) {

      // An empty sink set gets the Android sink added back before dispatch, so the exception still
      // reaches logcat.
      if (logger.customLoggers.size() == 0) {
        logger.customLoggers.add(DefaultAndroidCustomLogger.getInstance());
      }
      Set<CustomLogger> customLoggers = logger.customLoggers;

      switch (level) {
        case ERROR:
          for (CustomLogger customLogger : customLoggers) {
            customLogger.error(msg, ex);
          }
          break;
        case FATAL:
          for (CustomLogger customLogger : customLoggers) {
            customLogger.fatal(msg, ex);
          }
          break;
      }
    }
  }
}
