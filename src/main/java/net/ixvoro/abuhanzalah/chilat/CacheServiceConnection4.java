/*
 * Stores the cache service on Audio102394 when it binds, sets cacheServiceBound, and has the
 * service load or queue this screen's cache file; unbinding clears only the flag.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
    final Audio102394 audio;

    CacheServiceConnection4(Audio102394 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder res) {
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) res).getService();
        audio.cacheServiceBound = true;
        // The file name is per screen; the Audio102398 connection passes "Audio102398_cache.dat",
        // so the two screens keep separate cache records.
        audio.audioCacheService.loadOrQueue("Audio102394_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // audioCacheService is not cleared; readers must check cacheServiceBound.
        audio.cacheServiceBound = false;
    }
}
