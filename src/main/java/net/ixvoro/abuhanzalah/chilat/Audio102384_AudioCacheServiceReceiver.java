/*
 * The Audio102384 field is neither set nor read in this class, and the empty onReceive leaves all
 * state as it was.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts; onReceive ignores every intent.
 */
public class Audio102384_AudioCacheServiceReceiver extends BroadcastReceiver
{
	
	Audio102384 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
