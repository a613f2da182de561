/*
 * Declares one value, STREAM, the only mode to choose.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * How the audio service plays a playlist's tracks.
 */
public enum PlaybackMode {
    STREAM
}
