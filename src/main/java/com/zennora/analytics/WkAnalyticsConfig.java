/*
 * Carries the app identity and key strings into the engine's initialize call. All constructors
 * chain to the seven-argument one, which keeps the application context and, as a side effect,
 * writes overseasMode into AnalyticsSettings and turns uploads off when it is true. isValid checks
 * that the strings are usable, falling back to DeviceInfo for the app and channel ids.
 */
package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.zennora.analytics.core.DeviceInfo;

public class WkAnalyticsConfig {

    public String mAppId;
    public String mChannelId;
    public String mAESKey;
    public String mAESIV;
    public String mMD5Key;
    /**
     * Application context rather than the one passed in, so holding the config doesn't keep an
     * activity alive.
     */
    Context appContext;

    public WkAnalyticsConfig(Context context, String appId, String aesKey, String ivString, String md5Key) {
        this(context, appId, aesKey, ivString, md5Key, false);
    }

    public WkAnalyticsConfig(Context context, String appId, String aesKey, String ivString, String md5Key, String channelId) {
        this(context, appId, aesKey, ivString, md5Key, channelId, false);
    }

    public WkAnalyticsConfig(Context context, String appId, String aesKey, String ivString, String md5Key, boolean overseasMode) {
        this(context, appId, aesKey, ivString, md5Key, null, overseasMode);
    }

    public WkAnalyticsConfig(Context context, String appId, String aesKey, String ivString, String md5Key, String channelId, boolean overseasMode) {
        appContext = context.getApplicationContext();
        mAppId = appId;
        mAESKey = aesKey;
        mAESIV = ivString;
        mMD5Key = md5Key;
        mChannelId = channelId;
        // Each construction overwrites the global flag, so the last config built decides; passing
        // false doesn't turn back on uploads that were switched off earlier.
        AnalyticsSettings.overseasMode = overseasMode;
        // 国外版默认关闭上传
        if (overseasMode) {
            AnalyticsSettings.uploadEnabled = false;
        }
    }

    boolean isValid() {
        // Example: mAppId null but DeviceInfo supplies an app id, a channel id given, and all
        // three keys non-empty gives true; any empty key gives false whatever the ids.
        return !((TextUtils.isEmpty(mAppId) && TextUtils.isEmpty(DeviceInfo.getAppId(appContext)))
                || (TextUtils.isEmpty(mChannelId) && TextUtils.isEmpty(DeviceInfo.getChannelId(appContext))))
                && !TextUtils.isEmpty(mAESKey)
                && !TextUtils.isEmpty(mAESIV)
                && !TextUtils.isEmpty(mMD5Key);
    }
}
