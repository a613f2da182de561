/*
 * Each run flips the elapsed-time view of the given Audio102379 between shown and hidden, so it
 * blinks only when something runs it repeatedly. The phase lives in the activity's blinkVisible
 * field, so it survives across runnable instances.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.view.View;

/**
 * Toggles the visibility of the current time view on each run, making it blink.
 */
final class Audio102379_BlinkRunnable implements Runnable
{
	final Audio102379 audio;

	Audio102379_BlinkRunnable(Audio102379 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// While the view is null nothing happens, and the phase is not flipped either.
		if (audio.currentTimeView != null)
		{
			// blinkVisible tracks the blink phase: true shows the view, false hides it.
			if (audio.blinkVisible)
			{
				audio.currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE keeps the view's space, so the layout does not shift while blinking.
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}

			audio.blinkVisible = !audio.blinkVisible;
		}
	}
}
