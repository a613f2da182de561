/*
 * Acts only on user drags. The service seeks only when isPlayingPlaylist holds, but the time label
 * follows the thumb either way. setProgress calls made by the progress updater arrive with
 * fromUser false and are ignored here.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio102398 audio;

    SeekBarListener2(Audio102398 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audio.audioService != null) {
            if (audio.isPlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            audio.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
