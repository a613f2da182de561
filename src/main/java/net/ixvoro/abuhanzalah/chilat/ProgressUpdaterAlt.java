/*
 * Copies the service's current position into the seek bar and time label. As long as the service
 * reports playing, it schedules progressUpdater again on the seek bar one second later, which
 * keeps the display ticking.
 */
package net.ixvoro.abuhanzalah.chilat;

final class ProgressUpdaterAlt implements Runnable {
    final Audio102384 activity;

    ProgressUpdaterAlt(Audio102384 activity) {
        this.activity = activity;
    }

    public final void run() {
        if (activity.audioService == null)
            return;
        if (activity.seekBar != null) {
            int i = activity.audioService.getCurrentPosition();
            // When the position is -1, the label is set to "0:00" rather than formatting the
            // value.
            if (i != -1) {
                activity.seekBar.setProgress(i);
                activity.setCurrentTime(TimeFormatter.format(i));
            } else {
                activity.seekBar.setProgress(i);
                activity.setCurrentTime("0:00");
            }
            if (activity.audioService.isPlaying())
                activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
        }
    }
}
