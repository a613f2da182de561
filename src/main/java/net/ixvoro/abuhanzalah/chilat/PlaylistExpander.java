/*
 * Collects a playlist's name, metadata, play settings and tracks through chained setters, then
 * build turns them into a Playlist, replacing each podcast track with the episodes its feed lists.
 * The setters only fill fields, so all of them must run before build, which reads the fields once.
 * The volatile state is the one field meant to be touched from two threads: build moves it from
 * PENDING to RUNNING to FINISHED, while cancel may set CANCELLED from another thread, and build
 * checks for that after each feed.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a playlist. A screen builds it from its four track arrays; a playlist manager rebuilds it
 * from the arrays it is handed and the playlist's metadata. Building expands each podcast feed
 * into its episodes, so on a manager it runs on the worker thread, and the main thread may cancel
 * it.
 */
public class PlaylistExpander {
    private final Context context;
    /**
     * id and title start empty, so a playlist built without setName or the two-string constructor
     * gets empty strings rather than null.
     */
    private String id = "";
    private String title = "";
    /**
     * Filled only through put by the metadata setters, under the keys description, category,
     * imageUrl, urlTemplate, mediaType, version and source; calling a setter twice keeps the later
     * value.
     */
    private final Map<String, String> info = new HashMap<String, String>();
    private final List<String> tags = new ArrayList<String>();
    /**
     * created and modified stay 0 unless their setters are called.
     */
    private long created;
    private long modified;
    /**
     * The unexpanded tracks: a podcast entry here still holds its feed URL, and build leaves this
     * list unchanged.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * volatile so that a CANCELLED written by the main thread is seen by the worker thread's check
     * in build.
     */
    private volatile CancelState state = CancelState.PENDING;

    PlaylistExpander(Context context) {
        this.context = context;
    }

    PlaylistExpander(String id, String title) {
        this.context = null;
        this.id = id;
        this.title = title;
    }

    /** The playlist's name, "folder/name": its id and title. */
    PlaylistExpander setName(String name) {
        // id and title both take the name; a later withTitle changes only the title, so order
        // matters: setName("a/b").withTitle("B") gives title "B", the reverse gives "a/b".
        id = name;
        title = name;
        return this;
    }

    PlaylistExpander withTitle(String title) {
        this.title = title;
        return this;
    }

    /** Adds a tag: the managers tag the playlist with its details. */
    PlaylistExpander with(String tag) {
        tags.add(tag);
        return this;
    }

    /**
     * Shared by every metadata setter; the value is stored as given.
     */
    private PlaylistExpander put(String key, String value) {
        info.put(key, value);
        return this;
    }

    PlaylistExpander setDescription(String description) {
        return put("description", description);
    }

    PlaylistExpander setCategory(String category) {
        return put("category", category);
    }

    PlaylistExpander setImageUrl(String imageUrl) {
        return put("imageUrl", imageUrl);
    }

    PlaylistExpander setUrlTemplate(String urlTemplate) {
        return put("urlTemplate", urlTemplate);
    }

    PlaylistExpander setMediaType(String mediaType) {
        return put("mediaType", mediaType);
    }

    PlaylistExpander setVersion(String version) {
        return put("version", version);
    }

    PlaylistExpander withSource(String source) {
        return put("source", source);
    }

    PlaylistExpander setCreated(long created) {
        this.created = created;
        return this;
    }

    PlaylistExpander setModified(long modified) {
        this.modified = modified;
        return this;
    }

    /** Starts from the given tracks. */
    PlaylistExpander setTracks(List<AudioItem> items) {
        // Replaces the list, unlike addTracks, which appends; calling this after addTracks
        // discards the tracks added before.
        tracks.clear();
        tracks.addAll(items);
        return this;
    }

    /** Adds the tracks of four parallel arrays: files, titles, descriptions and track types. */
    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // The loop is driven by files.length: each other array must be at least as long or an
        // ArrayIndexOutOfBoundsException is thrown, and extra entries are ignored.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.parse(types[i])));
        }
        return this;
    }

    /** Adds the tracks of the four array resources. */
    PlaylistExpander setTracks(Context context, int files, int titles, int descriptions, int types) {
        // Reads the resources through the Context passed here, not the field.
        Resources res = context.getResources();
        return addTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
                res.getStringArray(types));
    }

    /** Every playlist of this app loads its first track the one way. */
    PlaylistExpander setLoadMode(PlaylistLoadMode loadMode) {
        return this;
    }

    PlaylistExpander setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /** The screen that owns the playlist; nothing in this app asks for it. */
    PlaylistExpander setOwnerClass(String className) {
        return this;
    }

    /**
     * The playlist, with each podcast feed replaced by its episodes; null when a feed can't be read
     * or the build is cancelled.
     */
    Playlist build() {
        // isRunning is true from here until the last feed is read or the build ends early.
        state = CancelState.RUNNING;
        // A fresh list, so tracks keeps the feed entries and a second build fetches every feed
        // again.
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (AudioItem track : tracks) {
            // Non-podcast tracks keep their place: tracks [A, P, B], with P's feed listing e1 and
            // e2, become [A, e1, e2, B].
            if (track.getType() != TrackType.PODCAST) {
                items.add(track);
                continue;
            }
            try {
                // A network call on the calling thread; it blocks until the whole feed is read and
                // parsed.
                items.addAll(readEpisodes(track.getUri()));
            } catch (IOException e) {
                // One unreadable feed ends the whole build with null; state becomes FINISHED, so
                // isCancelled stays false.
                e.printStackTrace();
                state = CancelState.FINISHED;
                return null;
            }
            // Cancellation is only seen after a feed has been read, so a cancel during a fetch
            // takes effect once that fetch returns.
            if (state == CancelState.CANCELLED) {
                return null;
            }
        }
        state = CancelState.FINISHED;
        Playlist playlist = new Playlist(id, title, info, tags, created, modified, items);
        // The play order is set first; shuffle runs only for SHUFFLE, so any other order keeps the
        // expanded order.
        playlist.setPlayOrder(playOrder);
        if (playOrder == PlayOrder.SHUFFLE) {
            playlist.shuffle();
        }
        playlist.setRepeatMode(repeatMode);
        return playlist;
    }

    /** The episodes of a podcast feed as remote tracks. */
    private List<AudioItem> readEpisodes(String feedUrl) throws IOException {
        // openConnection does not connect yet; the request is made by getResponseCode below.
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        List<AudioItem> episodes = new ArrayList<AudioItem>();
        try {
            // Any code other than 200, such as 204 or 404, becomes an IOException and so makes
            // build return null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
            }
            InputStream in = connection.getInputStream();
            Entry feed = new FeedParser().parse(in);
            for (Object item : feed.items) {
                Entry episode = (Entry) item;
                // Episodes are stored as REMOTE, never PODCAST, so building from these items again
                // leaves them in place.
                episodes.add(new AudioItem(episode.url, episode.title, episode.description, TrackType.REMOTE));
            }
        } finally {
            // Runs whether parsing succeeds or throws, so the connection is released on every
            // path.
            connection.disconnect();
        }
        return episodes;
    }

    void cancel() {
        // May be called from any thread; build acts on it only at its check after each feed.
        state = CancelState.CANCELLED;
    }

    boolean isCancelled() {
        return state == CancelState.CANCELLED;
    }

    boolean isPending() {
        return state == CancelState.PENDING;
    }

    boolean isRunning() {
        return state == CancelState.RUNNING;
    }
}
