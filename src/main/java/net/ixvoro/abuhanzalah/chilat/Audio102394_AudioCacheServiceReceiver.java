/*
 * Receiver for an Audio102394 screen; onReceive leaves every intent it gets without effect.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver tied to an Audio102394 through its activity field.
 */
public class Audio102394_AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio102394 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
