/*
 * Each registered task carries a set of policies; when a policy fires, every task whose set
 * contains it runs. All runs go through one daemon thread, so tasks never overlap and run in the
 * order they were registered. start listens for screen on and off, schedules one run after 3
 * seconds and a MAX_DELAY run every 60 seconds. Every twentieth recorded event fires MAX_COUNT,
 * and MAX_DELAY also fires once no resumed activity and no open page remain.
 */
package com.zennora.analytics.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zennora.analytics.AnalyticsSettings;
import com.zennora.analytics.report.ErrorLogger;

import java.util.AbstractMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs registered tasks on its own single background thread when their policies fire. The tasks
 * are SafeTasks, so none throws and stops the periodic run.
 */
public class TriggerScheduler {
  public enum TriggerPolicy {
    MAX_DELAY, MAX_COUNT, START_DELAY_3_SECONDS, PROCESS_START, SCREEN_ON, SCREEN_OFF
  }

  private static TriggerScheduler instance = new TriggerScheduler();
  private static final int EVENTS_PER_COUNT_RUN = 20;
  /**
   * A daemon thread, so it never keeps the process's JVM alive on its own.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
      runnable -> {
        Thread thread = new Thread(runnable, "zennora-trigger");
        thread.setDaemon(true);
        return thread;
      });
  /**
   * Copy-on-write lets register run while the thread is iterating; each loop sees a snapshot of
   * the tasks.
   */
  private final List<Map.Entry<Runnable, EnumSet<TriggerPolicy>>> tasks =
      new CopyOnWriteArrayList<Map.Entry<Runnable, EnumSet<TriggerPolicy>>>();
  private int recordedEvents;
  private int openActivities;
  private int openPages;

  public static TriggerScheduler getInstance() {
    return instance;
  }

  public void register(Runnable task, EnumSet<TriggerPolicy> policies) {
    tasks.add(new AbstractMap.SimpleEntry<Runnable, EnumSet<TriggerPolicy>>(task, policies));
  }

  public void start(Context context) {
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        fire(Intent.ACTION_SCREEN_ON.equals(intent.getAction())
            ? TriggerPolicy.SCREEN_ON : TriggerPolicy.SCREEN_OFF);
      }
    }, filter);
    executor.schedule(() -> runTasks(TriggerPolicy.START_DELAY_3_SECONDS), 3, TimeUnit.SECONDS);
    // Fixed delay means the next run starts 60 s after the previous one ends, so a slow upload
    // pushes later runs back.
    executor.scheduleWithFixedDelay(() -> runTasks(TriggerPolicy.MAX_DELAY), 60, 60, TimeUnit.SECONDS);
  }

  public void onFirstResume(Context context) {
    fire(TriggerPolicy.PROCESS_START);
  }

  /**
   * With realtimeDebug each event is sent as soon as it is recorded.
   */
  public synchronized void onEventRecorded() {
    // The 20th, 40th and 60th events fire MAX_COUNT; the count is never reset.
    if (++recordedEvents % EVENTS_PER_COUNT_RUN == 0) {
      fire(TriggerPolicy.MAX_COUNT);
    }
    if (AnalyticsSettings.realtimeDebug) {
      fire(TriggerPolicy.MAX_DELAY);
    }
  }

  public synchronized void onAppResume() {
    openActivities++;
  }

  public synchronized void onAppPause() {
    // Clamped so that an extra pause can't leave a negative count that would block later flushes.
    openActivities = Math.max(0, openActivities - 1);
    fireWhenNothingOpen();
  }

  public synchronized void onPageStart() {
    openPages++;
  }

  public synchronized void onPageEnd() {
    openPages = Math.max(0, openPages - 1);
    fireWhenNothingOpen();
  }

  /**
   * The user may be leaving the app, so pending work runs at once.
   */
  private void fireWhenNothingOpen() {
    if (openActivities == 0 && openPages == 0) {
      fire(TriggerPolicy.MAX_DELAY);
    }
  }

  /**
   * Runs every task once and waits a few seconds at most for them to finish.
   */
  public void onProcessKilled() {
    try {
      // Runs every task whatever its policies. Submitting to the executor puts this after any runs
      // already queued. If the 5 s wait times out, the caller returns and the tasks keep running
      // on the thread.
      executor.submit(() -> {
        for (Map.Entry<Runnable, EnumSet<TriggerPolicy>> task : tasks) {
          task.getKey().run();
        }
      }).get(5, TimeUnit.SECONDS);
    } catch (Exception e) {
      ErrorLogger.report(e);
    }
  }

  private void fire(TriggerPolicy policy) {
    // Returns at once; the run waits in the queue behind earlier ones.
    executor.execute(() -> runTasks(policy));
  }

  private void runTasks(TriggerPolicy policy) {
    for (Map.Entry<Runnable, EnumSet<TriggerPolicy>> task : tasks) {
      if (task.getValue().contains(policy)) {
        task.getKey().run();
      }
    }
  }
}
