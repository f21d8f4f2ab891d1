/*
 * Under Robolectric, checks that calls through the multi-process agent reach the main engine, and
 * that a non-main process sends events over a binder instead of storing them. Each test first
 * calls TestSupport.reset. The tests register a binder for the service's component, so any bind to
 * it receives that binder, then idle the main looper until the expected calls arrive. tearDown
 * restores the package name as the process name.
 */
package com.zennora.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

/**
 * The test plays Android's part of binding: it hands the binder for the service's component.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiProcessTest {
  private final Application app = (Application) TestSupport.app();

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
  }

  @After
  public void tearDown() {
    // Two tests rename the process with ":remote"; without this, later tests would not run as the
    // main process.
    ShadowApplication.setProcessName(app.getPackageName());
  }

  private void bindServiceTo(IBinder binder) {
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, WkMultiProcessAgentService.class), binder);
  }

  /** Idles the main looper, where the service connection is delivered, until the condition holds. */
  private static void idleUntil(java.util.function.BooleanSupplier condition) {
    // Idles on every poll, because the connection callback and the calls it triggers are posted to
    // the main looper.
    TestSupport.waitFor(() -> {
      shadowOf(Looper.getMainLooper()).idle();
      return condition.getAsBoolean();
    });
  }

  /** The service's binder in the main process: it records each event and, once dead, throws. */
  private static class Recorder extends IRemoteAgentInterface.RemoteAgentStub {
    private final List<String> sent;
    volatile boolean dead;

    Recorder(List<String> sent) {
      this.sent = sent;
    }

    @Override
    public void onEvent(String eventID, Map params, long timestamp) throws RemoteException {
      // The call is added before the dead check, so a call that throws still appears in sent; this
      // is why "b" is in the final list.
      sent.add(eventID + " " + params);
      if (dead) {
        throw new DeadObjectException();
      }
    }

    @Override
    public void onResume(String pageName, long timestamp) {
    }

    @Override
    public void onPause(String pageName, long timestamp) {
    }

    @Override
    public void onPageEnter(String pageName, long timestamp) {
    }

    @Override
    public void onPageLeave(String pageName, long timestamp) {
    }

    @Override
    public void onEventWithoutParams(String eventID, long timestamp) {
    }
  }

  @Test
  public void multiProcessAgentCallsReachTheMainEngineThroughTheService() throws Exception {
    TestSupport.start(TestSupport.config());
    // Hands out the real service's binder, so calls cross it into the engine started just above.
    bindServiceTo(Robolectric.setupService(WkMultiProcessAgentService.class)
        .onBind(new Intent(app, WkMultiProcessAgentService.class)));
    WkMultiProcessAgent.startWithContext(app);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    WkMultiProcessAgent.onResume(activity);
    WkMultiProcessAgent.onPageStart("P");
    WkMultiProcessAgent.onEvent("x");
    WkMultiProcessAgent.onEvent("y", Collections.singletonMap("k", "v"));
    // Waits only for "y", the last call made.
    idleUntil(() -> !TestSupport.events("y").isEmpty());

    List<JSONObject> pages = TestSupport.events("pages");
    // The first pages event names the activity's class, from onResume, and the second names the
    // page started by name.
    assertEquals(Activity.class.getCanonicalName(), pages.get(0).getJSONObject("params").getString("page"));
    assertEquals("P", pages.get(1).getJSONObject("params").getString("page"));
    // An event sent without parameters is stored with null params.
    assertTrue(TestSupport.events("x").get(0).isNull("params"));
    assertEquals("v", TestSupport.events("y").get(0).getJSONObject("params").getString("k"));
  }

  @Test
  public void otherProcessSendsEventsThroughTheBinder() throws Exception {
    // No longer equal to the application's process name, so isMainProcess is false.
    ShadowApplication.setProcessName(app.getPackageName() + ":remote");
    List<String> sent = new CopyOnWriteArrayList<String>();
    // Registered before start, so the first bind receives the Recorder.
    bindServiceTo(new Recorder(sent));
    TestSupport.start(TestSupport.config());
    WkAnalyticsAgent.onEvent("e");
    idleUntil(() -> !sent.isEmpty());

    assertEquals("e null", sent.get(0));
    // No database file exists, which shows nothing was stored in this process.
    assertFalse(app.getDatabasePath("zennora_events.db").exists());
  }

  @Test
  public void afterTheServiceDiesTheNextCallsBindOnceInOrder() throws Exception {
    ShadowApplication.setProcessName(app.getPackageName() + ":remote");
    // Stops unbind from calling onServiceDisconnected, so the test alone decides when the
    // disconnect is reported.
    shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    List<String> sent = new CopyOnWriteArrayList<String>();
    Recorder service = new Recorder(sent);
    bindServiceTo(service);
    TestSupport.start(TestSupport.config());
    WkAnalyticsAgent.onEvent("a");
    idleUntil(() -> sent.size() == 1);

    // The service's process dies: a call on the cached proxy throws, then Android reports it.
    service.dead = true;
    WkAnalyticsAgent.onEvent("b");
    idleUntil(() -> sent.size() == 2);
    // Delivers the disconnect by hand through the one recorded connection.
    shadowOf(app).getBoundServiceConnections().get(0)
        .onServiceDisconnected(new ComponentName(app, WkMultiProcessAgentService.class));
    service.dead = false;
    WkAnalyticsAgent.onEvent("c");
    WkAnalyticsAgent.onEvent("d");
    idleUntil(() -> sent.size() == 4);

    // Each event reaches the binder exactly once and in call order, "b" included, even though its
    // call threw.
    assertEquals(Arrays.asList("a null", "b null", "c null", "d null"), sent);
    // Still one connection, so the rebind after the disconnect happened once for both "c" and "d".
    assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    Object client = TestSupport.field(WkMultiProcessAgent.class, "engine").get(null);
    // One permit means the bind lock is no longer held once all the calls have finished.
    assertEquals(1, ((Semaphore) TestSupport.field(RemoteAgentClient.class, "bindLock").get(client))
        .availablePermits());
  }
}
