package com.zennora.analytics.report;

import android.util.Log;

/**
 * Logs errors the SDK catches, so they never reach the host app.
 */
public class ErrorLogger {
  public static void report(Throwable e) {
    Log.e("WkAnalyticsAgent", "error in analytics", e);
  }
}
