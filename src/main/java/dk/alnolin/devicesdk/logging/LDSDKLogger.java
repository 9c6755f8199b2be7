/*
 * Process-wide logger singleton. The static v/d/i/w/e methods route through the private log
 * methods, which drop messages below the configured minimum level and pass the rest to the current
 * CustomLogger sink. setCustomLogger swaps the sink, and setLogLevel changes the threshold. The
 * default is the logcat logger at level INFO.
 */
package dk.alnolin.devicesdk.logging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A global logger used by the LDSDK. By default, it logs to logcat. By calling setCustomLogger,
 * an app can provide an external logging module.
 */
public final class LDSDKLogger {

    /**
     * May be set to null through setCustomLogger. Both log methods then reinstate the logcat
     * default before writing.
     */
    @Nullable
    private CustomLogger customLogger;
    private LoggerLevel loggerLevel;

    private LDSDKLogger() {
        this.customLogger = DefaultAndroidCustomLogger.getInstance();
        // With INFO as the starting threshold, verbose and debug messages are dropped until
        // setLogLevel lowers it.
        this.loggerLevel = LoggerLevel.LOGGER_LEVEL_INFO;
    }

    @NonNull
    public static LDSDKLogger getInstance() {
        return Holder.INSTANCE;
    }

    public void setCustomLogger(@Nullable CustomLogger logger) {
        this.customLogger = logger;
    }

    /**
     * The level must not be null, because log reads its ordinal on every call.
     */
    public void setLogLevel(LoggerLevel level) {
        this.loggerLevel = level;
    }

    public LoggerLevel getLoggerLevel() {
        return this.loggerLevel;
    }

    public static void v(String message) {
        log(LoggerLevel.LOGGER_LEVEL_VERBOSE, message);
    }

    public static void d(String message) {
        log(LoggerLevel.LOGGER_LEVEL_DEBUG, message);
    }

    public static void i(String message) {
        log(LoggerLevel.LOGGER_LEVEL_INFO, message);
    }

    public static void w(String message) {
        log(LoggerLevel.LOGGER_LEVEL_WARN, message);
    }

    public static void e(String message) {
        log(LoggerLevel.LOGGER_LEVEL_ERROR, message);
    }

    /**
     * Bypasses the level switch and goes straight to the sink's error method that takes a
     * throwable.
     */
    public static void e(String message, Exception e) {
        log(message, e);
    }

    private static void log(@NonNull LoggerLevel loggerLevel, String message) {

        LDSDKLogger instance = getInstance();

        if (instance.customLogger == null) {
            instance.setCustomLogger(DefaultAndroidCustomLogger.getInstance());
        }

        // A message passes when its level is at or above the configured one. For example, with the
        // threshold at WARN (3), a debug call (1) fails 3 <= 1 and is dropped, while an error call
        // (4) passes.
        if (instance.loggerLevel.ordinal() <= loggerLevel.ordinal()) {
            switch (loggerLevel) {
                case LOGGER_LEVEL_VERBOSE:
                    instance.customLogger.verbose(message);
                    break;
                case LOGGER_LEVEL_DEBUG:
                    instance.customLogger.debug(message);
                    break;
                case LOGGER_LEVEL_INFO:
                    instance.customLogger.info(message);
                    break;
                case LOGGER_LEVEL_WARN:
                    instance.customLogger.warn(message);
                    break;
                case LOGGER_LEVEL_ERROR:
                    instance.customLogger.error(message);
                    break;
            }
        }
    }

    private static void log(String message, Throwable throwable) {

        LDSDKLogger instance = getInstance();

        if (instance.customLogger == null) {
            instance.setCustomLogger(DefaultAndroidCustomLogger.getInstance());
        }

        // ERROR has the highest value, 4, so this test holds for every configured level. Errors
        // with a throwable are therefore always forwarded.
        if (instance.loggerLevel.getValue() <= LoggerLevel.LOGGER_LEVEL_ERROR.getValue()) {
            instance.customLogger.error(message, throwable);
        }
    }

    private static class Holder {
        static final LDSDKLogger INSTANCE = new LDSDKLogger();
    }

    public enum LoggerLevel {

        /**
         * Each constant's value equals its ordinal, so the ordinal test in log and the getValue
         * test agree.
         */
        LOGGER_LEVEL_VERBOSE(0),
        LOGGER_LEVEL_DEBUG(1),
        LOGGER_LEVEL_INFO(2),
        LOGGER_LEVEL_WARN(3),
        LOGGER_LEVEL_ERROR(4);

        private final int value;

        LoggerLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        @NonNull
        public static LoggerLevel fromInteger(int number) {
            LoggerLevel level;
            // Values 0 to 4 map directly. Anything else logs a warning and falls back to VERBOSE;
            // for example, 7 gives VERBOSE. That warning is itself filtered by the current
            // threshold.
            switch (number) {
                case 0:
                    level = LoggerLevel.LOGGER_LEVEL_VERBOSE;
                    break;
                case 1:
                    level = LoggerLevel.LOGGER_LEVEL_DEBUG;
                    break;
                case 2:
                    level = LoggerLevel.LOGGER_LEVEL_INFO;
                    break;
                case 3:
                    level = LoggerLevel.LOGGER_LEVEL_WARN;
                    break;
                case 4:
                    level = LoggerLevel.LOGGER_LEVEL_ERROR;
                    break;
                default:
                    LDSDKLogger.w(String.format("Reached default case when trying to determine LoggerLevel for value: %s." +
                            " Level set to %s", number, LoggerLevel.LOGGER_LEVEL_VERBOSE.name()));
                    level = LoggerLevel.LOGGER_LEVEL_VERBOSE;
                    break;
            }
            return level;
        }
    }
}
