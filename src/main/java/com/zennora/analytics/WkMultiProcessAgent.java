package com.zennora.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * WkMultiProcessAgent provides interfaces to record events in single process and multi process application
 */
public class WkMultiProcessAgent {

    private static final RemoteAgentClient engine = new RemoteAgentClient();

    /**
     * start multi process event collection
     */
    public static void startWithContext(Context context) {
        // The context must be non-null, and only its application context is captured.
        final Context appContext = context.getApplicationContext();
        TaskExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                engine.start(appContext);
            }
        });
    }

    public static void onResume(Activity activity) {
        if (activity != null) {
            // A null activity is ignored without logging. The timestamp is taken now, before
            // queuing.
            trackResume(activity.getClass().getCanonicalName(), System.currentTimeMillis());
        }
    }

    /**
     * The track methods take an explicit time, so callers can record when something happened
     * rather than when the task runs.
     */
    static void trackResume(final String page, final long time) {
        TaskExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                engine.onResume(page, time);
            }
        });
    }

    public static void onPause(Activity activity) {
        if (activity != null) {
            trackPause(activity.getClass().getCanonicalName(), System.currentTimeMillis());
        }
    }

    static void trackPause(final String page, final long time) {
        TaskExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                engine.onPause(page, time);
            }
        });
    }

    public static void onPageStart(String page) {
        if (!TextUtils.isEmpty(page)) {
            trackPageStart(page, System.currentTimeMillis());
        }
    }

    static void trackPageStart(final String page, final long time) {
        TaskExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                engine.onPageEnter(page, time);
            }
        });
    }

    public static void onPageEnd(final String page) {
        if (!TextUtils.isEmpty(page)) {
            trackPageEnd(page, System.currentTimeMillis());
        }
    }

    static void trackPageEnd(final String page, final long time) {
        TaskExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                engine.onPageLeave(page, time);
            }
        });
    }

    public static void onEvent(String funId) {
        if (!TextUtils.isEmpty(funId)) {
            trackEvent(funId, System.currentTimeMillis());
        }
    }

    /**
     * Events without parameters travel as onEventWithoutParams, which the service turns into an
     * event with null params.
     */
    static void trackEvent(final String funId, final long time) {
        TaskExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                engine.onEventWithoutParams(funId, time);
            }
        });
    }

    public static void onEvent(String funId, Map<String, String> map) {
        if (!TextUtils.isEmpty(funId)) {
            trackEventWithParams(funId, map, System.currentTimeMillis());
        }
    }

    static void trackEventWithParams(final String eventId, final Map<String, String> params, final long time) {
        TaskExecutor.execute(new SafeTask() {
            @Override
            public void execute() {
                // The params are copied into a HashMap because the service forwards only HashMap
                // instances and drops other Map types. The copy happens when the task runs, not at
                // call time. Null params stay null, an event without parameters.
                engine.onEvent(eventId, params == null ? null : new HashMap<>(params), time);
            }
        });
    }
}
