/*
 * An immutable value for one track, passed between screens and AudioService as a Parcelable.
 * Identity rests on uri and title together: isSame and matches compare only those two, so
 * description and type are ignored. The type decides whether the service opens the file as an
 * asset descriptor or a data-source URL, and whether the track can be cached or its URI shared.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its file (a path under the playlist's asset folder, or a URL), title,
 * description and type.
 */
public class AudioItem implements Parcelable {
    /**
     * A single instance stands for "no item". Since all its fields are final, it never changes.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no item" instance. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** True when both items stand for the same track; either may be null. */
    static boolean isSame(AudioItem a, AudioItem b) {
        // Null on either side gives false, so two nulls are not the same track. For example, the
        // same uri with a different title also gives false.
        return a != null && b != null && a.uri.equals(b.uri) && a.title.equals(b.title);
    }

    /** True when this is the same track as the given item (the service's current one). */
    boolean matches(AudioItem other) {
        return isSame(this, other);
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    TrackType getType() {
        return type;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file can be downloaded into the cache. */
    boolean isCacheable() {
        // Only REMOTE counts as cacheable. ASSET and any other TrackType do not.
        return type == TrackType.REMOTE;
    }

    /** A URL means something to whoever reads the shared text; an asset path does not. */
    boolean shouldShareUri() {
        // Every type other than ASSET shares its URI, not only REMOTE.
        return !isAsset();
    }

    // The track arrays carry no tags, so the details of the share text are empty.
    String getArtist() {
        return "";
    }

    String getAlbum() {
        return "";
    }

    String getYear() {
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This field order must match the argument order in createFromParcel. The type travels by
        // its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so the three readString calls fill uri,
            // title and description in that order.
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
