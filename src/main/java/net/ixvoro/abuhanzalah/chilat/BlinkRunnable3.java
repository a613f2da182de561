package net.ixvoro.abuhanzalah.chilat;

/**
 * Toggles the current-time label once per call. It does not repost itself.
 */
final class BlinkRunnable3 implements Runnable {
    final Audio102394 audio;

    BlinkRunnable3(Audio102394 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        boolean nextVisible = false;
        if (audio.timeCurrentView != null) {
            if (audio.blinkVisible) {
                // 0 is View.VISIBLE.
                audio.timeCurrentView.setVisibility(0);
            } else {
                // 4 is View.INVISIBLE, which keeps the label's layout space.
                audio.timeCurrentView.setVisibility(4);
            }
            if (!audio.blinkVisible) {
                nextVisible = true;
            }
            audio.blinkVisible = nextVisible;
        }
    }
}
