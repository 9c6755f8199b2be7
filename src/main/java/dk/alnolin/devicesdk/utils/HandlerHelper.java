/*
 * Keeps one process-wide Handler set by the caller and forwards post, postDelayed and
 * removeCallbacks to it. Until setMainHandler supplies a handler, or after it is set to null,
 * those calls are silently dropped, so runnables posted then never run.
 */
package dk.alnolin.devicesdk.utils;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class HandlerHelper {
    @Nullable
    private Handler mainHandler = null;

    private HandlerHelper() {

    }

    @NonNull
    public static HandlerHelper getInstance() { return Holder.INSTANCE; }

    @Nullable
    public Handler getMainHandler() {
        return mainHandler;
    }

    public void setMainHandler(@Nullable Handler handler) {
        this.mainHandler = handler;
    }

    public void post(Runnable runnable) {
        if(mainHandler != null) {
            mainHandler.post(runnable);
        }
    }

    /**
     * interval is the delay in milliseconds.
     */
    public void postDelayed(Runnable runnable, long interval) {
        if(mainHandler != null) {
            mainHandler.postDelayed(runnable, interval);
        }
    }

    public void removeCallbacks(Runnable runnable) {
        if(mainHandler != null) {
            mainHandler.removeCallbacks(runnable);
        }
    }

    private static class Holder {
        static final HandlerHelper INSTANCE = new HandlerHelper();
    }
}
