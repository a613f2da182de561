/*
 * Keeps a copied list of tracks and a play sequence holding their indexes; next() and previous()
 * move currentIndex along that sequence under the repeat mode, while setPlayOrder and shuffle
 * rebuild or reorder it. Metadata getters read the copied info map. The playback state is only
 * stored here, for PlaylistAdapter to draw the current row's mark; nothing here changes it by
 * itself.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist: its id ("folder/name", the folder being the asset folder of its tracks), title,
 * metadata and tracks, with the current track, play order, repeat mode and a copy of the player's
 * state. Built by {@link PlaylistExpander} and {@link PlaylistFile}.
 */
public class Playlist {
    final String id;
    final String title;
    final Map<String, String> info;
    final List<String> tags;
    final long created;
    final long modified;
    private final List<AudioItem> items;
    /** Play sequence: the item indexes in the order they are played. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track; next() from -1 starts at the head of the sequence, and previous()
     * at its tail.
     */
    private int currentIndex = -1;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playbackState = PlaybackState.Stopped;

    /**
     * info, tags and items are copied into new collections, so later changes to the caller's
     * collections do not reach this playlist.
     */
    Playlist(String id, String title, Map<String, String> info, List<String> tags, long created, long modified, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.info = new HashMap<String, String>(info);
        this.tags = new ArrayList<String>(tags);
        this.created = created;
        this.modified = modified;
        this.items = new ArrayList<AudioItem>(items);
        setPlayOrder(PlayOrder.SEQUENTIAL);
    }

    /**
     * True when a track of the arrays is a podcast feed: such a playlist is expanded by its
     * manager and kept in a file.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Only pairs present in both arrays are checked; extra entries in the longer one are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]) == TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Called before the two comparisons of a sync; the comparisons keep no state. */
    static void resetComparison() {
    }

    /**
     * Identity only, like hasSameOrder; isSamePlaylist is the id-based test.
     */
    boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Same playlist: the same id, whichever instance holds it. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** Shares the play order: the same instance. */
    boolean hasSameOrder(Playlist other) {
        return this == other;
    }

    String getId() {
        return id;
    }

    /** The asset folder of the tracks: the part of the id before "/". */
    String getFolder() {
        int slash = id.indexOf('/');
        // "music/intro" gives "music"; an id with no slash gives "".
        return slash < 0 ? "" : id.substring(0, slash);
    }

    String getName() {
        return title;
    }

    String getTitle() {
        return title;
    }

    private String info(String key) {
        String value = info.get(key);
        // A missing key yields "", never null, for every getter built on it.
        return value == null ? "" : value;
    }

    String getDescription() {
        return info("description");
    }

    String getCategory() {
        return info("category");
    }

    String getImageUrl() {
        return info("imageUrl");
    }

    String getUrlTemplate() {
        return info("urlTemplate");
    }

    String getMediaType() {
        return info("mediaType");
    }

    String getVersion() {
        return info("version");
    }

    String getSource() {
        return info("source");
    }

    String getLanguage() {
        return info("language");
    }

    String getType() {
        return info("type");
    }

    String getAuthor() {
        return info("author");
    }

    String getCoverImage() {
        return info("coverImage");
    }

    long getCreated() {
        return created;
    }

    long getModified() {
        return modified;
    }

    List<AudioItem> getTracks() {
        // A read-only view: attempts to change it throw UnsupportedOperationException.
        return Collections.unmodifiableList(items);
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).getUri() : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        // The -1 test keeps index -1 from matching an unset current track.
        return index != -1 && index == currentIndex;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // No range check: an out-of-range index makes getCurrentItem return null, and next() and
        // previous() treat it like -1.
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Returns the first matching index, or -1.
     */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    PlayOrder getPlayOrder() {
        return playOrder;
    }

    /** Sequential order plays the items as listed; a shuffled order stays until shuffle(). */
    void setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        // Rebuilt as 0..n-1 for SEQUENTIAL, and for SHUFFLE only when its size differs from the
        // item count.
        if (playOrder == PlayOrder.SEQUENTIAL || order.size() != items.size()) {
            order.clear();
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
        }
    }

    /** Deals a new random play sequence. */
    void shuffle() {
        // Shuffles the sequence whatever the play order; a later setPlayOrder(SEQUENTIAL) undoes
        // it.
        Collections.shuffle(order);
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    void setPlaybackState(PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    /**
     * Moves to the track after the current one in the play sequence. At the end of a track
     * (AUTOMATIC) ONE_TRACK repeats it; at the end of the sequence ALL_TRACKS starts it again and
     * OFF stays. Returns false when the current track stays.
     */
    boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK at a track's end returns true with currentIndex unchanged, so the caller plays
        // the same track again; a manual advance ignores ONE_TRACK.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // indexOf(-1) is -1, so with no current track the position becomes 0, the head of the
        // sequence.
        int position = order.indexOf(currentIndex) + 1;
        // With 3 items in order and current index 2, position 3 is past the end: OFF or ONE_TRACK
        // returns false, while ALL_TRACKS moves to index 0.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the track before the current one; ALL_TRACKS wraps to the end of the sequence. */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            // At the head of the sequence only ALL_TRACKS wraps; with no valid current track any
            // mode starts from the tail, so previous() from -1 picks the last entry.
            if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }
}
