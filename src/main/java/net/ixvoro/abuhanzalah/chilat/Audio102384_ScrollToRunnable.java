/*
 * Runnable that scrolls a given ScrollView to the activity's trackInfoScrollY. The offset is read
 * when run executes rather than when the runnable is built, so a later change to the field still
 * takes effect.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.ScrollView;

final class Audio102384_ScrollToRunnable implements Runnable {
    final Audio102384 activity;
    final ScrollView scrollView;

    Audio102384_ScrollToRunnable(Audio102384 activity, ScrollView scrollview) {
        this.activity = activity;
        scrollView = scrollview;
    }

    /**
     * Restores the saved vertical offset. The horizontal position always resets to 0.
     */
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
