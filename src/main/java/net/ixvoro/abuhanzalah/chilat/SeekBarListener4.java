/*
 * Reacts only to user drags. The service seeks to the new progress only when this playlist is the
 * one playing, but the time label follows the thumb whenever a service exists. Touch start and
 * stop do nothing.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.SeekBar;

final class SeekBarListener4 implements SeekBar.OnSeekBarChangeListener {
    final Audio102404 audio;

    SeekBarListener4(Audio102404 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (this.audio.audioService != null) {
                if (this.audio.isPlayingThisPlaylist()) {
                    this.audio.audioService.seekTo(progress);
                }
                this.audio.setCurrentTime(TimeFormatter.format(progress));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {

    }
}
