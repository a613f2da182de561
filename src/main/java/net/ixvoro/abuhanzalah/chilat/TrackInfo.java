/*
 * Immutable holder; empty() always returns the same shared instance, whose three fields are empty
 * strings rather than null.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * The tags of a track that the track info dialog shows.
 */
final class TrackInfo {
    /**
     * Shared by every caller of empty(), which its immutability allows.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", "", "");

    private final String artist;
    private final String album;
    private final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    static TrackInfo empty() {
        return EMPTY;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
