/*
 * PlaylistAdapter marks the current row unless Stopped, with a pause icon when Paused.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * State of the audio service's player; sent and read back by name.
 */
public enum PlaybackState {
    Preparing, Playing, Paused, Stopped
}
