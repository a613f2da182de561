/*
 * A mutable record of one cached URI. AudioCacheMap writes the package-private fields directly,
 * and other code reads them through the getters. A new entry starts uncached, with an empty local
 * name, status NONE and progress 0.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the audio cache map.
 */
public final class CacheItem implements Parcelable {
    final String uri;
    String localName = "";
    boolean cached;
    CacheState state = CacheState.NONE;
    int progress;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /** The entry given for a URI the map does not hold. */
    static CacheItem empty() {
        // Each call returns a new object that no map holds, so changes to it never reach the map.
        return new CacheItem("");
    }

    public boolean isCached() {
        return cached;
    }

    public CacheState getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel. cached travels as the int 1 or 0, and the state
        // travels by its enum name.
        out.writeString(uri);
        out.writeString(localName);
        out.writeInt(cached ? 1 : 0);
        out.writeString(state.name());
        out.writeInt(progress);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem(in.readString());
            item.localName = in.readString();
            item.cached = in.readInt() != 0;
            item.state = CacheState.valueOf(in.readString());
            item.progress = in.readInt();
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
