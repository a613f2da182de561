package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handle FileDownloader's messages
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    //HANDLE INCOMING INTENTS
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        //handle file downloading
        if ("net.ixvoro.abuhanzalah.chilat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI");
            // URIs the cache has no item for are ignored. service.cache is not null-checked here,
            // so this relies on the receiver being unregistered before onDestroy clears the cache.
            if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                String toPath = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.TO_PATH");
                service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
        }
        //handle file downloaded
        if ("net.ixvoro.abuhanzalah.chilat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI");
            if (fromUri != null  && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                String toPath = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.TO_PATH");
                // The cached flag lets a later download of this URI skip the network while the
                // file still exists.
                service.cache.setCached(fromUri, true);
                service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
        } else
        //handle file downloading cancelled
        if ("net.ixvoro.abuhanzalah.chilat.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                // A cancel only updates the status. No broadcast goes out from this service.
                service.cache.setStatus(fromUri, CacheState.CANCELLED);
            }
        }
        //handle file downloading error
        else
        if ("net.ixvoro.abuhanzalah.chilat.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                // The status becomes ERROR before any broadcast, so the item is out of DOWNLOADING
                // even if no message is sent.
                service.cache.setStatus(fromUri, CacheState.ERROR);
                String errorMessage = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    service.broadcastErrorMessage(fromUri, errorMessage);
                }
                else {
                    service.broadcastError();
                }
            }
        }
    }
}
