/*
 * Sets the seek bar and position label from the player's position, with -1 shown as 0:00. It
 * reposts the progress updater one second later only while playing, so the loop ends once playback
 * stops.
 */
package net.ixvoro.abuhanzalah.chilat;

final class ProgressUpdateRunnable3 implements Runnable {

    private final Audio102399 activity;

    ProgressUpdateRunnable3(Audio102399 activity) {
        this.activity = activity;
    }

    @Override public final void run() {
        if (activity.audioService == null) {
            return;
        }

        if (activity.seekBar != null) {
            int progress = activity.audioService.getCurrentPosition();

            if (progress == -1) {
                activity.seekBar.setProgress(progress);
                activity.setPositionLabel("0:00");
            } else {
                activity.seekBar
                        .setProgress(progress);
                activity.setPositionLabel(TimeFormatter.format(progress));
            }

            if (activity.audioService.isPlaying()) {
                activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            }
        }
    }
}
