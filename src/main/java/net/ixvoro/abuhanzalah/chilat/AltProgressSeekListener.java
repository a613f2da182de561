package net.ixvoro.abuhanzalah.chilat;

import android.widget.SeekBar;

/**
 * Seeks playback while the user drags the bar. Bar progress is used directly as the seek position.
 */
final class AltProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
		final Audio102403 owner;

		AltProgressSeekListener(Audio102403 audio) {
			owner = audio;
		}

		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// This method is called frequently! Try to keep the work done here to a minimum!
			if(fromUser && owner.audioService != null) {
				// Changes made from code have fromUser false and are skipped, so updater ticks
				// never seek. The label still updates when no seek is made.
				if(owner.isPlayingPlaylist()) {
					owner.audioService.seekTo(progress);
				}

				// Display the time in human readable format:
				owner.setTimeCurrent(TimeFormatter.format(progress));
			}
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
		}

		/**
		 * Not used.
		 */
		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
