/*
 * Immutable snapshot of a stream server's status numbers and current song title. The
 * package-private constructor fills every field once, and the getters only read them. empty()
 * hands out one shared instance with all numbers 0 and an empty title, for callers that have no
 * status to show.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Status of a live stream's server: whether it is on the air, its listeners, bitrate and the song
 * now playing.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    private final int status;
    private final int currentListeners;
    private final int uniqueListeners;
    private final int peakListeners;
    private final int maxListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * Arguments are stored in the order given and are not checked, so a null title or a negative
     * count is kept as it is.
     */
    TrackMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate,
            String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no metadata" instance, compared by identity. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** 0 when the stream is off the air. */
    int getStatus() {
        return status;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    String getSongTitle() {
        return songTitle;
    }
}
