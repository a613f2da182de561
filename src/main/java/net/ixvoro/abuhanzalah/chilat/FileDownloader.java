/*
 * Every intent passes through onStartCommand on the main thread, which records a CANCEL at once;
 * intents then queue for onHandleIntent, which skips any with an action and downloads the rest.
 * The volatile cancelUri is the only state both threads share, and the copy loop reads it after
 * each block.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on the worker thread, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action is taken on the main thread,
 * so it reaches the download in flight, which stops at its next block and deletes the part written.
 */
public class FileDownloader extends IntentService {
    /** URI whose download is to stop, or null. */
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "net.ixvoro.abuhanzalah.chilat.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelUri = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests must carry no action; any intent with one, CANCEL included, ends here.
        if (intent == null || intent.getAction() != null) {
            //CANCEL: already taken in onStartCommand
            return;
        }
        String fromUri = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI");
        String toPath = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.TO_PATH");
        String accept = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.ACCEPT_HEADER");
        ArrayList<String> refused = intent.getStringArrayListExtra("net.ixvoro.abuhanzalah.chilat.extra.UNACCEPTABLE_MIME_TYPES");
        // One result intent carries FROM_URI, TO_PATH and AUTOPLAY into every broadcast of this
        // download.
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", fromUri);
        result.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TO_PATH", toPath);
        result.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", intent.getBooleanExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", false));
        // A cancel sent for an earlier download of the same URI does not stop this one.
        cancelUri = null;
        broadcast(result, "DOWNLOADING");
        File target = new File(toPath);
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200 fails here, before a file is opened, so an existing file at
            // TO_PATH is left as it was.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters and case are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg", and a
            // missing type becomes "", so UNACCEPTABLE_MIME_TYPES entries must be lower case to
            // match.
            type = (type != null)?type.split(";")[0].trim().toLowerCase(Locale.US):"";
            if (refused != null && refused.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            InputStream in = connection.getInputStream();
            // Opening truncates any file already at TO_PATH.
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            // The cancel test follows each read, so the block read when a cancel lands is not
            // written.
            while ((n = in.read(buffer)) != -1 && !fromUri.equals(cancelUri)) {
                out.write(buffer, 0, n);
            }
            out.close();
            // The same test after the loop tells a cancelled copy from one that reached the end of
            // the stream.
            if (fromUri.equals(cancelUri)) {
                target.delete();
                broadcast(result, "CANCELLED");
            } else {
                broadcast(result, "DOWNLOADED");
            }
        } catch (IOException e) {
            if (out != null) {
                // Only a file this download began to write is deleted.
                try { out.close(); } catch (IOException ignored) { }
                target.delete();
            }
            // The message is the exception's toString, class name included.
            result.putExtra("net.ixvoro.abuhanzalah.chilat.extra.ERROR_MESSAGE", e.toString());
            broadcast(result, "ERROR");
        } finally {
            if (connection != null) {
                // Disconnect runs on every path: success, cancel or error.
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent result, String name) {
        // Sets the action to the broadcast prefix plus DOWNLOADING, DOWNLOADED, CANCELLED or
        // ERROR, and sends a copy of result.
        result.setAction("net.ixvoro.abuhanzalah.chilat.FileDownloader.broadcast." + name);
        sendBroadcast(new Intent(result));
    }
}
