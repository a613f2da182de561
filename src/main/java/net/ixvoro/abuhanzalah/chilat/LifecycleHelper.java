/*
 * Static hooks that each screen calls from its matching lifecycle callback, with onCreate also
 * taking the ad container; every body is empty, so the calls need no order and have no effect.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad and analytics lifecycle hub, which is not part of this build: the screens
 * hand it their lifecycle and their ad container, and no ad or analytics service runs.
 */
final class LifecycleHelper {
    static void onCreate(Activity activity, LinearLayout adContainer) {
    }

    static void onStart(Activity activity) {
    }

    static void onRestart() {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }
}
