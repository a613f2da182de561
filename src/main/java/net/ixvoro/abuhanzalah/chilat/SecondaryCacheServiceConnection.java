/*
 * Stores the bound cache service on Audio102398, sets cacheServiceBound, and has the service load
 * or queue this screen's own cache file. Disconnecting only lowers the flag.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryCacheServiceConnection implements ServiceConnection {
    final Audio102398 audio;

    SecondaryCacheServiceConnection(Audio102398 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder res) {
        ServiceBinder serviceBinder = (ServiceBinder) res;
        audio.cacheService = (AudioCacheService) serviceBinder.getService();
        audio.cacheServiceBound = true;
        // This name differs from the Audio102394 connection's "Audio102394_cache.dat", so each
        // screen keeps separate cache records.
        audio.cacheService.loadOrQueue("Audio102398_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // cacheService is not cleared; readers must check cacheServiceBound.
        audio.cacheServiceBound = false;
    }
}
