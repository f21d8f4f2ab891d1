/*
 * Static public facade for the single-process analytics engine. Each tracking method validates its
 * input on the caller thread, takes the timestamp there, and hands the work to TaskExecutor, so
 * the shared AnalyticsAgent handles calls one at a time in submission order; onKillProcess instead
 * runs inline. Payment and item helpers build string maps under $-prefixed event ids and go
 * through onEvent. Settings methods write AnalyticsSettings directly without queueing.
 */
package com.zennora.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zennora.analytics.report.ErrorLogger;

import java.util.HashMap;
import java.util.Map;

public class WkAnalyticsAgent {

    /**
     * One engine shared by this facade and, through getEngine, by the multi-process service, so
     * both paths feed the same state.
     */
    private static AnalyticsAgent engine = new AnalyticsAgent();

    public static void startWithConfigure(final WkAnalyticsConfig config) {
        if (config == null) {
            Log.e("WkAnalyticsAgent", "config is null");
            return;
        }
        // Initialization is queued like every other call, so events submitted after this method
        // returns run after initialize on the same thread.
        TaskExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                engine.initialize(config);
            }
        });
    }

    public static void onPause(Activity activity) {
        if (activity == null) {
            Log.e("WkAnalyticsAgent", "onPause activity is null");
            return;
        }
        // The key is the activity's canonical class name, built the same way in onResume so the
        // engine sees matching keys; local and anonymous classes have a null canonical name.
        final String key = activity.getClass().getCanonicalName();
        // Captured now rather than when the task runs, so time spent waiting in the queue doesn't
        // shift the recorded time.
        final long millis = System.currentTimeMillis();
        TaskExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                engine.onPause(key, millis);
            }
        });
    }

    public static void onResume(Activity activity) {
        if (activity == null) {
            Log.e("WkAnalyticsAgent", "onResume activity is null");
            return;
        }
        final String key = activity.getClass().getCanonicalName();
        final long millis = System.currentTimeMillis();
        TaskExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                engine.onResume(key, millis);
            }
        });
    }

    public static void onPageStart(final String pageName) {
        // TextUtils.isEmpty rejects both null and "" here.
        if (TextUtils.isEmpty(pageName)) {
            Log.w("WkAnalyticsAgent", "onPageStart page is null");
            return;
        }
        final long millis = System.currentTimeMillis();
        TaskExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                engine.onPageEnter(pageName, millis);
            }
        });
    }

    public static void onPageEnd(final String pageName) {
        if (TextUtils.isEmpty(pageName)) {
            Log.w("WkAnalyticsAgent", "onPageEnd page is null");
            return;
        }
        final long millis = System.currentTimeMillis();
        TaskExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                engine.onPageLeave(pageName, millis);
            }
        });
    }

    public static void onKillProcess(Context context) {
        // Runs synchronously on the caller thread, not through the queue; any throwable is passed
        // to ErrorLogger instead of propagating.
        try {
            engine.onKillProcess(context);
        } catch (Throwable e) {
            ErrorLogger.report(e);
        }
    }

    public static void onEvent(final String funId) {
        if (TextUtils.isEmpty(funId)) {
            Log.w("WkAnalyticsAgent", "onEvent funId is null");
            return;
        }
        final long millis = System.currentTimeMillis();
        TaskExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                engine.onEvent(funId, null, millis);
            }
        });
    }

    public static void onEvent(final String funId, final Map<String, String> map) {
        if (TextUtils.isEmpty(funId)) {
            Log.w("WkAnalyticsAgent", "onEvent funId is null");
            return;
        }
        final long millis = System.currentTimeMillis();
        TaskExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                // The caller's map is captured by reference, so changes made to it before the task
                // runs are seen by the engine.
                engine.onEvent(funId, map, millis);
            }
        });
    }

    public static void onPayStart(String orderId, double cash, String item, int number, int source) {
        // Negative cash or an empty orderId drops the call silently, without the log the core
        // methods write; item may be null and is stored as is.
        if (cash < 0 || TextUtils.isEmpty(orderId)) {
            return;
        }
        Map<String, String> map = new HashMap(5);
        // Numbers are stored as strings: cash 9.5, number 2 and source 1 become "9.5", "2" and
        // "1".
        map.put("cash", Double.toString(cash));
        map.put("item", item);
        map.put("number", number + "");
        map.put("source", source + "");
        map.put("orderId", orderId);
        // Going through onEvent gives the same timestamping and queueing as a custom event.
        onEvent("$pay", map);
    }

    public static void onPaySuccess(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            return;
        }
        Map<String, String> map = new HashMap(1);
        map.put("orderId", orderId);
        onEvent("$paysuccess", map);
    }

    public static void onPayCancel(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            return;
        }
        Map<String, String> map = new HashMap(1);
        map.put("orderId", orderId);
        onEvent("$paycancel", map);
    }

    public static void onPayError(String orderId, String information) {
        if (TextUtils.isEmpty(orderId)) {
            return;
        }
        Map<String, String> map = new HashMap(2);
        map.put("orderId", orderId);
        map.put("label", information);
        onEvent("$payerror", map);
    }

    public static void onCharge(double cash) {
        // Zero is accepted; only negative amounts are dropped.
        if (cash < 0) {
            return;
        }
        Map<String, String> map = new HashMap(1);
        map.put("amount", Double.toString(cash));
        onEvent("$charge", map);
    }

    public static void onReward(double cash, String reason) {
        if (cash < 0) {
            return;
        }
        Map<String, String> map = new HashMap(2);
        map.put("reason", reason);
        map.put("amount", Double.toString(cash));
        onEvent("$reward", map);
    }

    public static void onPurchase(String item, int number, double price) {
        if (TextUtils.isEmpty(item) || price < 0) {
            return;
        }
        Map<String, String> map = new HashMap(3);
        map.put("item", item);
        map.put("number", number + "");
        map.put("amount", Double.toString(price));
        onEvent("$purchase", map);
    }

    public static void onUse(String item, int number) {
        // Only item is validated; number is recorded whatever its sign.
        if (TextUtils.isEmpty(item)) {
            return;
        }
        Map<String, String> map = new HashMap(2);
        map.put("item", item);
        map.put("number", number + "");
        onEvent("$use", map);
    }

    public static void setSessionContinueMillis(long millis) {
        // A negative value is ignored and the previous setting kept; zero is accepted.
        if (millis < 0) {
            return;
        }
        AnalyticsSettings.sessionContinueMillis = millis;
    }

    public static void openActivityDurationTrack(boolean enable) {
        AnalyticsSettings.activityDurationEnabled = enable;
    }

    public static void setDebugMode(boolean isOpenDebug) {
        // Turning debug on also turns realtimeDebug on, and turning it off clears both; call
        // setRealtimeDebug afterwards to set it on its own.
        AnalyticsSettings.DEBUG = isOpenDebug;
        AnalyticsSettings.realtimeDebug = isOpenDebug;
    }

    public static boolean isDebugEnable() {
        return AnalyticsSettings.DEBUG;
    }

    public static void setRealtimeDebug(boolean isRealtimeDebug) {
        AnalyticsSettings.realtimeDebug = isRealtimeDebug;
    }

    public static boolean isRealtimeDebugEnable() {
        return AnalyticsSettings.realtimeDebug;
    }

    public static void setCatchUncaughtExceptions(boolean isCatchException) {
        AnalyticsSettings.crashCaptureEnabled = isCatchException;
    }

    public static boolean isCrashEnable() {
        return AnalyticsSettings.crashCaptureEnabled;
    }

    public static String sdkVersion() {
        return "2.0.17.3";
    }

    /**
     * Package-private access used by WkMultiProcessAgentService to forward remote calls to this
     * same engine.
     */
    static AnalyticsAgent getEngine() {
        return engine;
    }

    public static void setHighPrivacy(boolean highPrivacy) {
        AnalyticsSettings.highPrivacy = highPrivacy;
    }
}
