/*
 * Caches the package name, app version, OS release and model once at init, and reads the active
 * network each time getDeviceState is called. init must run before getDeviceState, which uses the
 * stored context. getFixedInfo hands out a copy, so a caller such as the "$start" event can't
 * change the cache. The static helpers read manifest meta-data and need no init.
 */
package com.zennora.analytics.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Facts about the app and the device: the fixed ones read once at init, the network type on each
 * call.
 */
public class DeviceInfo {
  private static DeviceInfo instance = new DeviceInfo();
  private Context context;
  private final Map<String, String> fixedInfo = new HashMap<String, String>();

  public static DeviceInfo getInstance() {
    return instance;
  }

  public synchronized void init(Context context) {
    this.context = context;
    fixedInfo.put("package", context.getPackageName());
    try {
      fixedInfo.put("appVersion",
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
    } catch (PackageManager.NameNotFoundException e) {
      // Even when the version can't be read, the key is still stored, with a null value.
      fixedInfo.put("appVersion", null);
    }
    fixedInfo.put("os", Build.VERSION.RELEASE);
    fixedInfo.put("model", Build.MODEL);
  }

  synchronized Map<String, String> getFixedInfo() {
    // The copy is made under the same lock as init, so it never sees a half-filled map.
    return new HashMap<String, String>(fixedInfo);
  }

  /**
   * "wifi", "mobile" or "none", stored with each event.
   */
  public String getDeviceState() {
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = manager.getActiveNetworkInfo();
    // No active network, or one not yet connected, counts as "none". Any other connected type,
    // such as ethernet, is reported as "mobile".
    if (network == null || !network.isConnected()) {
      return "none";
    }
    return network.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
  }

  public static String getAppId(Context context) {
    return getMetaData(context, "ZENNORA_APPID");
  }

  public static String getChannelId(Context context) {
    return getMetaData(context, "ZENNORA_CHANNEL");
  }

  private static String getMetaData(Context context, String key) {
    try {
      Bundle metaData = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
      Object value = metaData == null ? null : metaData.get(key);
      // Meta-data values may be numbers, so every value is turned into a string. For example, an
      // integer channel 42 becomes "42", and a missing key gives null.
      return value == null ? null : String.valueOf(value);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
