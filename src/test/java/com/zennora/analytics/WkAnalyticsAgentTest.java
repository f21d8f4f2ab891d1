/*
 * Covers the agent's public calls: activity and manual page tracking, custom and payment events,
 * invalid input, an invalid config, the activity-duration switch, the session window and
 * onKillProcess. Each test resets, starts the engine with a config (or an invalid one), makes its
 * calls and drains the task queue. It then reads the stored rows through TestSupport, and the
 * kill-process test additionally reads them after onKillProcess.
 */
package com.zennora.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zennora.analytics.TestSupport.TrackedActivity;
import com.zennora.analytics.core.PageTracker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WkAnalyticsAgentTest {
  /**
   * Page events name an activity by its canonical class name.
   */
  private static final String ACTIVITY = TrackedActivity.class.getCanonicalName();

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
  }

  @Test
  public void activityAndPagesRecordPageEvents() throws Exception {
    TestSupport.start(TestSupport.config());
    // setup resumes and pause ends the activity, storing one pages and one pagee row.
    Robolectric.buildActivity(TrackedActivity.class).setup().pause();
    WkAnalyticsAgent.onPageStart("A");
    // B starts without A ending; pages rows are activity, A, then B, and B's pre is A.
    WkAnalyticsAgent.onPageStart("B");
    TestSupport.drain();

    List<JSONObject> pages = TestSupport.events("pages");
    assertEquals(ACTIVITY, pages.get(0).getJSONObject("params").getString("page"));
    assertEquals(ACTIVITY, TestSupport.events("pagee").get(0).getJSONObject("params").getString("page"));
    JSONObject b = pages.get(2).getJSONObject("params");
    assertEquals("B", b.getString("page"));
    assertEquals("A", b.getString("pre"));
  }

  @Test
  public void customAndPaymentEventsAreStoredAndBadInputIsDropped() throws Exception {
    TestSupport.start(TestSupport.config());
    WkAnalyticsAgent.onEvent("level up");
    WkAnalyticsAgent.onPayStart("o1", 9.5, "gem", 3, 1);
    // A negative charge and an empty ID are both dropped, leaving exactly two rows.
    WkAnalyticsAgent.onCharge(-1);
    WkAnalyticsAgent.onEvent("");
    TestSupport.drain();

    List<JSONObject> events = TestSupport.events();
    assertEquals(2, events.size());
    assertEquals("level_up", events.get(0).getString("id"));
    // Events carry PageTracker's current session ID.
    assertEquals(PageTracker.getInstance().getSessionId(),
        events.get(0).getString("session"));
    assertEquals("$pay", events.get(1).getString("id"));
    JSONObject pay = events.get(1).getJSONObject("params");
    // Exactly five params: no other keys are added.
    assertEquals(5, pay.length());
    assertEquals("9.5", pay.getString("cash"));
    assertEquals("gem", pay.getString("item"));
    // Numeric arguments are stored as strings.
    assertEquals("3", pay.getString("number"));
    assertEquals("1", pay.getString("source"));
    assertEquals("o1", pay.getString("orderId"));
  }

  @Test
  public void invalidConfigLeavesAgentUninitialized() throws Exception {
    // The empty AES key makes the config invalid.
    TestSupport.start(new WkAnalyticsConfig(TestSupport.app(), "app-1", "", TestSupport.AES_IV,
        TestSupport.MD5_KEY, "channel-1"));
    WkAnalyticsAgent.onEvent("x");
    TestSupport.drain();

    assertTrue(TestSupport.events().isEmpty());
    // ShadowLog captures android.util.Log calls under their tag.
    assertTrue(ShadowLog.getLogsForTag("WkAnalyticsAgent").stream()
        .anyMatch(log -> log.msg.contains("has not initialized")));
  }

  @Test
  public void activityDurationTrackOffRecordsNoPageEvents() throws Exception {
    // Switched off before start.
    WkAnalyticsAgent.openActivityDurationTrack(false);
    TestSupport.start(TestSupport.config());
    Robolectric.buildActivity(TrackedActivity.class).setup().pause();
    TestSupport.drain();

    assertTrue(TestSupport.events("pages").isEmpty());
    assertTrue(TestSupport.events("pagee").isEmpty());
  }

  @Test
  public void resumeAfterSessionWindowStartsNewSession() throws Exception {
    TestSupport.start(TestSupport.config());
    ActivityController<TrackedActivity> activity = Robolectric.buildActivity(TrackedActivity.class);
    activity.setup().pause();
    WkAnalyticsAgent.onEvent("first");
    // A second resume inside the 30000 ms window keeps the session.
    activity.resume().pause();
    WkAnalyticsAgent.onEvent("within");
    TestSupport.drain();
    WkAnalyticsAgent.setSessionContinueMillis(0);
    // With a 0 ms window, the 10 ms pause means the next resume is past it.
    Thread.sleep(10);
    activity.resume();
    WkAnalyticsAgent.onEvent("after");
    TestSupport.drain();

    String first = TestSupport.events("first").get(0).getString("session");
    assertEquals(first, TestSupport.events("within").get(0).getString("session"));
    assertNotEquals(first, TestSupport.events("after").get(0).getString("session"));
  }

  @Test
  public void killProcessEndsSessionAndRunsEveryTask() throws Exception {
    TestSupport.start(TestSupport.config());
    // A page started and never ended, so onKillProcess must close its session.
    WkAnalyticsAgent.onPageStart("A");
    TestSupport.drain();
    WkAnalyticsAgent.onKillProcess(TestSupport.app());

    String pageSession = TestSupport.events("pages").get(0).getString("session");
    // The $session row names, in its params, the session that the page event was stored under.
    assertEquals(pageSession,
        TestSupport.events("$session").get(0).getJSONObject("params").getString("session"));
    // $start comes from a PROCESS_START task, which nothing else has run yet.
    assertFalse(TestSupport.events("$start").isEmpty());
  }
}
