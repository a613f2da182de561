/*
 * AUTOMATIC is the only value; PlaylistExpander.setLoadMode accepts it and stores nothing.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * How a playlist's first track is loaded.
 */
public enum PlaylistLoadMode {
    AUTOMATIC
}
