/*
 * Receiver bound to one Audio102384 that checks each intent's action against the RINGTONE_SET and
 * ERROR action strings of SetRingtoneService.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for SetRingtoneService results. The success action and the error action are both
 * received, and each is ignored.
 */
public class Audio102384_SetRingtoneReceiver extends
		BroadcastReceiver {
	
	final Audio102384 activity;
	
	public Audio102384_SetRingtoneReceiver(
			final Audio102384 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		// The literal is the receiver of equals, so an intent with a null action matches neither
		// branch instead of throwing.
		if ("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
