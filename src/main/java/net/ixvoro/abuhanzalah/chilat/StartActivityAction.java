/*
 * Holds the activity and intent until run, so the start can be deferred; the activity stays
 * referenced for as long as the action is.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; {@link AdController} runs it.
 */
final class StartActivityAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    StartActivityAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
