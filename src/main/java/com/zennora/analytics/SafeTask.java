/*
 * Runs execute and reports any Throwable to ErrorLogger instead of letting it escape run.
 */
package com.zennora.analytics;

import com.zennora.analytics.report.ErrorLogger;

public abstract class SafeTask implements Runnable {
  public abstract void execute();

  @Override
  public void run() {
    try {
      execute();
    } catch (Throwable e) {
      ErrorLogger.report(e);
    }
  }
}
