/*
 * Broadcast receiver for cache service intents whose onReceive returns at once. Registering it
 * changes no state on the Audio102383 it refers to.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds an activity reference but reacts to no broadcast.
 */
public class Audio102383_AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio102383 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling here.
    }
}
