/*
 * Handles user drags on the seek bar. The dragged position goes to the audio service only while
 * this activity's playlist is playing, but the time label follows the drag either way.
 * Programmatic progress changes and a null service are ignored.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.SeekBar;

final class ProgressSeekListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    final Audio102383 activity;

    ProgressSeekListener(Audio102383 activity) {
        this.activity = activity;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            if (activity.isPlayingThisPlaylist())
                activity.audioService.seekTo(progress);
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
