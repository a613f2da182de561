package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handle AudioCacheSaver's messages
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    //HANDLE INCOMING INTENTS
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        //handle cache saved
        if ("net.ixvoro.abuhanzalah.chilat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
            // Only the save in flight is acted on. A broadcast for any other name leaves
            // savingFileName and the queued load untouched.
            if (fileName != null && fileName.equals(service.savingFileName)) {
                service.broadcastSaved(fileName);
                service.saving = false;
                service.savingFileName = ""; //saving is complete
                //issue a pending load
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    // loadCache drops the request if that name is already loading. The queue is
                    // cleared below in either case.
                    service.loadCache(service.pendingLoadFile);
                    service.pendingLoadFile = ""; //load was issued
                }
            }
        } else
        //handle saving cancelled
        if ("net.ixvoro.abuhanzalah.chilat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFileName)) {
                // A cancelled save ends like a successful one, so a queued load still runs without
                // the current cache being saved.
                service.broadcastCancelled(fileName);
                service.saving = false;
                service.savingFileName = ""; //saving is complete
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    service.loadCache(service.pendingLoadFile);
                    service.pendingLoadFile = ""; //load was issued
                }
            }
        } else
        //handle saving error
        if ("net.ixvoro.abuhanzalah.chilat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFileName)) {
                // An error also releases the save and issues a queued load, the same as the
                // branches above.
                service.broadcastError();
                service.saving = false;
                service.savingFileName = ""; //saving is complete
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    service.loadCache(service.pendingLoadFile);
                    service.pendingLoadFile = ""; //load was issued
                }
            }
        }
    }
}
