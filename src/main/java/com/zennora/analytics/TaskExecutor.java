/*
 * Runs SafeTask work serially on one background thread, so queued analytics calls execute in the
 * order they were submitted.
 */
package com.zennora.analytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TaskExecutor {

    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    static synchronized void execute(SafeTask task) {
        try {
            // Replaces a shut-down executor; synchronized so two callers can't both replace it or
            // submit to a stale one.
            if (executor.isShutdown()) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.execute(task);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
