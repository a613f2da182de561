/*
 * Scrolls the given view to the track-info vertical offset, reading trackInfoScrollY when run
 * rather than when constructed.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
    final Audio102394 audio;
    final ScrollView scrollView;

    ScrollToPositionRunnable2(Audio102394 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
