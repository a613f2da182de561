/*
 * Each run makes timeCurrentView visible or invisible according to blinkVisible and then inverts
 * the flag, so repeated runs alternate. A null view skips the run and leaves the flag unchanged.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.view.View;

final class BlinkRunnableAlt implements Runnable {
    final Audio102384 activity;

    BlinkRunnableAlt(Audio102384 activity) {
        this.activity = activity;
    }

    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.blinkVisible)
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            else
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
