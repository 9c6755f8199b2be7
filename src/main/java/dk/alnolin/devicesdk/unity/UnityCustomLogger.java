/*
 * Logger that writes each message to Android Logcat under one tag and also forwards it to Unity as
 * JSON with its level and text. Each level method writes to Logcat first and then calls
 * notifyUnity. One instance is reached through getInstance.
 */
package dk.alnolin.devicesdk.unity;

import android.support.annotation.NonNull;
import android.util.Log;

import dk.alnolin.devicesdk.logging.CustomLogger;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityCustomLogger implements CustomLogger {
    /**
     * Logcat tag shared by every level.
     */
    private final String tag = "LWSDK";

    private UnityCustomLogger() {
    }

    /**
     * Lazy holder; the instance is created once, on the first getInstance call.
     */
    private static class Holder {
        static final UnityCustomLogger INSTANCE = new UnityCustomLogger();
    }

    @NonNull
    public static UnityCustomLogger getInstance() {
        return UnityCustomLogger.Holder.INSTANCE;
    }

    @Override
    public void verbose(String msg) {
        Log.v(this.tag, msg);
        this.notifyUnity(LDSDKLogger.LoggerLevel.LOGGER_LEVEL_VERBOSE, msg);
    }

    @Override
    public void debug(String msg) {
        Log.d(this.tag, msg);
        this.notifyUnity(LDSDKLogger.LoggerLevel.LOGGER_LEVEL_DEBUG, msg);
    }

    @Override
    public void info(String msg) {
        Log.i(this.tag, msg);
        this.notifyUnity(LDSDKLogger.LoggerLevel.LOGGER_LEVEL_INFO, msg);
    }

    @Override
    public void warn(String msg) {
        Log.w(this.tag, msg);
        this.notifyUnity(LDSDKLogger.LoggerLevel.LOGGER_LEVEL_WARN, msg);
    }

    @Override
    public void error(String msg) {
        Log.e(this.tag, msg);
        this.notifyUnity(LDSDKLogger.LoggerLevel.LOGGER_LEVEL_ERROR, msg);
    }

    @Override
    public void error(String msg, Throwable e) {
        Log.e(this.tag, msg, e);
        // Joins the message and the exception text without a separator, e.g. "Boom" and "x" become
        // "BoomException!: x".
        this.notifyUnity(LDSDKLogger.LoggerLevel.LOGGER_LEVEL_ERROR, msg + "Exception!: " + e.getMessage());

    }

    /**
     * Sends {"Level", "Message"} to Unity through the shared invoker. If building the JSON fails,
     * the message goes to Logcat only and Unity is not told.
     */
    private void notifyUnity(LDSDKLogger.LoggerLevel level, String msg) {
        try {
            JSONObject jsonMessage = (new JSONObject()).put("Level", level).put("Message", msg);
            UnityInvoker.getInstance().invokeMethod(UnitySDKCallbacks.LELoggerDidLogMessage, jsonMessage);
        } catch (JSONException e) {
            Log.e(this.tag, "Could not notify Unity of log message: " + msg + " of level: " + level.name());
        }

    }
}
