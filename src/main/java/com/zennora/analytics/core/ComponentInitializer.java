/*
 * Holds the SDK config and app ID for the whole process and turns a JSON payload into one signed
 * form POST. init must run before post, which reads the AES key and IV, the MD5 key and the app ID
 * that init stored. If the config has no app ID, init reads it from the manifest. post encrypts
 * and hex-encodes the JSON, signs appId, st, ed and the MD5 key, and returns true only for HTTP
 * 200.
 */
package com.zennora.analytics.core;

import android.content.Context;
import android.text.TextUtils;

import com.zennora.analytics.AnalyticsSettings;
import com.zennora.analytics.WkAnalyticsConfig;
import com.zennora.analytics.common.log.LogUtil;
import com.zennora.analytics.report.ErrorLogger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the config and is the one place that encrypts, signs and posts a payload.
 */
public class ComponentInitializer {
  private static ComponentInitializer instance = new ComponentInitializer();
  private volatile WkAnalyticsConfig config;
  private volatile String appId;

  public static ComponentInitializer getInstance() {
    return instance;
  }

  public void init(Context context, WkAnalyticsConfig config) {
    this.config = config;
    this.appId = TextUtils.isEmpty(config.mAppId) ? DeviceInfo.getAppId(context) : config.mAppId;
  }

  /**
   * True when ServerUrls picks the https event host: overseas mode without DEBUG.
   */
  public boolean isHttpsUpload() {
    return AnalyticsSettings.overseasMode && !AnalyticsSettings.DEBUG;
  }

  String getAppId() {
    return appId;
  }

  /**
   * Posts the JSON encrypted as "ed" and signed; pid is left out when null. True only on HTTP 200.
   */
  boolean post(String url, String pid, String json) {
    HttpURLConnection connection = null;
    try {
      // The same millisecond timestamp is sent as st and hashed into sign.
      String st = String.valueOf(System.currentTimeMillis());
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE,
          new SecretKeySpec(config.mAESKey.getBytes(StandardCharsets.UTF_8), "AES"),
          new IvParameterSpec(config.mAESIV.getBytes(StandardCharsets.UTF_8)));
      // PKCS5 padding rounds the plaintext up to whole 16-byte blocks, so 20 bytes of JSON become
      // 32 bytes of ciphertext and 64 hex characters in ed.
      String ed = hex(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
      String sign = hex(MessageDigest.getInstance("MD5")
          .digest((appId + st + ed + config.mMD5Key).getBytes(StandardCharsets.UTF_8)));
      // Only appId is URL-encoded. st holds only digits and ed and sign only hex, so they need no
      // encoding, and pid is inserted as given.
      String body = "appId=" + URLEncoder.encode(appId, "UTF-8")
          + (pid == null ? "" : "&pid=" + pid) + "&st=" + st + "&ed=" + ed + "&sign=" + sign;

      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      int code = connection.getResponseCode();
      LogUtil.debug("post " + url + " answered " + code);
      return code == 200;
    } catch (Throwable e) {
      ErrorLogger.report(e);
      return false;
    } finally {
      // Runs on success and on failure; connection stays null when building the body threw.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    for (byte b : bytes) {
      // Formatting a Byte with %02x treats it as unsigned, so -1 becomes "ff" and 10 becomes "0a";
      // every byte yields exactly two characters.
      builder.append(String.format("%02x", b));
    }
    return builder.toString();
  }
}
