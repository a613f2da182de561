/*
 * Writes the cache map to the index file on the IntentService worker thread and reports the
 * outcome to AudioCacheLoader's clients by broadcast. The action is the SAVED or ERROR suffix
 * appended to a shared prefix, so receivers filter on both actions.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private index file FILENAME, then broadcasts SAVED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
        AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("net.ixvoro.abuhanzalah.chilat.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // An IOException from opening, writing or closing switches the action to ERROR. The
            // FILENAME extra is sent in either case.
            result = "ERROR";
        }
        Intent anIntent = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCacheSaver.broadcast." + result);
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME", fileName);
        sendBroadcast(anIntent);
    }
}
