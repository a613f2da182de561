/*
 * Only changes made by the user act, and only while the service is set. The service seeks only if
 * this playlist is the one playing, but the time label follows the thumb either way. The
 * start-tracking and stop-tracking callbacks do nothing.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
  final Audio102381 audio;

  SeekBarListener(Audio102381 a) {
    this.audio = a;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (fromUser && audio.audioService != null) {
      if (audio.isPlayingPlaylist()) {
        audio.audioService.seekTo(progress);
      }
      audio.setCurrentTime(TimeFormatter.format(progress));
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
  }
}
