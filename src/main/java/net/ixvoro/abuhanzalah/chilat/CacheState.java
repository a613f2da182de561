/*
 * Lists cache entry states; a deleted file's entry returns to READY.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * State of one audio cache entry; broadcast by name.
 */
public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
}
