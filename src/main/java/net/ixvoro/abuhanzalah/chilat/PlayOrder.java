/*
 * Playlist.setPlayOrder rebuilds the listed sequence for SEQUENTIAL; SHUFFLE keeps it.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Order in which a playlist's tracks are played.
 */
public enum PlayOrder {
    SEQUENTIAL, SHUFFLE
}
