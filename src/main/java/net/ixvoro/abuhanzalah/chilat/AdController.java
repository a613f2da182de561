/*
 * Provides static ad hooks: reset does nothing, and execute runs the given action synchronously on
 * the calling thread.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Activity;

/**
 * Stand-in for the ad service's interstitial controller, which is not part of this build: no ad is
 * shown, and the action runs at once.
 */
final class AdController {
    static void reset() {
    }

    static void execute(Activity activity, Runnable action) {
        action.run();
    }
}
