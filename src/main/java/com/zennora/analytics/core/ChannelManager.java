package com.zennora.analytics.core;

import android.content.Context;
import android.text.TextUtils;

/**
 * Holds the channel that each upload sends.
 */
public class ChannelManager {
  private static volatile String channel;

  /**
   * An empty channel falls back to the manifest's ZENNORA_CHANNEL.
   */
  public static void setChannel(String channelId, Context context) {
    channel = TextUtils.isEmpty(channelId) ? DeviceInfo.getChannelId(context) : channelId;
  }

  static String getChannel() {
    return channel;
  }
}
