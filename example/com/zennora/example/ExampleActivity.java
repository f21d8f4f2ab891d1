package com.zennora.example;

import android.app.Activity;
import android.os.Bundle;

import com.zennora.analytics.WkAnalyticsAgent;
import com.zennora.analytics.WkAnalyticsConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * A game's activity using the SDK: starts it, reports its resume and pause, a page, a custom event
 * with parameters and one payment, and ends the process's session when destroyed.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WkAnalyticsAgent.startWithConfigure(new WkAnalyticsConfig(this, "example-app",
                "0123456789abcdef", "fedcba9876543210", "example-md5-key", "example-channel"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        WkAnalyticsAgent.onResume(this);
        WkAnalyticsAgent.onPageStart("menu");
        Map<String, String> params = new HashMap<>();
        params.put("level", "2");
        WkAnalyticsAgent.onEvent("level up", params);
        WkAnalyticsAgent.onPayStart("order-1", 9.5, "gem", 3, 1);
    }

    @Override
    protected void onPause() {
        WkAnalyticsAgent.onPageEnd("menu");
        WkAnalyticsAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        WkAnalyticsAgent.onKillProcess(this);
        super.onDestroy();
    }
}
