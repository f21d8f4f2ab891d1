package com.zennora.analytics.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zennora.analytics.AnalyticsSettings;
import com.zennora.analytics.SafeTask;
import com.zennora.analytics.ServerUrls;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Saves uncaught exceptions when crash capture is on. As a task it posts the saved crashes and
 * drops each one the server accepts.
 */
public class ProcessMonitor extends SafeTask {
  private static ProcessMonitor instance = new ProcessMonitor();
  private SharedPreferences preferences;

  public static ProcessMonitor getInstance() {
    return instance;
  }

  public void init(Context context) {
    preferences = context.getSharedPreferences("zennora_crash", Context.MODE_PRIVATE);
    if (!AnalyticsSettings.crashCaptureEnabled) {
      return;
    }
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread thread, Throwable e) {
        try {
          long time = System.currentTimeMillis();
          String crash = new JSONObject()
              .put("appId", ComponentInitializer.getInstance().getAppId())
              .put("time", time)
              .put("thread", thread.getName())
              .put("stack", Log.getStackTraceString(e))
              .toString();
          // commit, not apply: the process may end right after this handler.
          preferences.edit().putString(String.valueOf(time), crash).commit();
        } catch (JSONException ignored) {
          // Nothing to save; the previous handler still gets the crash.
        }
        if (previous != null) {
          previous.uncaughtException(thread, e);
        }
      }
    });
  }

  @Override
  public void execute() {
    if (!AnalyticsSettings.uploadEnabled) {
      return;
    }
    for (Map.Entry<String, ?> crash : preferences.getAll().entrySet()) {
      if (ComponentInitializer.getInstance().post(ServerUrls.getCrashUrl(), null,
          String.valueOf(crash.getValue()))) {
        preferences.edit().remove(crash.getKey()).commit();
      }
    }
  }
}
