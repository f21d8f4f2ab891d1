/*
 * Registers for activity callbacks and counts started activities, noting the time when the count
 * drops to zero. When the scheduler runs execute, it ends the page session once that background
 * stretch has lasted longer than sessionContinueMillis. It then clears the mark, so each stretch
 * ends the session once.
 */
package com.zennora.analytics.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.zennora.analytics.AnalyticsSettings;
import com.zennora.analytics.SafeTask;
import com.zennora.analytics.core.PageTracker;

/**
 * Counts started activities. As a task it ends the page session once the app has stayed in the
 * background longer than sessionContinueMillis.
 */
public class LifecycleTracker extends SafeTask implements Application.ActivityLifecycleCallbacks {
  private static LifecycleTracker instance = new LifecycleTracker();
  private int startedActivities;
  private long backgroundSince;

  public static LifecycleTracker getInstance() {
    return instance;
  }

  public void init(Context context) {
    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
  }

  @Override
  public synchronized void execute() {
    // With sessionContinueMillis of 30000, a stop at 0 ms followed by a run at 31000 ms ends the
    // session, while a run at 29000 ms leaves it open.
    if (startedActivities == 0 && backgroundSince > 0
        && System.currentTimeMillis() - backgroundSince > AnalyticsSettings.sessionContinueMillis) {
      PageTracker.getInstance().endSession();
      // Without this reset, every later periodic run in the same stretch would call endSession
      // again.
      backgroundSince = 0;
    }
  }

  @Override
  public synchronized void onActivityStarted(Activity activity) {
    startedActivities++;
  }

  @Override
  public synchronized void onActivityStopped(Activity activity) {
    // Clamped at zero so that a stop without a matching start, such as one for an activity started
    // before registration, can't push the count negative.
    startedActivities = Math.max(0, startedActivities - 1);
    if (startedActivities == 0) {
      backgroundSince = System.currentTimeMillis();
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
