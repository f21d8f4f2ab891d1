/*
 * Shared test helpers that restore static state between tests, start the engine, wait for queued
 * work and read back what the engine stored. A test calls reset, then start with a config, then
 * makes agent calls, then drain, and only then reads events. reset swaps the engine and every
 * listed singleton through reflection on private static fields. events reads the app's SQLite file
 * directly, in read-only mode.
 */
package com.zennora.analytics;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zennora.analytics.core.ComponentInitializer;
import com.zennora.analytics.core.DeviceInfo;
import com.zennora.analytics.core.EventCollector;
import com.zennora.analytics.core.PageTracker;
import com.zennora.analytics.core.ProcessMonitor;
import com.zennora.analytics.lifecycle.LifecycleTracker;
import com.zennora.analytics.report.PageStats;
import com.zennora.analytics.session.SessionStore;
import com.zennora.analytics.trigger.TriggerScheduler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Robolectric keeps static state between tests in one sandbox: this gives each test a fresh
 * engine, fresh settings and the app's stored events.
 */
final class TestSupport {
  /**
   * The UploadTest collect server is given the same key, IV and sign key, so the posts it checks
   * its sign on and decrypts match the ones the engine builds.
   */
  static final String AES_KEY = "0123456789abcdef";
  static final String AES_IV = "fedcba9876543210";
  static final String MD5_KEY = "test-md5-key";
  /**
   * Captured when the class loads, before any test installs a handler, so reset can put it back.
   */
  private static final Thread.UncaughtExceptionHandler originalHandler =
      Thread.getDefaultUncaughtExceptionHandler();

  /** An app's activity, reporting its resume and pause as the SDK asks. */
  public static class TrackedActivity extends Activity {
    @Override
    protected void onResume() {
      super.onResume();
      WkAnalyticsAgent.onResume(this);
    }

    @Override
    protected void onPause() {
      WkAnalyticsAgent.onPause(this);
      super.onPause();
    }
  }

  /**
   * A second class, so page stats keep a separate count under a different canonical name.
   */
  public static class OtherActivity extends TrackedActivity {
  }

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  static WkAnalyticsConfig config() {
    return new WkAnalyticsConfig(app(), "app-1", AES_KEY, AES_IV, MD5_KEY, "channel-1");
  }

  /** Starts the engine and waits until it has run. */
  static void start(WkAnalyticsConfig config) {
    WkAnalyticsAgent.startWithConfigure(config);
    // Drains so the engine has finished starting before the test continues.
    drain();
  }

  static void reset() throws Exception {
    AnalyticsSettings.DEBUG = false;
    AnalyticsSettings.crashCaptureEnabled = true;
    AnalyticsSettings.activityDurationEnabled = true;
    AnalyticsSettings.uploadEnabled = true;
    AnalyticsSettings.overseasMode = false;
    AnalyticsSettings.highPrivacy = false;
    AnalyticsSettings.realtimeDebug = false;
    AnalyticsSettings.sessionContinueMillis = 30000L;
    // Undoes any handler that crash capture or a test installed.
    Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    ((ExecutorService) field(TriggerScheduler.class, "executor").get(TriggerScheduler.getInstance()))
        .shutdownNow();
    for (Class<?> type : new Class<?>[] {TriggerScheduler.class, EventCollector.class,
        PageTracker.class, DeviceInfo.class, ComponentInitializer.class, SessionStore.class,
        LifecycleTracker.class, PageStats.class, ProcessMonitor.class}) {
      // Each class needs a public no-argument constructor, or getConstructor throws and the test
      // fails in setup.
      field(type, "instance").set(null, type.getConstructor().newInstance());
    }
    // A new AnalyticsAgent leaves the facade uninitialized until the next start.
    field(WkAnalyticsAgent.class, "engine").set(null, new AnalyticsAgent());
    Object client = field(WkMultiProcessAgent.class, "engine").get(null);
    // Clears the multi-process client's remoteAgent so no reference from an earlier test carries
    // over.
    field(RemoteAgentClient.class, "remoteAgent").set(client, null);
  }

  static Field field(Class<?> type, String name) throws Exception {
    // getDeclaredField finds only fields declared on this exact class, not inherited ones;
    // setAccessible allows private fields to be read and written.
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /** Waits until every call queued on TaskExecutor so far has reached the engine. */
  static void drain() {
    CountDownLatch done = new CountDownLatch(1);
    // A marker task queued after every earlier call; this relies on TaskExecutor running tasks in
    // the order they were queued.
    TaskExecutor.execute(new SafeTask() {
      @Override
      public void execute() {
        done.countDown();
      }
    });
    waitFor(() -> done.getCount() == 0);
  }

  static void waitFor(BooleanSupplier condition) {
    // Checks every 20 ms for up to 10 s, then fails; a condition that turns true at 45 ms returns
    // on the fourth check, at about 60 ms.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // An interrupted wait becomes a test failure rather than a silent early return.
        throw new AssertionError(e);
      }
    }
  }

  /** The stored events, oldest first, each as {"id", "params", "session"}. */
  static List<JSONObject> events() {
    List<JSONObject> rows = new ArrayList<JSONObject>();
    File file = app().getDatabasePath("zennora_events.db");
    // Before the engine stores anything there is no file, so the result is an empty list rather
    // than an error.
    if (!file.exists()) {
      return rows;
    }
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
        SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT id, params, session FROM events ORDER BY _id", null)) {
      while (cursor.moveToNext()) {
        rows.add(new JSONObject()
            .put("id", cursor.getString(0))
            .put("params", cursor.isNull(1) ? null : new JSONObject(cursor.getString(1)))
            .put("session", cursor.getString(2)));
      }
    } catch (SQLiteException e) {
      // The engine has created the file but not yet the table.
    } catch (JSONException e) {
      // Unparseable stored params fail the test.
      throw new AssertionError(e);
    }
    return rows;
  }

  /** The stored events with this ID. */
  static List<JSONObject> events(String id) {
    List<JSONObject> rows = new ArrayList<JSONObject>();
    for (JSONObject row : events()) {
      // optString gives "" for a missing ID, so such rows never match a non-empty ID.
      if (id.equals(row.optString("id"))) {
        rows.add(row);
      }
    }
    return rows;
  }
}
