/*
 * Enum whose parse turns a track array's type string into a constant and whose getSpelling turns
 * it back; isLiveStream picks out STREAM alone.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Kind of a playlist track, as the *_track_types arrays spell it: an audio file under the
 * playlist's asset folder, a remote audio file, a live stream, or a podcast feed that the playlist
 * manager expands into its episodes.
 */
public enum TrackType {
    ASSET("asset"), REMOTE("remote"), STREAM("stream"), PODCAST("podcast");

    private final String spelling;

    TrackType(String spelling) {
        this.spelling = spelling;
    }

    /** The type spelled in a track array; an unknown spelling is an asset. */
    static TrackType parse(String spelling) {
        for (TrackType type : values()) {
            // The equals check on the stored spelling is case-sensitive, so "Stream" or null
            // matches nothing and parse falls back to ASSET.
            if (type.spelling.equals(spelling)) {
                return type;
            }
        }
        return ASSET;
    }

    String getSpelling() {
        return spelling;
    }

    boolean isLiveStream() {
        return this == STREAM;
    }
}
