/*
 * Each run shows or hides currentTimeView according to blinkVisible and then flips that flag, so
 * successive runs alternate between visible and invisible. With no view set, the flag is left
 * unchanged.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.view.View;

final class BlinkRunnable6 implements Runnable {

    final Audio102404 audio;

    BlinkRunnable6(Audio102404 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        boolean nextVisible = false;
        if (this.audio.currentTimeView != null) {
            if (this.audio.blinkVisible) {
                this.audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            if (!this.audio.blinkVisible) {
                nextVisible = true;
            }
            this.audio.blinkVisible = nextVisible;
        }
    }
}
