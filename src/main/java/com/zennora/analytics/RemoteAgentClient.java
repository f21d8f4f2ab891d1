/*
 * Delivers analytics calls from a secondary process to WkMultiProcessAgentService over Binder.
 * Each public method wraps its arguments in a RemoteCall and queues it on one worker thread; the
 * worker binds to the service on first use, caches the returned interface and runs each call
 * against it. A one-permit semaphore keeps a bind in flight from overlapping later calls, which
 * block until the connection callback releases it. start must run first, since without a context
 * queued calls are dropped.
 */
package com.zennora.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zennora.analytics.common.log.LogUtil;
import com.zennora.analytics.report.ErrorLogger;
import com.zennora.analytics.report.PageStats;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

class RemoteAgentClient {
  /**
   * Set by onServiceConnected and cleared by onServiceDisconnected; while it is null the next call
   * binds again.
   */
  private IRemoteAgentInterface remoteAgent = null;

  // 只允许一个客户端
  private final Semaphore bindLock = new Semaphore(1, true);

  private ServiceConnection connection;
  private Context context;
  /**
   * One worker thread, so calls are delivered in the order they were queued.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  private interface RemoteCall {
    void invoke(IRemoteAgentInterface remoteAgent) throws RemoteException;
  }

  /**
   * SafeTask reports anything thrown so the worker thread keeps serving later calls.
   */
  private void runWhenConnected(RemoteCall call) {
    executor.execute(
        new SafeTask() {
          @Override
          public void execute() {
            connectAndInvoke(call);
          }
        });
  }

  private void connectAndInvoke(RemoteCall call) {
    try {
      // Held until the bind outcome is known. It is released after the call for a cached agent,
      // right away for a failed bind, otherwise in the connection callback, so queued calls wait
      // for the connection.
      bindLock.acquire();
      if (context == null) {
        bindLock.release();
        return;
      }

      if (remoteAgent != null) {
        if (call != null) {
          LogUtil.debug("RemoteAgent invoke");
          call.invoke(remoteAgent);
        }
        bindLock.release();
      } else {
        // Example: start queues a null call, then onResume queues another; the first task binds
        // and returns holding the permit, the second blocks on acquire until onServiceConnected
        // releases it, then finds remoteAgent set and invokes directly.
        connection = new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName name, IBinder service) {
            try {
              LogUtil.info("RemoteAgent connection success");
              // A same-process service yields the stub itself, otherwise a proxy.
              remoteAgent = IRemoteAgentInterface.RemoteAgentStub.asInterface(service);

              if (call != null) {
                LogUtil.debug("RemoteAgent invoke");
                call.invoke(remoteAgent);
              }
            } catch (Throwable e) {
              ErrorLogger.report(e);
            } finally {
              bindLock.release();
            }
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {
            try {
              LogUtil.info("RemoteAgent disconnect");
              remoteAgent = null;
              // The next call binds anew, so this binding is dropped and not left to reconnect.
              context.unbindService(this);
            } catch (Throwable e) {
              ErrorLogger.report(e);
            }
          }
        };

        // bind service
        Intent intent = new Intent(context, WkMultiProcessAgentService.class);
        // BIND_AUTO_CREATE starts the service if needed; when bindService returns false no
        // callback will come, so the permit is freed here and this call is lost.
        boolean success = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!success) {
          bindLock.release();
        }
      }
    } catch (Throwable e) {
      // Also covers invoke throwing on the cached path, where the release above is skipped.
      bindLock.release();
      ErrorLogger.report(e);
    }
  }

  /**
   * Initializes PageStats in this process and queues a null call, which only binds.
   */
  synchronized void start(Context context) {
    this.context = context;
    PageStats.getInstance().init(context);

    // 触发绑定
    runWhenConnected(null);
  }

  /**
   * Only resume and pause drop empty page names; the other methods forward what they are given.
   */
  public void onResume(String pageName, final long timestamp) {
    if (TextUtils.isEmpty(pageName)) {
      return;
    }
    RemoteCall call =
        new RemoteCall() {
          @Override
          public void invoke(IRemoteAgentInterface remoteAgent) throws RemoteException {
            remoteAgent.onResume(pageName, timestamp);
          }
        };

    runWhenConnected(call);
  }

  public void onPause(String pageName, final long timestamp) {
    if (TextUtils.isEmpty(pageName)) {
      return;
    }
    RemoteCall call =
        new RemoteCall() {
          @Override
          public void invoke(IRemoteAgentInterface remoteAgent) throws RemoteException {
            remoteAgent.onPause(pageName, timestamp);
          }
        };

    runWhenConnected(call);
  }

  public void onPageEnter(String pageName, final long timestamp) {
    RemoteCall call =
        new RemoteCall() {
          @Override
          public void invoke(IRemoteAgentInterface remoteAgent) throws RemoteException {
            remoteAgent.onPageEnter(pageName, timestamp);
          }
        };

    runWhenConnected(call);
  }

  public void onPageLeave(String pageName, final long timestamp) {
    RemoteCall call =
        new RemoteCall() {
          @Override
          public void invoke(IRemoteAgentInterface remoteAgent) throws RemoteException {
            remoteAgent.onPageLeave(pageName, timestamp);
          }
        };

    runWhenConnected(call);
  }

  public void onEventWithoutParams(String eventId, final long timestamp) {
    RemoteCall call =
        new RemoteCall() {
          @Override
          public void invoke(IRemoteAgentInterface remoteAgent) throws RemoteException {
            remoteAgent.onEventWithoutParams(eventId, timestamp);
          }
        };

    runWhenConnected(call);
  }

  /**
   * The map reaches the proxy's writeMap as is.
   */
  public void onEvent(String eventId, HashMap<String, String> map, final long timestamp) {
    RemoteCall call =
        new RemoteCall() {
          @Override
          public void invoke(IRemoteAgentInterface remoteAgent) throws RemoteException {
            remoteAgent.onEvent(eventId, map, timestamp);
          }
        };

    runWhenConnected(call);
  }
}
