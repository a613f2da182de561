/*
 * CacheChangeListener implements this to forward each change to AudioCacheService.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Told by the cache map whenever the status of an entry is set.
 */
public interface AudioCacheListener {
    void onStatusChanged(String fileName, CacheState status);
}
