/*
 * Writes each severity to Android logcat through the matching android.util.Log call, always under
 * the fixed tag "LWSDK". A single shared instance is served from getInstance, and it is the
 * default sink LDSDKLogger falls back to.
 */
package dk.alnolin.devicesdk.logging;

import android.support.annotation.NonNull;
import android.util.Log;

public class DefaultAndroidCustomLogger implements CustomLogger {

    private final String tag;

    private DefaultAndroidCustomLogger() {
        this.tag = "LWSDK";
    }

    @NonNull
    public static DefaultAndroidCustomLogger getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void verbose(String message) {
        Log.v(this.tag, message);
    }

    @Override
    public void debug(String message) {
        Log.d(this.tag, message);
    }

    @Override
    public void info(String message) {
        Log.i(this.tag, message);
    }

    @Override
    public void warn(String message) {
        Log.w(this.tag, message);
    }

    @Override
    public void error(String message) {
        Log.e(this.tag, message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        Log.e(this.tag, message, throwable);
    }

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and JVM class
     * initialization guarantees it is created once even across threads.
     */
    private static class Holder {
        static final DefaultAndroidCustomLogger INSTANCE = new DefaultAndroidCustomLogger();
    }
}
