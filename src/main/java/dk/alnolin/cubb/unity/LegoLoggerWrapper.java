package dk.alnolin.cubb.unity;

/**
 * Controls whether log callbacks are delivered and which minimum level is passed through.
 */
public interface LegoLoggerWrapper
{
	/**
	 * @param isEnabled is true if log callbacks are enabled, false if they are disabled
	 */
	public void setLogCallbacksEnabled(boolean isEnabled);
	/**
	 * @param logLevel int that is interpreted as a LoggerLevel using {@link dk.alnolin.cubb.logging.LDSDKLogger.LoggerLevel#fromInteger  LoggerLevel.fromInteger}
	 */
	public void setLogLevel(int logLevel);

}
