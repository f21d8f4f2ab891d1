/*
 * Holds process-wide static switches that the public agent's setters and the config constructor
 * write, and that ServerUrls reads (DEBUG and overseasMode) to pick a host.
 */
package com.zennora.analytics;

import android.util.Log;

public class AnalyticsSettings {

    // 是否开启 Debug 模式，开启后使用测试服务器
    public static boolean DEBUG = false;
    public static boolean crashCaptureEnabled = true;
    static int logLevel = Log.VERBOSE;
    static boolean activityDurationEnabled = true;
    public static boolean uploadEnabled = true;
    public static boolean overseasMode = false;
    public static boolean highPrivacy = false;
    public static boolean realtimeDebug = false;
    /**
     * Only non-negative values reach this through setSessionContinueMillis; the default is 30000
     * ms, thirty seconds.
     */
    public static long sessionContinueMillis = 30000L;
    public static double sampleRatio = 0;
    public static double priceScale = 0.0f;

}
