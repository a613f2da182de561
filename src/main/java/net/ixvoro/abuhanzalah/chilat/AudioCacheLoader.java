/*
 * Loads the cache index on the IntentService worker thread. Each intent names a file,
 * AudioCacheMap.read parses it, and the result goes back by broadcast. The broadcast carries the
 * same FILENAME extra as the request, so receivers can match answers to requests.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private index file FILENAME and broadcasts LOADED with the map as AUDIO_CACHE, or
 * ERROR. A file not yet written loads as an empty map, so the service still saves to it later.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
        Intent anIntent = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCacheLoader.broadcast.LOADED");
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's intent filter must list that
        // category to match.
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME", fileName);
        AudioCacheMap cache;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                cache = AudioCacheMap.read(in);
            } finally {
                // Closing in finally releases the file even when read throws.
                in.close();
            }
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException e) {
            // Any other read failure sends ERROR with a null AUDIO_CACHE. Only the action of the
            // same intent changes, so the FILENAME extra is kept.
            cache = null;
            anIntent.setAction("net.ixvoro.abuhanzalah.chilat.AudioCacheLoader.broadcast.ERROR");
        }
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUDIO_CACHE", cache);
        sendBroadcast(anIntent);
    }
}
