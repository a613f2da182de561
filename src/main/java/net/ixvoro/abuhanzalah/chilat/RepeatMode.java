/*
 * Saved by name in the playlist file and read back with valueOf, so renaming a value breaks
 * loading saved playlists.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * What follows the end of a track: stop at the playlist's end, the same track again, or the playlist from the top.
 */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
