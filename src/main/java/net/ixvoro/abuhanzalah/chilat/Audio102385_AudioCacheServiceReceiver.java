/*
 * Receiver for an Audio102385 screen; onReceive takes no action for any intent it is given.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ignores every broadcast.
 */
public class Audio102385_AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio102385 activity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
