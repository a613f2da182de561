/*
 * Toggles the current-time view between visible and invisible on each run, then flips blinkVisible
 * so that consecutive runs alternate. Nothing happens while the view is null.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
    final Audio102383 activity;

    BlinkRunnable2(Audio102383 activity) {
        this.activity = activity;
    }

    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.blinkVisible)
                activity.currentTimeView.setVisibility(View.VISIBLE);
            else
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
