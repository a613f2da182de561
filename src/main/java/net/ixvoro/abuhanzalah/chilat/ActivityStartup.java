/*
 * Gives the dashboard an empty static creation hook that it can call unconditionally.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Activity;

/**
 * Start-up hook of the dashboard. Nothing in this build needs a start-up step.
 */
final class ActivityStartup {
    static void onCreate(Activity activity) {
    }
}
