/*
 * Receives SetRingtoneService result broadcasts on behalf of an Audio102401. Neither the
 * RINGTONE_SET action nor the ERROR action changes the activity or shows anything, so this
 * receiver has no visible effect.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and unregistered
 * in onStop.
 */
public class Audio102401_SetRingtoneReceiver extends BroadcastReceiver {
    final Audio102401 activity;
    
    public Audio102401_SetRingtoneReceiver(Audio102401 audio102401) {
        this.activity = audio102401;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "net.ixvoro.abuhanzalah.chilat.SetRingtoneService.ERROR".equals(action);
        }
    }
}
