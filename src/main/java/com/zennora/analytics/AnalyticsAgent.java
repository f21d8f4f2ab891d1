/*
 * Routes analytics calls either into local recording or across processes. In the main process,
 * initialize wires shared singletons into the trigger scheduler, and later lifecycle, page and
 * event calls are recorded and reported to it; in any other process they are forwarded to
 * WkMultiProcessAgent. Each entry point first requires a successful initialize, then branches on
 * ProcessUtils.isMainProcess. Page enter and leave become "pages" and "pagee" events, and every
 * local event passes through recordEvent, which attaches a session id and the current device state
 * before handing it to EventCollector.
 */
package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zennora.analytics.session.SessionStore;
import com.zennora.analytics.common.log.LogUtil;
import com.zennora.analytics.core.ComponentInitializer;
import com.zennora.analytics.report.ErrorLogger;
import com.zennora.analytics.report.PageStats;
import com.zennora.analytics.core.ChannelManager;
import com.zennora.analytics.core.DeviceInfo;
import com.zennora.analytics.core.EventCollector;
import com.zennora.analytics.core.PageTracker;
import com.zennora.analytics.core.ProcessMonitor;
import com.zennora.analytics.core.ProcessStartListener;
import com.zennora.analytics.trigger.TriggerScheduler;
import com.zennora.analytics.lifecycle.LifecycleTracker;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class AnalyticsAgent {
  /**
   * Stays false after a null or invalid config, or in a non-main process without the agent
   * service, so later calls log the not-initialized error instead of running.
   */
  private boolean initialized = false;
  private Context appContext;
  private EventCollector eventCollector = EventCollector.getInstance();
  private TriggerScheduler scheduler = TriggerScheduler.getInstance();
  private SessionStore sessionStore = SessionStore.getInstance();
  private LifecycleTracker lifecycleTracker = LifecycleTracker.getInstance();
  private PageStats pageStats = PageStats.getInstance();
  private PageTracker pageTracker = PageTracker.getInstance();
  private DeviceInfo deviceInfo = DeviceInfo.getInstance();
  /**
   * Empty until the first main-process onPageEnter, so the first "pages" event has no "pre"
   * property.
   */
  private AtomicReference<String> lastPage = new AtomicReference<String>("");

  private AtomicBoolean firstResume = new AtomicBoolean(true);

  synchronized void initialize(WkAnalyticsConfig config) {
    if (this.initialized) {
      Log.w("WkAnalyticsAgent", "already initialized");
      return;
    }

    if (config == null) {
      Log.e("WkAnalyticsAgent", "Initialize error config is null");
      return;
    }

    if (!config.isValid()) {
      Log.e("WkAnalyticsAgent", "Initialize error config is invalid");
      return;
    }

    // Both branches below and every later call read it, so it is stored before the process check.
    this.appContext = config.appContext.getApplicationContext();

    // Non-main processes forward everything to the main process through WkMultiProcessAgent.
    if (!ProcessUtils.isMainProcess(this.appContext)) {
      // If the service is not declared, initialized stays false and later calls in this process
      // log instead of forwarding.
      if (ProcessUtils.isAgentServiceConfigured(this.appContext)) {
        WkMultiProcessAgent.startWithContext(this.appContext);
        this.initialized = true;
      } else {
        logServiceNotConfigured();
      }

      return;
    }

    if (ProcessUtils.isMainProcess(appContext)) {
      ProcessUtils.prepareMainProcess(appContext);
    }
    LogUtil.setLevel(AnalyticsSettings.logLevel);

    // Set up before pageTracker, which receives deviceInfo; recordEvent also reads its device
    // state for each event.
    deviceInfo.init(this.appContext);
    ComponentInitializer.getInstance().init(this.appContext, config);

    ChannelManager.setChannel(config.mChannelId, this.appContext);

    eventCollector.init(this.appContext);
    scheduler.register(
        eventCollector,
        EnumSet.of(
            TriggerScheduler.TriggerPolicy.MAX_DELAY,
            TriggerScheduler.TriggerPolicy.SCREEN_OFF,
            TriggerScheduler.TriggerPolicy.START_DELAY_3_SECONDS,
            TriggerScheduler.TriggerPolicy.SCREEN_ON));

    pageTracker.init(this.appContext, eventCollector, deviceInfo);

    // With highPrivacy on, the session store is neither initialized nor registered, so none of its
    // triggers apply.
    if (!AnalyticsSettings.highPrivacy) {
      sessionStore.init(this.appContext);
      scheduler.register(sessionStore, EnumSet.of(TriggerScheduler.TriggerPolicy.MAX_DELAY));
      scheduler.register(sessionStore.getCountTask(), EnumSet.of(TriggerScheduler.TriggerPolicy.MAX_COUNT));
    }

    lifecycleTracker.init(this.appContext);
    scheduler.register(lifecycleTracker, EnumSet.of(TriggerScheduler.TriggerPolicy.MAX_DELAY));
    pageStats.init(this.appContext);
    scheduler.register(
        pageStats,
        EnumSet.of(
            TriggerScheduler.TriggerPolicy.MAX_COUNT,
            TriggerScheduler.TriggerPolicy.START_DELAY_3_SECONDS));

    ProcessMonitor monitor = ProcessMonitor.getInstance();
    monitor.init(appContext);
    scheduler.register(
        monitor,
        EnumSet.of(
            TriggerScheduler.TriggerPolicy.MAX_DELAY, TriggerScheduler.TriggerPolicy.PROCESS_START));

    scheduler.register(
        new ProcessStartListener(appContext),
        EnumSet.of(TriggerScheduler.TriggerPolicy.PROCESS_START));

    // Set before scheduler.start, so even if start throws, the agent counts as initialized and a
    // repeat initialize is ignored.
    this.initialized = true;
    scheduler.start(appContext);
  }

  private void checkInitialized() {
    if (!this.initialized) {
      Log.e(
          "WkAnalyticsAgent",
          "WkAnalyticsAgent or WkMultiProcessAgent has not initialized!!\uff01\n "
              + "Main process should initialize with WkAnalyticsAgent.startWithConfigure, non-main "
              + "process should initialize with WkMultiProcessAgent.startWithContext. ");
    }
  }

  private void logServiceNotConfigured() {
    Log.w(
        "WkAnalyticsAgent", "WkMultiProcessAgentService not config in manifest for non-main process!!!");
  }

  /**
   * An empty page name is dropped before any other check, so it is neither forwarded nor counted
   * as the first resume; exceptions are reported, not thrown.
   */
  synchronized void onResume(String pageName, long timestamp) {
    try {
      if (TextUtils.isEmpty(pageName)) {
        return;
      }
      if (!this.initialized) {
        checkInitialized();
        return;
      }
      if (!ProcessUtils.isMainProcess(appContext)) {
        if (ProcessUtils.isAgentServiceConfigured(this.appContext)) {
          WkMultiProcessAgent.trackResume(pageName, timestamp);
        } else {
          logServiceNotConfigured();
        }
        return;
      }

      // Runs while holding the instance lock, so onFirstResume fires once, on the first
      // main-process resume with a non-empty name.
      if (firstResume.get()) {
        scheduler.onFirstResume(this.appContext);
        firstResume.set(false);
      }

      pageTracker.onResume();

      if (AnalyticsSettings.activityDurationEnabled) {
        if (!TextUtils.isEmpty(pageName)) {
          this.onPageEnter(pageName, timestamp);
        }
      }
      scheduler.onAppResume();
    } catch (Throwable e) {
      ErrorLogger.report(e);
    }
  }

  /**
   * Unlike onResume, an empty page name is not rejected: it is still forwarded, and pageTracker
   * and the scheduler still hear of the pause; only the "pagee" event is skipped.
   */
  synchronized void onPause(String pageName, long timestamp) {
    try {
      if (!this.initialized) {
        checkInitialized();
        return;
      }
      if (!ProcessUtils.isMainProcess(this.appContext)) {
        if (ProcessUtils.isAgentServiceConfigured(this.appContext)) {
          WkMultiProcessAgent.trackPause(pageName, timestamp);
        } else {
          logServiceNotConfigured();
        }
        return;
      }

      pageTracker.onPause();

      if (AnalyticsSettings.activityDurationEnabled) {
        if (!TextUtils.isEmpty(pageName)) {
          this.onPageLeave(pageName, timestamp);
        }
      }
      scheduler.onAppPause();
    } catch (Throwable e) {
      ErrorLogger.report(e);
    }
  }

  /**
   * Neither synchronized nor wrapped in try/catch, so direct callers see its exceptions; when
   * reached from onResume they are reported there.
   */
  void onPageEnter(String pageName, long timestamp) {
    if (!this.initialized) {
      checkInitialized();
      return;
    }
    if (!ProcessUtils.isMainProcess(appContext)) {
      if (ProcessUtils.isAgentServiceConfigured(this.appContext)) {
        WkMultiProcessAgent.trackPageStart(pageName, timestamp);
      } else {
        logServiceNotConfigured();
      }
      return;
    }
    // Example: entering Detail after Home records "pages" with page=Detail and pre=Home, then
    // lastPage becomes Detail.
    Map<String, String> properties = new HashMap<String, String>(2);
    properties.put("page", pageName);

    if (!TextUtils.isEmpty(lastPage.get())) {
      properties.put("pre", lastPage.get());
    }
    recordEvent("pages", properties, false, true, timestamp);
    lastPage.set(pageName);

    scheduler.onPageStart();
  }

  void onPageLeave(String pageName, long timestamp) {
    if (!this.initialized) {
      checkInitialized();
      return;
    }

    if (!ProcessUtils.isMainProcess(this.appContext)) {
      if (ProcessUtils.isAgentServiceConfigured(this.appContext)) {
        WkMultiProcessAgent.trackPageEnd(pageName, timestamp);
      } else {
        logServiceNotConfigured();
      }
      return;
    }

    Map<String, String> properties = new HashMap<String, String>(2);
    properties.put("page", pageName);

    // lastPage is left as is, so the next enter still names this page as its pre.
    recordEvent("pagee", properties, false, true, timestamp);

    scheduler.onPageEnd();
  }

  /**
   * singleSegment runs the id through ProcessUtils.normalizeEventId; longSession tags the event
   * with pageTracker's page session id instead of its plain session id. Page events pass false,
   * true and custom events pass true, false.
   */
  private void recordEvent(
      String funId,
      Map<String, String> map,
      boolean singleSegment,
      boolean longSession,
      long timestamp) {
    if (!this.initialized) {
      checkInitialized();
      return;
    }

    // Public methods forward before reaching here, so outside the main process the event is
    // dropped.
    if (!ProcessUtils.isMainProcess(this.appContext)) {
      return;
    }

    // A null funId throws here; an id of only spaces trims to empty and is rejected with a
    // warning.
    String eventId = funId.trim();
    if (TextUtils.isEmpty(eventId)) {
      Log.w("WkAnalyticsAgent", "onEvent funId is empty");
      return;
    }
    if (singleSegment) {
      eventId = ProcessUtils.normalizeEventId(eventId);
    }
    String sessionID;
    if (longSession) {
      sessionID = pageTracker.getPageSessionId();
    } else {
      sessionID = pageTracker.getSessionId();
    }
    eventCollector.record(eventId, map, sessionID, timestamp,
        DeviceInfo.getInstance().getDeviceState());
    scheduler.onEventRecorded();
  }

  void onEvent(String funId, Map<String, String> properties, long timestamp) {
    if (!this.initialized) {
      checkInitialized();
      return;
    }

    if (!ProcessUtils.isMainProcess(this.appContext)) {
      if (ProcessUtils.isAgentServiceConfigured(this.appContext)) {
        WkMultiProcessAgent.trackEventWithParams(funId, properties, timestamp);
      } else {
        logServiceNotConfigured();
      }
      return;
    }

    this.recordEvent(funId, properties, true, false, timestamp);
  }

  /**
   * Does nothing outside the main process; no kill is forwarded.
   */
  void onKillProcess(Context context) {
    if (!this.initialized) {
      checkInitialized();
      return;
    }

    if (!ProcessUtils.isMainProcess(this.appContext)) {
      return;
    }

    pageTracker.endSession();

    scheduler.onProcessKilled();
  }
}
