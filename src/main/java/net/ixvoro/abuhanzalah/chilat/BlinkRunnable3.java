/*
 * Runs one blink step for the current-time label. It shows or hides the label according to
 * blinkVisible, then inverts the flag, so repeated runs alternate; a null label makes it a no-op.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.view.View;

final class BlinkRunnable3 implements Runnable {
    final Audio102394 audio;

    BlinkRunnable3(Audio102394 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // nextVisible ends up as the negation of blinkVisible.
        boolean nextVisible = false;
        if (audio.timeCurrentView != null) {
            if (audio.blinkVisible) {
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the label's layout space.
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            if (!audio.blinkVisible) {
                nextVisible = true;
            }
            audio.blinkVisible = nextVisible;
        }
    }
}
