/*
 * Receives the SetRingtoneService result and error broadcasts for one Audio102383. Both actions
 * end in empty branches, so no state changes either way.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the two SetRingtoneService broadcasts, the ringtone-set result and the
 * error; both are received, but nothing in the activity changes.
 */
public class Audio102383_SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Stored at construction, but neither branch of onReceive reads it.
     */
    final Audio102383 activity;
    public Audio102383_SetRingtoneReceiver(Audio102383 activity) {
        super();
        this.activity = activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // No action is taken for either result.
        } else if ("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
