/*
 * Receives the outcome of a FileDeleteTask on the main thread and turns it into cache state and a
 * broadcast.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Reports the end of a cached file's deletion to the service: the entry is no longer cached, or
 * an error is broadcast.
 */
final class DeleteCallback {
    final AudioCacheService service;
    final String fromUri;
    final String toPath;

    DeleteCallback(AudioCacheService service, String fromUri, String toPath) {
        this.service = service;
        this.fromUri = fromUri;
        this.toPath = toPath;
    }

    final void onDeleted(boolean deleted) {
        if (deleted) {
            // Without a cache the deleted broadcast is still sent; only the entry's flags stay as
            // they were.
            if (service.cache != null) {
                service.cache.setCached(fromUri, false);
                service.cache.setStatus(fromUri, CacheState.READY);
            }
            service.broadcastDeleted(fromUri, toPath);
        } else {
            service.broadcastErrorMessage(fromUri, "Could not delete " + toPath);
        }
    }
}
