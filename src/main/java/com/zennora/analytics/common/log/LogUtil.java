/*
 * Gates debug and info output behind one settable threshold; for example, setLevel(Log.WARN)
 * silences both, because WARN is above DEBUG and INFO.
 */
package com.zennora.analytics.common.log;

import android.util.Log;

/**
 * Logs at or above an android.util.Log priority.
 */
public class LogUtil {
  private static int level = Log.INFO;

  public static void setLevel(int priority) {
    level = priority;
  }

  public static void debug(String msg) {
    if (level <= Log.DEBUG) {
      Log.d("WkAnalyticsAgent", msg);
    }
  }

  public static void info(String msg) {
    if (level <= Log.INFO) {
      Log.i("WkAnalyticsAgent", msg);
    }
  }
}
