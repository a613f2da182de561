package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final Audio102383 activity;

    CacheServiceConnection3(Audio102383 activity) {
        this.activity = activity;
    }

    /**
     * Binding sets cacheServiceBound to true and loads or queues this activity's own cache file,
     * named after the activity class.
     */
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.loadOrQueue("Audio102383_cache.dat");
    }

    /**
     * Only the flag is cleared; audioCacheService keeps its last reference.
     */
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.cacheServiceBound = false;
    }
}
