/*
 * Copies the service's position to the seek bar and the time label, then reposts the activity's
 * positionUpdater one second later while the service is playing. The loop therefore stops once
 * playback halts.
 */
package net.ixvoro.abuhanzalah.chilat;

final class ProgressUpdateRunnable implements Runnable {
  final Audio102381 audio;

  ProgressUpdateRunnable(Audio102381 a) {
    this.audio = a;
  }

  @Override
  public final void run() {
    if (audio.audioService != null) {
      if (audio.seekBar != null) {
        int value = audio.audioService.getCurrentPosition();
        // A position of -1 is still passed to the seek bar unchanged, but the label shows 0:00
        // instead of a formatted -1.
        if (value != -1) {
          audio.seekBar.setProgress(value);
          audio.setCurrentTime(TimeFormatter.format(value));
        } else {
          audio.seekBar.setProgress(value);
          audio.setCurrentTime("0:00");
        }
        if (audio.audioService.isPlaying()) {
          audio.seekBar.postDelayed(audio.positionUpdater, 1000L);
        }
      }
    }
  }
}
