/*
 * Scrolls the track-info view to x 0 and the saved trackInfoScrollY, reading that offset when run
 * rather than when constructed.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.ScrollView;

final class ScrollToLastRunnable2 implements Runnable {

    final Audio102403 audio;
    final ScrollView view;

    ScrollToLastRunnable2(Audio102403 audio, ScrollView scrollView) {
        this.audio = audio;
        this.view = scrollView;
    }

    @Override
    public final void run() {
        this.view.scrollTo(0, this.audio.trackInfoScrollY);
    }
}
