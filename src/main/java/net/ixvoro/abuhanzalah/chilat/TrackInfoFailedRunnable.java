/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; all other
 * state is left as it is.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
		final Audio102401 owner;

		TrackInfoFailedRunnable(Audio102401 audio) {
			owner = audio;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
