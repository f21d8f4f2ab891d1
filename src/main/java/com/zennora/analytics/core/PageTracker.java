package com.zennora.analytics.core;

import android.content.Context;

import com.zennora.analytics.AnalyticsSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Two sessions: the session, renewed on a resume that comes more than sessionContinueMillis after
 * the last pause, and the page session, which lasts until endSession.
 */
public class PageTracker {
  private static PageTracker instance = new PageTracker();
  private EventCollector collector;
  private DeviceInfo deviceInfo;
  private String sessionId;
  private long lastResume;
  private long lastPause;
  private String pageSessionId;
  private long pageSessionStart;

  public static PageTracker getInstance() {
    return instance;
  }

  public synchronized void init(Context context, EventCollector collector, DeviceInfo deviceInfo) {
    this.collector = collector;
    this.deviceInfo = deviceInfo;
  }

  public synchronized void onResume() {
    lastResume = System.currentTimeMillis();
    if (lastPause > 0 && lastResume - lastPause > AnalyticsSettings.sessionContinueMillis) {
      sessionId = null;
    }
    getSessionId();
    getPageSessionId();
  }

  public synchronized void onPause() {
    lastPause = System.currentTimeMillis();
  }

  public synchronized String getSessionId() {
    if (sessionId == null) {
      sessionId = UUID.randomUUID().toString();
    }
    return sessionId;
  }

  public synchronized String getPageSessionId() {
    if (pageSessionId == null) {
      pageSessionId = UUID.randomUUID().toString();
      pageSessionStart = System.currentTimeMillis();
    }
    return pageSessionId;
  }

  /**
   * Records "$session" with the page session's ID and length in ms. The next resume opens a new
   * page session.
   */
  public synchronized void endSession() {
    if (pageSessionId == null) {
      return;
    }
    long now = System.currentTimeMillis();
    Map<String, String> params = new HashMap<String, String>(2);
    params.put("session", pageSessionId);
    params.put("duration", String.valueOf(now - pageSessionStart));
    collector.record("$session", params, pageSessionId, now, deviceInfo.getDeviceState());
    pageSessionId = null;
  }

  /**
   * Continues a saved session; its last activity counts as the last pause.
   */
  public synchronized void restore(String savedSessionId, long lastActive) {
    sessionId = savedSessionId;
    lastPause = lastActive;
  }

  /**
   * Now while the app is resumed, else the time of the last pause.
   */
  public synchronized long getLastActive() {
    return lastPause >= lastResume ? lastPause : System.currentTimeMillis();
  }
}
