/*
 * Builds the event-collection and crash endpoints from static settings. The host is chosen by
 * overseasMode and then overridden by DEBUG, while both the path suffix and the event code follow
 * the HTTPS flag from ComponentInitializer, so a URL and its code stay paired.
 */
package com.zennora.analytics;

import com.zennora.analytics.core.ComponentInitializer;

public class ServerUrls {

    public static String getEventUrl() {
        String serverPath = "http://collect.example";
        if (AnalyticsSettings.overseasMode) {
            serverPath = "https://collect-intl.example";
        }
        // DEBUG is checked after overseasMode so a test host always wins: with DEBUG and
        // overseasMode both true the result is the international test host, whatever was assigned
        // above.
        if (AnalyticsSettings.DEBUG) {
            serverPath = "http://collect-test.example";
            if (AnalyticsSettings.overseasMode) {
                serverPath = "http://collect-intl-test.example";
            }
        }
        if (ComponentInitializer.getInstance().isHttpsUpload()) {
            return String.format("%s%s", serverPath, "/dc/fa.sec");
        } else {
            return String.format("%s%s", serverPath, "/dc/fa.scmd");
        }
    }

    public static String getCurrentEventCode() {

        return  getEventCode(ComponentInitializer.getInstance().isHttpsUpload());
    }

    /**
     * Same true/false split as the path choice in getEventUrl: true pairs with the .sec path,
     * false with the .scmd path.
     */
    public static String getEventCode(boolean isHttpsUpload) {
        if (isHttpsUpload) {
            return "00500103";
        } else {
            return "00500101";
        }
    }

    /**
     * Fixed host; DEBUG, overseasMode and the HTTPS flag have no effect here.
     */
    public static String getCrashUrl() {
        String crashPath = "http://crash-report.example";
        return String.format("%s%s", crashPath, "/dc/fa.do");
    }

}
