/*
 * Bound service whose binder receives calls from other processes and hands each one directly to
 * the shared engine from WkAnalyticsAgent.getEngine, so remote and local events land in one place.
 * These calls bypass TaskExecutor's queue.
 */
package com.zennora.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Bound service that forwards events from other processes to the analytics engine.
 */
public class WkMultiProcessAgentService extends Service {

    /**
     * Created once per service instance and returned for every bind.
     */
    private final IBinder binder = new IRemoteAgentInterface.RemoteAgentStub() {
        @Override
        public void onResume(String page, long time) {
            WkAnalyticsAgent.getEngine().onResume(page, time);
        }

        @Override
        public void onPause(String page, long time) {
            WkAnalyticsAgent.getEngine().onPause(page, time);
        }

        @Override
        public void onPageEnter(String page, long time) {
            WkAnalyticsAgent.getEngine().onPageEnter(page, time);
        }

        @Override
        public void onPageLeave(String page, long time) {
            WkAnalyticsAgent.getEngine().onPageLeave(page, time);
        }

        @Override
        public void onEventWithoutParams(String event, long time) {
            // Makes the same engine call as onEvent with null params.
            WkAnalyticsAgent.getEngine().onEvent(event, null, time);
        }

        @Override
        public void onEvent(String event, Map params, long time) {
            // Null params become a parameterless event; a non-null map that is not a HashMap
            // matches neither branch, so no event is recorded.
            if (params == null) {
                WkAnalyticsAgent.getEngine().onEvent(event, null, time);
            } else if (params instanceof HashMap){
                WkAnalyticsAgent.getEngine().onEvent(event, params, time);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
