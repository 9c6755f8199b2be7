/*
 * Logger settings the Unity side can change: numeric log level and log callback forwarding.
 */
package dk.alnolin.devicesdk.unity;

public interface LegoLoggerWrapper {
	void setLogLevel(int logLevel);

	void setLogCallbacksEnabled(boolean enable);
}
