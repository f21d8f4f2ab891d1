package com.zennora.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Android's part for the example: creates, resumes, pauses and destroys ExampleActivity.
 * Run it as the README says, with the collect server stand-in listening.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws InterruptedException {
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity.pause().stop();
        // The app stays in the background a moment before its process is ended.
        Thread.sleep(1000);
        activity.destroy();
    }
}
