/*
 * Runs as an AsyncTask: doInBackground reads artist, album and year from the URL with
 * MediaMetadataRetriever, and onPostExecute hands the TrackInfo to the listener on the main
 * thread. onCancelled drops the listener, so a cancelled task never calls back; a failed read
 * still calls back, with empty info.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file in the background and hands them to a listener.
 */
final class RemoteInfoTask extends AsyncTask<String, Void, TrackInfo> implements MetadataTask {
    private TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read; the empty header map adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new TrackInfoBuilder()
                    .setArtist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).build();
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Released all the same.
            }
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Both checks are kept: isCancelled covers a cancel that came after the background work
        // finished.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(trackInfo);
        }
    }
}
