package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handle AudioCacheLoader's messages
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    //HANDLE INCOMING INTENTS
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        //handle cache loaded
        if ("net.ixvoro.abuhanzalah.chilat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
            // Results for any file other than the one being loaded are ignored, so a stale
            // broadcast cannot replace the cache.
            if (fileName != null && fileName.equals(service.loadingFileName)) {
                //process result
                service.pendingSaveFile = fileName; //for onDestroy() persistence
                // Replaces the whole map. Items held before are dropped along with their listener.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("net.ixvoro.abuhanzalah.chilat.extra.AUDIO_CACHE");
                if (fileName.equals(service.pendingLoadFile)) service.pendingLoadFile = "";
                //override listener
                service.cache.setListener(new CacheChangeListener(service));
                service.broadcastLoaded(fileName);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else
        //handle loading cancelled
        if ("net.ixvoro.abuhanzalah.chilat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFileName)) {
                service.broadcastCancelled(fileName);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else
        //handle loading error
        if ("net.ixvoro.abuhanzalah.chilat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFileName)) {
                // This error broadcast carries an empty FILE, not the name that failed.
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}
