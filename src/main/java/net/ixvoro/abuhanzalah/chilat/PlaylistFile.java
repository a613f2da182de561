/*
 * Stores one Playlist as a single JSON object in an app-private file and reads it back, with the
 * save time in timestamp. load reads the whole file into memory, then parse rebuilds the tracks,
 * info, tags and settings; save writes the same fields under the same keys, so the two must change
 * together. The volatile state lets another thread cancel: both methods do nothing once cancelled,
 * and load also stops reading between buffers.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A playlist saved as a JSON file in the app's private storage, with the time it was saved. A
 * manager loads or saves it on its worker thread; the main thread may cancel it through
 * {@link #state}.
 */
public class PlaylistFile {
    /**
     * Set by the one-argument constructor for saving, or by parse when loading; null after the
     * no-argument constructor until a load parses a file.
     */
    private Playlist playlist;
    /**
     * Package-visible so a manager can write CANCELLED directly from another thread.
     */
    volatile CancelState state = CancelState.PENDING;
    /** When the playlist was saved, in ms. */
    long timestamp;
    /**
     * Set only by load, for a blank file.
     */
    private boolean failed;

    PlaylistFile() {
    }

    PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the file. A missing file throws FileNotFoundException, an unreadable one IOException;
     * an empty one leaves no playlist and {@link #isFailed()} true.
     */
    void load(Context context, String filename) throws IOException {
        // A cancel made before the call turns load into a no-op and leaves state CANCELLED.
        if (state == CancelState.CANCELLED) {
            return;
        }
        state = CancelState.RUNNING;
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // Reads 8 KB at a time and checks for a cancel after each read, so a cancel stops the
            // read at most one chunk late.
            for (int n; (n = in.read(buffer)) != -1 && state != CancelState.CANCELLED; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // A cancelled load returns with no playlist, with failed still false and state still
        // CANCELLED.
        if (state == CancelState.CANCELLED) {
            return;
        }
        // Decoded as UTF-8, the encoding save writes.
        String text = bytes.toString("UTF-8");
        // Whitespace-only text counts as empty: "\n" trims to length 0.
        if (text.trim().length() == 0) {
            failed = true;
        } else {
            try {
                parse(new JSONObject(text));
            } catch (JSONException e) {
                // A malformed document or a missing key reaches the caller as an IOException with
                // the JSONException as its cause.
                throw new IOException(e);
            }
        }
        state = CancelState.FINISHED;
    }

    private void parse(JSONObject json) throws JSONException {
        // Every key is required: getLong and getString throw when a key is absent, so a file
        // missing any one field fails as a whole.
        timestamp = json.getLong("timestamp");
        Map<String, String> info = new HashMap<String, String>();
        JSONObject infoJson = json.getJSONObject("info");
        for (Iterator<String> keys = infoJson.keys(); keys.hasNext(); ) {
            String key = keys.next();
            info.put(key, infoJson.getString(key));
        }
        List<String> tags = new ArrayList<String>();
        JSONArray tagsJson = json.getJSONArray("tags");
        for (int i = 0; i < tagsJson.length(); i++) {
            tags.add(tagsJson.getString(i));
        }
        List<AudioItem> items = new ArrayList<AudioItem>();
        JSONArray itemsJson = json.getJSONArray("items");
        for (int i = 0; i < itemsJson.length(); i++) {
            JSONObject item = itemsJson.getJSONObject(i);
            // The type is read back through TrackType.parse from the spelling that save writes.
            items.add(new AudioItem(item.getString("uri"), item.getString("title"), item.getString("description"),
                    TrackType.parse(item.getString("type"))));
        }
        playlist = new Playlist(json.getString("id"), json.getString("title"), info, tags, json.getLong("created"),
                json.getLong("modified"), items);
        // Enum names are read with valueOf from the names save writes; an unknown name throws
        // IllegalArgumentException, which is not turned into an IOException here.
        playlist.setPlayOrder(PlayOrder.valueOf(json.getString("playOrder")));
        playlist.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
    }

    /** Writes the playlist with the time of saving. */
    void save(Context context, String filename) throws IOException {
        // Like load, a cancel made before the call turns save into a no-op.
        if (state == CancelState.CANCELLED) {
            return;
        }
        state = CancelState.RUNNING;
        String text;
        try {
            JSONArray items = new JSONArray();
            // Needs a playlist, so the instance must come from the one-argument constructor or a
            // completed load.
            for (AudioItem item : playlist.getTracks()) {
                items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("type", item.getType().getSpelling()));
            }
            // Set before the file is opened, so the field changes even when the write below then
            // throws.
            timestamp = System.currentTimeMillis();
            text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("title", playlist.title)
                    .put("info", new JSONObject(playlist.info)).put("tags", new JSONArray(playlist.tags))
                    .put("created", playlist.created).put("modified", playlist.modified)
                    .put("playOrder", playlist.getPlayOrder().name()).put("repeatMode", playlist.getRepeatMode().name())
                    .put("items", items).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        state = CancelState.FINISHED;
    }

    /** The playlist loaded. */
    Playlist getPlaylist(Context context) {
        return playlist;
    }

    boolean isCancelled() {
        return state == CancelState.CANCELLED;
    }

    /** The load ended without a playlist and without an error. */
    boolean isFailed() {
        return failed;
    }

    boolean isPending() {
        return state == CancelState.PENDING;
    }

    boolean isRunning() {
        return state == CancelState.RUNNING;
    }
}
