/*
 * Writes every severity straight to Android's Log under one fixed tag, as a lazily created
 * singleton. LDSDKLogger registers it in its constructor, and adds it back on the Throwable path
 * if the sink set is empty.
 */
package dk.alnolin.cubb.logging;

import android.support.annotation.NonNull;
import android.util.Log;

public class DefaultAndroidCustomLogger implements CustomLogger {
  /**
   * The JVM initializes Holder only when getInstance first touches it, so the single instance is
   * created on that first call.
   */
  private static class Holder {
    static final DefaultAndroidCustomLogger INSTANCE = new DefaultAndroidCustomLogger();
  }

  @NonNull
  public static DefaultAndroidCustomLogger getInstance() {
    return Holder.INSTANCE;
  }

  private final String tag = "LWSDK";

  private DefaultAndroidCustomLogger() {}

  @Override
  public void verbose(String msg) {
    Log.v(tag, msg);
  }

  @Override
  public void debug(String msg) {
    Log.d(tag, msg);
  }

  @Override
  public void info(String msg) {
    Log.i(tag, msg);
  }

  @Override
  public void warn(String msg) {
    Log.w(tag, msg);
  }

  @Override
  public void error(String msg) {
    Log.e(tag, msg);
  }

  @Override
  public void error(String msg, Throwable e) {
    Log.e(tag, msg, e);
  }

  /**
   * Fatal is mapped to Log.wtf, the Android logging call one step above Log.e.
   */
  @Override
  public void fatal(String msg) {
    Log.wtf(tag, msg);
  }

  @Override
  public void fatal(String msg, Throwable e) {
    Log.wtf(tag, msg, e);
  }
}
