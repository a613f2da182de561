/*
 * Restores a vertical scroll offset on a ScrollView when posted as a Runnable, taking the offset
 * from the activity's scrollPosition field.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.ScrollView;

final class Audio102399_ScrollToRunnable implements Runnable {

    private final Audio102399 activity;
    private final ScrollView scrollView;

    Audio102399_ScrollToRunnable(Audio102399 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    /**
     * Scrolls vertically only, using scrollPosition as it is when run rather than when
     * constructed.
     */
    @Override public final void run() {
        scrollView.scrollTo(0, activity.scrollPosition);
    }
}
