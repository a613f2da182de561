package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

// Keep track of the currently shown track info dialog:
	final class DismissCancelListener implements DialogInterface.OnCancelListener {
		final Audio102401 owner;
		
		DismissCancelListener(Audio102401 audio) {
			owner = audio;
		}
		
		@Override
		public final void onCancel(DialogInterface dialog) {
			// Cancelling the dialog clears the flag, so the owner knows it is no longer shown.
			owner.showingTrackInfo = false;
		}
	}
