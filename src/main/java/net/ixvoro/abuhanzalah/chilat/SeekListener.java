/*
 * Turns user drags of the seek bar into seeks on the audio service and updates the elapsed-time
 * text to match.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.SeekBar;

/**
 * Listener for the seek bar.
 */
final class SeekListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio102379 audio;

	SeekListener(Audio102379 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Calls such as ProgressTicker's setProgress arrive with fromUser false, so they do not
		// seek the service back to where it already is.
		if (fromUser)
			/** Only changes made by the user are handled. */
		{
			if (audio.audioService != null)
			{
				// The service seeks only while it is playing the activity's playlist, but the time
				// text follows the drag whenever the service is bound.
				if (audio.isServicePlayingPlaylist())
				{
					audio.audioService.seekTo(progress);
				}

				audio.setCurrentTimeText(TimeFormatter.format(progress));
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
