/*
 * Receiver bound to one Audio102394 that matches each broadcast against the RINGTONE_SET and ERROR
 * action strings of SetRingtoneService.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
 * unregistered in onStop.
 */
public class Audio102394_SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Kept from the constructor for the screen this receiver serves.
     */
    final Audio102394 activity;

    public Audio102394_SetRingtoneReceiver(Audio102394 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Because equals is called on the literal, a null action matches neither branch without
        // throwing.
        if("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
