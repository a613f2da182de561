package net.ixvoro.abuhanzalah.chilat;

import android.widget.SeekBar;

final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {

    private final Audio102399 activity;

    SeekBarListener3(Audio102399 activity) {
        this.activity = activity;
    }

    /**
     * Calls to setProgress from the progress updater arrive with fromTouch false. They are ignored
     * here, so they never feed back into a seek.
     */
    @Override public final void onProgressChanged(SeekBar seekBar,
            int progress, boolean fromTouch) {
        if (fromTouch && activity.audioService != null) {
            // Only update seek position when dragged by user.
            // Seek the player if playing back a track.
            if (activity.isPlayingPlaylist()) {
                activity.audioService.seekTo(progress);
            }

            // Show a label with the drag position.
            activity.setPositionLabel(TimeFormatter.format(progress));
        }
    }

    @Override public final void onStartTrackingTouch(SeekBar seekBar) {
        // No operation. Unused.
    }

    @Override public final void onStopTrackingTouch(SeekBar seekBar) {
        // No operation. Unused.
    }
}
