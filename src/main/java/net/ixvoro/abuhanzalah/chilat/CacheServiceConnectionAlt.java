package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection {
    final Audio102384 activity;

    CacheServiceConnectionAlt(Audio102384 activity) {
        this.activity = activity;
    }

    /**
     * Binding sets cacheServiceBound to true and loads or queues this activity's own cache file, named after
     * the activity class.
     */
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        activity.cacheServiceBound = true;
        activity.cacheService.loadOrQueue("Audio102384_cache.dat");
    }

    /**
     * Only the flag is cleared; cacheService keeps its last reference.
     */
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.cacheServiceBound = false;
    }
}
