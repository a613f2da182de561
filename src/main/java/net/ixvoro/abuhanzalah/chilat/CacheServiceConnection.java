package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to {@link AudioCacheService}.
 */
final class CacheServiceConnection implements ServiceConnection
{
	final Audio102379 audio;

	CacheServiceConnection(Audio102379 audio)
	{
		this.audio = audio;
	}

	/**
	 * Called when the cache server is connected.
	 *
	 * @param name    {@link ComponentName} of the service from which this call is issued.
	 * @param service Service instance.
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// Requires a ServiceBinder; the service must be stored before cacheServiceBound is set and the
		// cache file requested.
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheServiceBound = true;
		// Load or queue the app's cache file as soon as the service is reachable.
		audio.audioCacheService.loadOrQueue("Audio102379_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		// Clears the bound flag first, so later code sees the service as gone.
		audio.cacheServiceBound = false;
	}
}
