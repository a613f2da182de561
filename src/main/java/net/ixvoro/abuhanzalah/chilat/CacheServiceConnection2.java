/*
 * On connect, stores the cache service on the activity, marks it bound and asks it to load or
 * queue this activity's cache file. On disconnect, only the bound flag is cleared and the service
 * reference is kept.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
  final Audio102381 audio;

  CacheServiceConnection2(Audio102381 a) {
    this.audio = a;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // cacheServiceBound becomes true before the cache file is loaded or queued.
    audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
    audio.cacheServiceBound = true;
    audio.audioCacheService.loadOrQueue("Audio102381_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    audio.cacheServiceBound = false;
  }
}
