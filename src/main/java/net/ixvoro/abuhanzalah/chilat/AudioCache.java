/*
 * A key-value store of cache entries, in which every method uses the remote file's URI as its key.
 * In AudioCacheMap, queries on an unknown URI return an empty entry's values, and setters create
 * the entry.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * The audio cache: one entry per remote file, named by its URI, with the local copy's name, the
 * cached flag, the status and a progress value.
 */
public interface AudioCache {
    String getCacheDirectory();
    CacheItem getItem(String fileName);
    void setProgress(String fileName, int progress);
    /**
     * AudioCacheMap sets the progress before the status, so a listener told of the status already
     * sees the new progress.
     */
    void setItemProgress(String fileName, int progress, CacheState status);
    void setLocalName(String fileName, String localName);
    void setStatus(String fileName, CacheState status);
    void setCached(String fileName, boolean downloaded);
    /**
     * The listener is called on every status set, including a set made through setItemProgress.
     */
    void setListener(AudioCacheListener listener);
    boolean hasItem(String fileName);
    boolean isCached(String fileName);
    CacheState getStatus(String fileName);
    String getPath(String fileName);
    String getLocalName(String fileName);
    String makeLocalName(String fileName);
}
