/*
 * Runs one blink step for the Audio102398 current-time label. It sets visibility from blinkVisible
 * and then inverts the flag, so successive runs toggle; it does nothing while the label is null.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.view.View;

final class SecondaryBlinkRunnable implements Runnable {
    final Audio102398 audio;

    SecondaryBlinkRunnable(Audio102398 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.timeCurrentView != null) {
            if (audio.blinkVisible) {
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the label's layout space.
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            audio.blinkVisible = !audio.blinkVisible;
        }
    }
}
