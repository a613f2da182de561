/*
 * Collects tags through chained setters and makes a new TrackInfo on each build, so one builder
 * can be reused.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Builds a {@link TrackInfo} from the tags a metadata retriever reads; a missing tag is empty. The
 * dialog shows the track's own title, and no duration or genre, so those tags are not kept.
 */
final class TrackInfoBuilder {
    private String artist = "";
    private String album = "";
    private String year = "";

    /**
     * A missing tag comes back as null from the retriever; storing "" keeps TrackInfo free of null
     * for these fields.
     */
    private static String tag(String value) {
        return value == null ? "" : value;
    }

    /**
     * Accepted and discarded, like setDuration and setGenre, so callers may pass any tag without
     * effect.
     */
    TrackInfoBuilder setTitle(String title) {
        return this;
    }

    TrackInfoBuilder setArtist(String artist) {
        this.artist = tag(artist);
        return this;
    }

    TrackInfoBuilder setAlbum(String album) {
        this.album = tag(album);
        return this;
    }

    TrackInfoBuilder setYear(String year) {
        this.year = tag(year);
        return this;
    }

    TrackInfoBuilder setDuration(String duration) {
        return this;
    }

    TrackInfoBuilder setGenre(String genre) {
        return this;
    }

    TrackInfo build() {
        return new TrackInfo(artist, album, year);
    }
}
