/*
 * On connect, takes the cache service from the binder, marks it bound and asks it to load or queue
 * the state file Audio102404_cache.dat. On disconnect, only the bound flag is cleared and
 * cacheService stays set.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection {

    final Audio102404 audio;

    CacheServiceConnection7(Audio102404 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.audio.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.audio.cacheServiceBound = true;
        this.audio.cacheService.loadOrQueue("Audio102404_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.audio.cacheServiceBound = false;
    }
}
