/*
 * Holds static int tables keyed by enum ordinal for PlayOrder, PlaylistStatus, PlaybackState and
 * RepeatMode. Listed constants get numbers counting from 1 in listing order, such as SHUFFLE
 * giving 2 and ERROR_EXPANDING giving 3. Any other ordinal reads as 0, because new int arrays
 * start zeroed.
 */
package net.ixvoro.abuhanzalah.chilat;

final class EnumSwitchMapsAlt {
    static final int[] playOrder = new int[PlayOrder.values().length];
    static final int[] playlistStatus;
    static final int[] playbackState;
    static final int[] repeatMode;

    static {
        // Wrapping each store separately means a constant absent at runtime throws
        // NoSuchFieldError, which is swallowed. Only its own entry then stays 0, and the rest of
        // the static block still runs.
        try {
            playOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        playlistStatus = new int[PlaylistStatus.values().length];
        try {
            playlistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playlistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            playlistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        playbackState = new int[PlaybackState.values().length];
        try {
            playbackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playbackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            playbackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            playbackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        repeatMode = new int[RepeatMode.values().length];
        try {
            repeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
