package com.zennora.analytics.core;

import android.content.Context;

import com.zennora.analytics.SafeTask;

/**
 * Records one "$start" event with the device's fixed facts when the process starts. Later runs, such
 * as the one when the process is killed, record nothing.
 */
public class ProcessStartListener extends SafeTask {
  private boolean recorded;

  /**
   * The facts come from DeviceInfo, which the engine inits first.
   */
  public ProcessStartListener(Context context) {
  }

  @Override
  public synchronized void execute() {
    if (recorded) {
      return;
    }
    recorded = true;
    DeviceInfo deviceInfo = DeviceInfo.getInstance();
    EventCollector.getInstance().record("$start", deviceInfo.getFixedInfo(),
        PageTracker.getInstance().getSessionId(), System.currentTimeMillis(),
        deviceInfo.getDeviceState());
  }
}
