/*
 * Updates the Audio102398 seek bar and current-time label from the service position. It reposts
 * the screen's progressUpdater after 1000 ms only while the service reports playing, so stopping
 * or pausing ends the cycle.
 */
package net.ixvoro.abuhanzalah.chilat;

final class SecondaryProgressUpdateRunnable implements Runnable {
    final Audio102398 audio;

    SecondaryProgressUpdateRunnable(Audio102398 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                int position = audio.audioService.getCurrentPosition();
                // -1 stands for no known position: the label falls back to "0:00" and the bar is
                // set to -1.
                if (position != -1) {
                    audio.seekBar.setProgress(position);
                    audio.setTimeCurrent(TimeFormatter.format(position));
                } else {
                    audio.seekBar.setProgress(position);
                    audio.setTimeCurrent("0:00");
                }
                if (audio.audioService.isPlaying()) {
                    // The field, not this instance, is posted, so the loop continues only with
                    // whatever runnable progressUpdater holds.
                    audio.seekBar.postDelayed(audio.progressUpdater, 1000);
                    return;
                }
                return;
            }
        }
    }
}
