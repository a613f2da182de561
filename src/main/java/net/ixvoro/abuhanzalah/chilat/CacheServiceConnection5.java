/*
 * Binds the screen to the cache service: on connect it stores the service, marks it bound and asks
 * it to load or queue this screen's cache file; disconnect only clears the flag.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5 implements ServiceConnection {

    private final Audio102399 activity;

    CacheServiceConnection5(Audio102399 activity) {
        this.activity = activity;
    }

    @Override public final void onServiceConnected(ComponentName className,
            final IBinder service) {
        // We've bound to AudioCacheService, cast the IBinder and get
        // AudioCacheService instance.
        activity.cacheService = (AudioCacheService)
                ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        activity.cacheService.loadOrQueue("Audio102399_cache.dat");
    }

    @Override public final void onServiceDisconnected(ComponentName className) {
        activity.cacheServiceBound = false;
    }
}
