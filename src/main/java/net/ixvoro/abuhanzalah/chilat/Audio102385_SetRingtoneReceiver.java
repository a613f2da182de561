/*
 * Receiver bound to one Audio102385 that tests each broadcast's action against the RINGTONE_SET
 * and ERROR strings of SetRingtoneService.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Both result broadcasts from SetRingtoneService are matched, but neither triggers any action.
 */
public class Audio102385_SetRingtoneReceiver 
extends BroadcastReceiver {

    final Audio102385 activity;
    
    public Audio102385_SetRingtoneReceiver(Audio102385 act) {
    	activity = act;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();
        
        // With literal-first equals, an intent with a null action matches neither branch and no
        // exception is thrown.
        if ("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.ERROR".equals(action)) {
        }
	}
}
