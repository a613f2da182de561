/*
 * Keeps cache entries in a HashMap keyed by URI and answers every AudioCache query from it. Reads
 * never add entries: getItem falls back to a fresh empty CacheItem, so an unknown URI reads as not
 * cached, with status NONE and an empty local name. Every setter goes through item(), which
 * creates the entry on first use. Only setStatus, called directly or through setItemProgress,
 * tells the listener.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * The audio cache as a map from each file's URI to its CacheItem. Setting the status or the local
 * name of an unknown URI adds an entry for it. The map is sent to the saver and back from the
 * loader as a Parcelable, and stored in the index file by write and read.
 */
public final class AudioCacheMap implements AudioCache, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Each value's uri equals its key, because item(), read and createFromParcel all file an entry
     * under its own URI.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * The listener is neither written to the index file nor parcelled, so a map rebuilt by read or
     * CREATOR has no listener until setListener is called.
     */
    private AudioCacheListener listener;

    /**
     * Gets or creates an entry. Apart from createFromParcel, this is the only place entries are
     * added.
     */
    private CacheItem item(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem(fileName);
            items.put(fileName, item);
        }
        return item;
    }

    /** The app's own folder on external storage, which the system clears when the app is removed. */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/net.ixvoro.abuhanzalah.chilat/cache").getPath();
    }
    @Override
    public CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        // The fallback entry is never stored, so hasItem stays false for that URI.
        return (item != null)?item:CacheItem.empty();
    }
    @Override
    public void setProgress(String fileName, int progress) {
        item(fileName).progress = progress;
    }
    @Override
    public void setItemProgress(String fileName, int progress, CacheState status) {
        // The progress is set before setStatus so that the listener called there sees the new
        // value.
        item(fileName).progress = progress;
        setStatus(fileName, status);
    }
    @Override
    public void setLocalName(String fileName, String localName) {
        item(fileName).localName = localName;
    }
    @Override
    public void setStatus(String fileName, CacheState status) {
        item(fileName).state = status;
        // Without a listener the change is only stored.
        if (listener != null) {
            listener.onStatusChanged(fileName, status);
        }
    }
    @Override
    public void setCached(String fileName, boolean downloaded) {
        item(fileName).cached = downloaded;
    }
    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }
    @Override
    public boolean hasItem(String fileName) {
        return items.containsKey(fileName);
    }
    @Override
    public boolean isCached(String fileName) {
        return getItem(fileName).cached;
    }
    @Override
    public CacheState getStatus(String fileName) {
        return getItem(fileName).state;
    }
    /** Empty while the entry has no local name, so the path never names the folder itself. */
    @Override
    public String getPath(String fileName) {
        String localName = getLocalName(fileName);
        // For example, localName "abc" gives "<cache directory>/abc", while an unknown URI has
        // localName "" and gets "".
        return (localName.length() > 0)?getCacheDirectory() + "/" + localName:"";
    }
    @Override
    public String getLocalName(String fileName) {
        return getItem(fileName).localName;
    }
    /** The same name for the same URI, and a different one for every other URI. */
    @Override
    public String makeLocalName(String fileName) {
        // nameUUIDFromBytes builds a type 3 UUID from the URI's bytes in the platform default
        // charset. The result is a 36-character string of hex digits and hyphens that contains no
        // part of the URI.
        return UUID.nameUUIDFromBytes(fileName.getBytes()).toString();
    }

    //index file
    final void write(DataOutputStream out) throws IOException {
        // The layout is an int count, then for each entry its uri, localName, cached flag, state
        // name and progress. read must consume the fields in exactly this order. writeUTF fails
        // for any string whose modified UTF-8 form exceeds 65535 bytes.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.uri);
            out.writeUTF(item.localName);
            out.writeBoolean(item.cached);
            // The state is stored by enum name, so a name that no longer exists makes valueOf
            // throw IllegalArgumentException in read.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or below yields an empty map. A URI listed twice ends up as one entry
        // holding the later values.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.item(in.readUTF());
            item.localName = in.readUTF();
            item.cached = in.readBoolean();
            item.state = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    //parcel: the entries only, not the listener
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the values are written, and createFromParcel files each one under its own uri.
        out.writeTypedList(new ArrayList<CacheItem>(items.values()));
    }
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (CacheItem item : in.createTypedArrayList(CacheItem.CREATOR)) {
                map.items.put(item.uri, item);
            }
            return map;
        }
        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
