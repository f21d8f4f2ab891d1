package com.zennora.analytics;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Process and manifest checks for the engine.
 */
class ProcessUtils {
  static boolean isMainProcess(Context context) {
    return Application.getProcessName().equals(context.getApplicationInfo().processName);
  }

  static boolean isAgentServiceConfigured(Context context) {
    try {
      context.getPackageManager().getServiceInfo(
          new ComponentName(context, WkMultiProcessAgentService.class),
          PackageManager.MATCH_DISABLED_COMPONENTS);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * The service is declared disabled, so other processes can bind it only once the main engine is
   * set up.
   */
  static void prepareMainProcess(Context context) {
    context.getPackageManager().setComponentEnabledSetting(
        new ComponentName(context, WkMultiProcessAgentService.class),
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP);
  }

  /**
   * Keeps a custom event ID to one segment, for example "level up" becomes "level_up".
   */
  static String normalizeEventId(String eventId) {
    return eventId.replaceAll("[\\s./|]+", "_");
  }
}
