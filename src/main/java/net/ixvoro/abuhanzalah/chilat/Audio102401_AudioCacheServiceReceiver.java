/*
 * Receives cache service broadcasts for an Audio102401 activity, whose reference it keeps in a
 * package-private field; onReceive does no work with the intent.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts, holding a reference to the activity.
 */
public class Audio102401_AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio102401 activity;

    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts are received but not acted on.
    }
}
