/*
 * Flips the blink view on each run: the stored flag is applied first and then inverted, so the
 * next run shows the opposite state.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.view.View;

final class BlinkRunnable4 implements Runnable {

    private final Audio102399 activity;

    BlinkRunnable4(Audio102399 activity) {
        this.activity = activity;
    }

    @Override public final void run() {
        if (activity.blinkView != null) {
            if (activity.blinkVisible) {
                activity.blinkView.setVisibility(View.VISIBLE);
            } else {
                activity.blinkView.setVisibility(View.INVISIBLE);
            }

            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
