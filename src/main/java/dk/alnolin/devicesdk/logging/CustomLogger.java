/*
 * Logging sink with one method per severity, plus an error variant that carries a throwable.
 */
package dk.alnolin.devicesdk.logging;

public interface CustomLogger {
    void verbose(String message);

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable throwable);
}
