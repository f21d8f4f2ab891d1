/*
 * Keeps a resume count for each activity in SharedPreferences, keyed by the activity's canonical
 * class name, so the counts outlive the process until they are flushed. When run as a scheduler
 * task, execute turns every stored count into a string parameter of one "$pagestats" event and
 * then clears the file. Both methods lock the same instance, so no resume can be counted between
 * reading the counts and clearing them.
 */
package com.zennora.analytics.report;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zennora.analytics.SafeTask;
import com.zennora.analytics.core.DeviceInfo;
import com.zennora.analytics.core.EventCollector;
import com.zennora.analytics.core.PageTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts resumes per activity in whichever process inits it. As a task in the main process it
 * records the counts as one "$pagestats" event and clears them.
 */
public class PageStats extends SafeTask implements Application.ActivityLifecycleCallbacks {
  private static PageStats instance = new PageStats();
  private SharedPreferences preferences;

  public static PageStats getInstance() {
    return instance;
  }

  public void init(Context context) {
    preferences = context.getSharedPreferences("zennora_pagestats", Context.MODE_PRIVATE);
    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
  }

  @Override
  public synchronized void onActivityResumed(Activity activity) {
    String name = activity.getClass().getCanonicalName();
    // getInt defaults to 0, so the first resume stores 1. commit writes to disk before returning.
    preferences.edit().putInt(name, preferences.getInt(name, 0) + 1).commit();
  }

  @Override
  public synchronized void execute() {
    Map<String, String> counts = new HashMap<String, String>();
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      counts.put(entry.getKey(), String.valueOf(entry.getValue()));
    }
    // If nothing has resumed since the last flush, no empty event is recorded.
    if (counts.isEmpty()) {
      return;
    }
    EventCollector.getInstance().record("$pagestats", counts,
        PageTracker.getInstance().getSessionId(), System.currentTimeMillis(),
        DeviceInfo.getInstance().getDeviceState());
    // Cleared only after the event is stored, so the counts are never dropped before they are
    // recorded.
    preferences.edit().clear().commit();
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
