/*
 * Any button click clears showingTrackInfo; which button was pressed is ignored.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class DialogOkListener2 implements DialogInterface.OnClickListener {
		final Audio102401 owner;
		
		DialogOkListener2(Audio102401 audio) {
			owner = audio;
		}
		
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			owner.showingTrackInfo = false;
		}
	}
