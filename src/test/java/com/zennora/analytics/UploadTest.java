/*
 * Checks what the SDK uploads by running CollectServer on a free local port and routing the JVM's
 * plain-HTTP traffic through it as a proxy. Because each request arrives as a proxy request, the
 * recorded URI keeps the target host, which lets the tests tell the normal, test, intl and crash
 * hosts apart. Each post that passes the sign check becomes one line in received. Tests also check
 * whether the event is still in the store, since a post the server refuses must leave it there.
 */
package com.zennora.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zennora.stubs.CollectServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Events and crashes reach the collect server stand-in through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
  /**
   * The server's threads append while the test thread reads.
   */
  private final List<String> received = new CopyOnWriteArrayList<String>();
  private HttpServer server;
  private int port;

  @Before
  public void setUp() throws Exception {
    TestSupport.reset();
    // Asks the OS for a free port, then closes the socket so the server can bind it later; the
    // port is fixed before any server starts, since one test starts its server partway through.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // http.proxyHost applies only to http URLs; https traffic would not reach this server.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
  }

  @After
  public void tearDown() {
    stopServer();
    // Cleared so later test classes do not send through a proxy that no longer exists.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }

  private void startServer(String md5Key) throws Exception {
    server = CollectServer.start(port, TestSupport.AES_KEY, TestSupport.AES_IV, md5Key, received::add);
  }

  private void stopServer() {
    if (server != null) {
      // stop(0) closes at once without waiting for open exchanges.
      server.stop(0);
      server = null;
    }
  }

  private static void recordEvent() {
    Map<String, String> params = new HashMap<String, String>();
    params.put("level", "2");
    // The ID "level up" is stored as "level_up", as the assertions below show.
    WkAnalyticsAgent.onEvent("level up", params);
    TestSupport.drain();
  }

  @Test
  public void recordedEventsArriveDecodedAndLeaveTheStore() throws Exception {
    startServer(TestSupport.MD5_KEY);
    TestSupport.start(TestSupport.config());
    recordEvent();
    // The checks that follow run as soon as onKillProcess returns, with nothing waited for, so the
    // upload has already completed by then.
    WkAnalyticsAgent.onKillProcess(TestSupport.app());

    String post = received.get(0);
    // The line is the full proxied URI, then "pid=", then the decrypted JSON.
    assertTrue(post, post.startsWith("http://collect.example/dc/fa.scmd pid=00500101 "));
    // The JSON starts at the first '{', since the URI and pid hold none.
    JSONObject payload = new JSONObject(post.substring(post.indexOf('{')));
    assertEquals("app-1", payload.getString("appId"));
    assertEquals("channel-1", payload.getString("channel"));
    JSONObject event = payload.getJSONArray("events").getJSONObject(0);
    assertEquals("level_up", event.getString("id"));
    assertEquals("2", event.getJSONObject("params").getString("level"));
    // An accepted upload removes the event from the store.
    assertTrue(TestSupport.events("level_up").isEmpty());
  }

  @Test
  public void debugModeSendsEachEventAtOnceToTheTestHost() throws Exception {
    startServer(TestSupport.MD5_KEY);
    WkAnalyticsAgent.setDebugMode(true);
    TestSupport.start(TestSupport.config());
    recordEvent();

    // Debug mode sends without onKillProcess, so the test polls for the post.
    TestSupport.waitFor(() -> !received.isEmpty());
    assertTrue(received.get(0).startsWith("http://collect-test.example/dc/fa.scmd pid=00500101 "));
  }

  @Test
  public void overseasModeSendsNothingUntilUploadsAreOn() throws Exception {
    startServer(TestSupport.MD5_KEY);
    // The extra true turns on overseas mode, which, as the checks show, keeps uploads off.
    TestSupport.start(new WkAnalyticsConfig(TestSupport.app(), "app-1", TestSupport.AES_KEY,
        TestSupport.AES_IV, TestSupport.MD5_KEY, "channel-1", true));
    recordEvent();
    WkAnalyticsAgent.onKillProcess(TestSupport.app());
    assertTrue(received.isEmpty());
    // The unsent event stays stored.
    assertEquals(1, TestSupport.events("level_up").size());

    WkAnalyticsAgent.setDebugMode(true);
    AnalyticsSettings.uploadEnabled = true;
    WkAnalyticsAgent.onKillProcess(TestSupport.app());
    // DEBUG picks the intl test host, which is http, so isHttpsUpload is false there.
    assertTrue(received.get(0).startsWith("http://collect-intl-test.example/dc/fa.scmd pid=00500101 "));
  }

  @Test
  public void failedUploadsKeepEventsUntilAccepted() throws Exception {
    TestSupport.start(TestSupport.config());
    recordEvent();
    // No server listens on the port yet, so the upload fails and the event stays.
    WkAnalyticsAgent.onKillProcess(TestSupport.app());
    assertEquals(1, TestSupport.events("level_up").size());

    // The server refuses the wrong sign with 403, so nothing is recorded and the event stays.
    startServer("wrong-md5-key");
    WkAnalyticsAgent.onKillProcess(TestSupport.app());
    assertTrue(received.isEmpty());
    assertEquals(1, TestSupport.events("level_up").size());

    stopServer();
    // The same port is reused, so the proxy settings still apply.
    startServer(TestSupport.MD5_KEY);
    WkAnalyticsAgent.onKillProcess(TestSupport.app());
    assertTrue(received.get(0).contains("\"level_up\""));
    assertTrue(TestSupport.events("level_up").isEmpty());
  }

  @Test
  public void uncaughtExceptionIsSavedHandedOnAndDeliveredToCrashServer() throws Exception {
    List<Throwable> previous = new CopyOnWriteArrayList<Throwable>();
    // Installed before start, so this test can check that the SDK hands the crash on to it.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
    startServer(TestSupport.MD5_KEY);
    TestSupport.start(TestSupport.config());
    Thread thread = new Thread(() -> {
      throw new IllegalStateException("boom");
    });
    thread.start();
    // The handler runs on the dying thread before it ends, so join waits for it.
    thread.join();
    assertEquals("boom", previous.get(0).getMessage());

    // The saved crash is sent on the next onKillProcess, to the crash host's /dc/fa.do.
    WkAnalyticsAgent.onKillProcess(TestSupport.app());
    String post = received.get(0);
    assertTrue(post, post.startsWith("http://crash-report.example/dc/fa.do "));
    assertTrue(post.contains("java.lang.IllegalStateException: boom"));
  }

  @Test
  public void crashCaptureOffInstallsNoHandler() {
    Thread.UncaughtExceptionHandler previous = (thread, e) -> { };
    Thread.setDefaultUncaughtExceptionHandler(previous);
    WkAnalyticsAgent.setCatchUncaughtExceptions(false);
    TestSupport.start(TestSupport.config());

    // The same handler object is still in place, so none was installed over it.
    assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
  }
}
