package dk.alnolin.devicesdk.unity;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.logging.LDSDKLogger;

/**
 * Singleton that applies Unity's logging settings to the shared LDSDKLogger.
 */
public class LegoLoggerWrapperImpl implements LegoLoggerWrapper {

	@NonNull
	public static LegoLoggerWrapperImpl getInstance() {
		return Holder.INSTANCE;
	}

	private LegoLoggerWrapperImpl() {
		super();
	}

	@Override
	public void setLogLevel(int logLevel) {
		// The integer comes from Unity and is mapped by LoggerLevel.fromInteger, so both sides
		// must use the same numbering.
		LDSDKLogger.LoggerLevel loggerLevel = LDSDKLogger.LoggerLevel.fromInteger(logLevel);
		LDSDKLogger.getInstance().setLogLevel(loggerLevel);
	}

	@Override
	public void setLogCallbacksEnabled(boolean enable) {
		// Installs the UnityCustomLogger singleton as the SDK logger's custom logger, or removes it
		// (the SDK logger then falls back to the Android log).
		UnityCustomLogger customLogger = UnityCustomLogger.getInstance();
		LDSDKLogger.getInstance().setCustomLogger(enable ? customLogger : null);
	}

	private static class Holder {
		static final LegoLoggerWrapperImpl INSTANCE = new LegoLoggerWrapperImpl();
	}
}
