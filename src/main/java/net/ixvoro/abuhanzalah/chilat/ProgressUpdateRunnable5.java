/*
 * Pushes the service's current position into the seek bar and the time label. A position of -1
 * sets the progress to -1 and shows 0:00. positionUpdater is posted again after 1000 ms only while
 * the service is playing, and nothing happens without a service or a seek bar.
 */
package net.ixvoro.abuhanzalah.chilat;

final class ProgressUpdateRunnable5 implements Runnable {

    final Audio102404 audio;

    ProgressUpdateRunnable5(Audio102404 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                int position = this.audio.audioService.getCurrentPosition();
                if (position != -1) {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.audio.seekBar.setProgress(position);
                    this.audio.setCurrentTime("0:00");
                }
                if (this.audio.audioService.isPlaying()) {
                    this.audio.seekBar.postDelayed(this.audio.positionUpdater, 1000L);
                    return;
                }
                return;
            }
        }
    }
}
