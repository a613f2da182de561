package net.ixvoro.abuhanzalah.chilat;

import android.widget.SeekBar;

/**
 * Keeps the seek bar and current time text in sync with the audio playing in the background
 * service, once a second while playing.
 */
final class ProgressTicker implements Runnable
{
	final Audio102379 audio;

	ProgressTicker(Audio102379 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		if (audio.audioService != null)
		{
			final SeekBar seekBar = audio.seekBar;

			if (seekBar != null)
			{
				final int position = audio.audioService.getCurrentPosition();

				// A -1 position shows "0:00"; the seek bar clamps -1 to its minimum.
				if (position == -1)
				{
					/**
					 * No position available.
					 */
					seekBar.setProgress(position);
					audio.setCurrentTimeText("0:00");
				}
				else
				{
					seekBar.setProgress(position);
					audio.setCurrentTimeText(TimeFormatter.format(position));
				}

				// Reschedules only while playing. Once playback stops, updates end until
				// progressRunnable is posted again.
				if (audio.audioService.isPlaying())
				{
					/**
					 * Run again one second later.
					 */
					seekBar.postDelayed(audio.progressRunnable, 1000);
				}
			}
		}
	}
}
