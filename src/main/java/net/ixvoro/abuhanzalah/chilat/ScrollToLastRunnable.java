/*
 * Scrolls the view to the activity's saved vertical position when run, with the horizontal offset
 * at zero.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.ScrollView;

final class ScrollToLastRunnable implements Runnable {

    private final Audio102398 activity;
    private final ScrollView scrollView;

    ScrollToLastRunnable(Audio102398 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override public final void run() {
        scrollView.scrollTo(0, activity.scrollPosition);
    }
}
