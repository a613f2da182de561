/*
 * Handles each intent on the IntentService worker thread, one at a time. The handler derives the
 * destination folder and file name from the sound type and track URI, fills the media store
 * columns, opens the destination in the way the API level needs, copies the bytes and then sets
 * the default sound. Every intent that reaches the try ends in exactly one broadcast, so a
 * receiver can wait for either action.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4, as
 * RingtoneManager numbers them): copies it, from the playlist's asset folder or its URL, into the
 * external storage folder of that kind of sound, adds it to the media store as one, and sets it
 * through RingtoneManager. Broadcasts RINGTONE_SET,
 * or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for both the intent extras and the broadcast actions; senders and receivers must
     * build names from the same prefix.
     */
    private static final String P = "net.ixvoro.abuhanzalah.chilat.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // A type that is neither alarm nor notification goes to the Ringtones folder: type 4 picks
        // Alarms, type 2 Notifications, type 1 Ringtones.
        String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String uri = item.getUri();
        // The text after the last '/', or the whole URI when it has none: "a/b/c.mp3" gives
        // "c.mp3".
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        String result = P + "RINGTONE_SET";
        try {
            // Asset paths join folder and URI with '/' unless the folder is null or empty: folder
            // "x" and URI "y.mp3" give "x/y.mp3".
            InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.length() == 0 ? uri : folder + "/" + uri)
                    : new URL(uri).openStream();
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // Guessed from the file name's extension, so an unknown extension can leave the
                // MIME type null.
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                // Only the flag matching the requested type is set true, so the sound is listed
                // under just that kind.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                Uri sound;
                OutputStream out;
                // From Q on, the entry is inserted first and the bytes are then written through
                // the content URI it returns.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Shared storage is written through the media store.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
                    sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = getContentResolver().openOutputStream(sound);
                } else {
                    // Before Q, the file is written directly in the public folder and inserted
                    // with its DATA path.
                    File dir = Environment.getExternalStoragePublicDirectory(kind);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    out = new FileOutputStream(file);
                    sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
                // Set only after the copy has finished and the output is closed, so the default
                // never points at a partly written file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            result = P + "ERROR";
        } catch (RuntimeException e) {
            result = P + "ERROR";
        }
        Intent broadcast = new Intent(result);
        // Receivers must list CATEGORY_DEFAULT in their filters, since a broadcast only matches
        // filters that contain all its categories.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
