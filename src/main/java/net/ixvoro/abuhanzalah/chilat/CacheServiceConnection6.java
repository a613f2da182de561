/*
 * Stores the cache service taken from the binder on the owning screen and sets its bound flag. It
 * then has the service load or queue that screen's cache file.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {
		final Audio102401 owner;

		CacheServiceConnection6(Audio102401 audio) {
			owner = audio;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			owner.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
			owner.cacheServiceBound = true;

			// This is called after both fields are set, so the service reference it uses is
			// already stored on the owner.
			owner.cacheService.loadOrQueue("Audio102401_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// On disconnect only the flag is cleared. cacheService keeps its old reference.
			owner.cacheServiceBound = false;
		}
	}
