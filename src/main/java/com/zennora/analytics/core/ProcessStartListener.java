package com.zennora.analytics.core;

import android.content.Context;

import com.zennora.analytics.SafeTask;

/**
 * Records one "$start" event with the device's fixed facts when the process starts.
 */
public class ProcessStartListener extends SafeTask {
  /**
   * The facts come from DeviceInfo, which the engine inits first.
   */
  public ProcessStartListener(Context context) {
  }

  @Override
  public void execute() {
    DeviceInfo deviceInfo = DeviceInfo.getInstance();
    EventCollector.getInstance().record("$start", deviceInfo.getFixedInfo(),
        PageTracker.getInstance().getSessionId(), System.currentTimeMillis(),
        deviceInfo.getDeviceState());
  }
}
