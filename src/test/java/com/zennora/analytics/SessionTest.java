/*
 * Checks how the agent groups activity resumes and events into sessions, driving activities
 * through Robolectric's lifecycle and reading the stored events back through TestSupport. Each
 * test begins with a reset and a fresh engine start. A test then makes its agent calls and drains
 * the task queue so those calls reach the engine. Where a test needs the end-of-process events, it
 * calls onKillProcess before it reads the rows.
 */
package com.zennora.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zennora.analytics.TestSupport.OtherActivity;
import com.zennora.analytics.TestSupport.TrackedActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

  @Before
  public void setUp() throws Exception {
    // reset comes before start so the new engine starts with default settings and new singletons.
    TestSupport.reset();
    TestSupport.start(TestSupport.config());
  }

  @Test
  public void resumesGiveOneStartAndPageStats() throws Exception {
    ActivityController<TrackedActivity> tracked = Robolectric.buildActivity(TrackedActivity.class);
    // setup resumes the activity once and each later resume() adds one, giving three resumes that
    // end paused.
    tracked.setup().pause().resume().pause().resume().pause();
    Robolectric.buildActivity(OtherActivity.class).setup().pause();
    TestSupport.drain();
    WkAnalyticsAgent.onKillProcess(TestSupport.app());

    // Three resumes of one activity and one resume of another still produce a single $start.
    assertEquals(1, TestSupport.events("$start").size());
    JSONObject counts = TestSupport.events("$pagestats").get(0).getJSONObject("params");
    // Counts are stored as strings keyed by canonical class name: one resume from setup plus two
    // from resume() gives "3".
    assertEquals("3", counts.getString(TrackedActivity.class.getCanonicalName()));
    assertEquals("1", counts.getString(OtherActivity.class.getCanonicalName()));
  }

  @Test
  public void restartedEngineContinuesSessionOnlyWithinWindow() throws Exception {
    // With the default 30000 ms window from reset, the roughly 10 ms gap of the restart falls
    // inside it.
    String[] within = sessionsAroundRestart();
    assertEquals(within[0], within[1]);

    // With a 0 ms window, the 10 ms sleep inside sessionsAroundRestart always exceeds it.
    WkAnalyticsAgent.setSessionContinueMillis(0);
    String[] past = sessionsAroundRestart();
    assertNotEquals(past[0], past[1]);

    WkAnalyticsAgent.setSessionContinueMillis(30000);
    // The window is back at 30000 ms, so a different session here comes from high privacy alone.
    WkAnalyticsAgent.setHighPrivacy(true);
    String[] highPrivacy = sessionsAroundRestart();
    assertNotEquals(highPrivacy[0], highPrivacy[1]);
  }

  /**
   * The sessions of an event before the process ends and of one after the engine starts anew in
   * the same app, as after a process restart.
   */
  private static String[] sessionsAroundRestart() throws Exception {
    Robolectric.buildActivity(TrackedActivity.class).setup().pause();
    WkAnalyticsAgent.onEvent("before");
    TestSupport.drain();
    WkAnalyticsAgent.onKillProcess(TestSupport.app());
    // Makes the gap strictly positive so a 0 ms window is passed.
    Thread.sleep(10);
    // reset restores the defaults, so the caller's settings are saved first and reapplied before
    // the new start; without this the second and third cases would run with defaults.
    long millis = AnalyticsSettings.sessionContinueMillis;
    boolean highPrivacy = AnalyticsSettings.highPrivacy;
    // reset leaves the database file in place, so the "before" row can still be read after the
    // restart.
    TestSupport.reset();
    WkAnalyticsAgent.setSessionContinueMillis(millis);
    WkAnalyticsAgent.setHighPrivacy(highPrivacy);
    TestSupport.start(TestSupport.config());
    WkAnalyticsAgent.onEvent("after");
    TestSupport.drain();
    List<JSONObject> before = TestSupport.events("before");
    List<JSONObject> after = TestSupport.events("after");
    // The last row of each ID is used because earlier calls in the same test have already stored
    // "before" and "after" rows.
    return new String[] {before.get(before.size() - 1).getString("session"),
        after.get(after.size() - 1).getString("session")};
  }

  @Test
  public void appInBackgroundPastWindowEndsPageSession() throws Exception {
    WkAnalyticsAgent.setSessionContinueMillis(0);
    // stop leaves no activity in the foreground.
    Robolectric.buildActivity(TrackedActivity.class).setup().pause().stop();
    TestSupport.drain();
    Thread.sleep(10);
    // A page that opens and closes with no activity open runs the MAX_DELAY tasks at once.
    WkAnalyticsAgent.onPageStart("A");
    WkAnalyticsAgent.onPageEnd("A");

    // Polls for up to 10 s because the $session row is written asynchronously.
    TestSupport.waitFor(() -> !TestSupport.events("$session").isEmpty());
  }
}
