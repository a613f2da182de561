/*
 * Bridges an AudioCacheMap's listener slot to AudioCacheService. Every setStatus on the map
 * reaches broadcastStatusChange synchronously, on the caller's thread.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Passes the cache map's status changes on to the service, which broadcasts them.
 */
final class CacheChangeListener implements AudioCacheListener {
    final AudioCacheService service;

    CacheChangeListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public final void onStatusChanged(String fileName, CacheState status) {
        service.broadcastStatusChange(fileName, status);
    }
}
