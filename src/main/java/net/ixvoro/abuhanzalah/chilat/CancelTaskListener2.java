/*
 * When the dialog is cancelled while a track-info task exists, the task is cancelled with
 * interruption allowed, its references are cleared and dialog 3 is removed; otherwise nothing
 * happens.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener {
		final Audio102401 owner;
		
		CancelTaskListener2(Audio102401 audio) {
			owner = audio;
		}
		
		@Override
		public final void onCancel(DialogInterface dialog) {
			if(owner.trackInfoTask != null) {
				owner.trackInfoTask.cancel(true);
				owner.trackInfoTask = null;
				owner.pendingTrackInfoItem = null;
				
				owner.removeDialog(3);
			}
		}
	}
