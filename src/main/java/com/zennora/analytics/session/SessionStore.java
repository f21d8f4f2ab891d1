/*
 * Saves the current session ID and last-active time. At init, it hands a saved session back to
 * PageTracker if the session is recent enough. Each run of execute overwrites the saved pair.
 */
package com.zennora.analytics.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.zennora.analytics.AnalyticsSettings;
import com.zennora.analytics.SafeTask;
import com.zennora.analytics.core.PageTracker;

/**
 * Saves the current session, so a process restarted within sessionContinueMillis continues it.
 */
public class SessionStore extends SafeTask {
  private static SessionStore instance = new SessionStore();
  private SharedPreferences preferences;

  public static SessionStore getInstance() {
    return instance;
  }

  public void init(Context context) {
    preferences = context.getSharedPreferences("zennora_session", Context.MODE_PRIVATE);
    String sessionId = preferences.getString("sessionId", null);
    long lastActive = preferences.getLong("lastActive", 0);
    // With sessionContinueMillis of 30000, a session last active at 0 ms is restored at 30000 ms
    // but not at 30001 ms.
    if (sessionId != null
        && System.currentTimeMillis() - lastActive <= AnalyticsSettings.sessionContinueMillis) {
      PageTracker.getInstance().restore(sessionId, lastActive);
    }
  }

  /**
   * Returns this same instance, so the object that is registered is the one that execute saves
   * through.
   */
  public Runnable getCountTask() {
    return this;
  }

  @Override
  public void execute() {
    PageTracker tracker = PageTracker.getInstance();
    preferences.edit()
        .putString("sessionId", tracker.getSessionId())
        .putLong("lastActive", tracker.getLastActive())
        .commit();
  }
}
