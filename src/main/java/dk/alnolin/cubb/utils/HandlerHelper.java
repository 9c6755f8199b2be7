/*
 * Runs posted work on one shared background looper thread that is created once, when the class
 * loads, instead of on the app's UI thread; every static method forwards to that single Handler.
 */
package dk.alnolin.cubb.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

public class HandlerHelper {

    @NonNull
    private static final Handler mainHandler;

    static {
        // The thread has to be started before getLooper, because a thread that has not started has
        // no looper to hand to the Handler.
        HandlerThread mainThread = new HandlerThread("CUBBHandlerThread", -3);
        mainThread.start();
        mainHandler = new Handler(mainThread.getLooper());
    }

    @NonNull
    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static void post(@NonNull Runnable pRunnable) {
        if (mainHandler != null) {
            mainHandler.post(pRunnable);
        }
    }

    /**
     * The delay is counted in milliseconds from the moment of the call.
     */
    public static void postDelayed(@NonNull Runnable pRunnable, long pDelayMillis) {
        if (mainHandler != null) {
            mainHandler.postDelayed(pRunnable, pDelayMillis);
        }
    }

    /**
     * Only runs of this Runnable that are still queued are removed.
     */
    public static void removeCallbacks(@NonNull Runnable pRunnable) {
        if (mainHandler != null) {
            mainHandler.removeCallbacks(pRunnable);
        }
    }
}
