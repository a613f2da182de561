/*
 * Fills four int tables indexed by enum ordinal, giving each listed constant of PlayOrder,
 * PlaylistStatus, PlaybackState and RepeatMode a case number starting at 1; any other constant
 * reads as 0.
 */
package net.ixvoro.abuhanzalah.chilat;

// Ordinal lookup tables for switches over the player enums.
final class EnumOrdinalMapB {
    /**
     * The length comes from values() at class load, so every ordinal of the enum at run time is a
     * valid index.
     */
    static final int[] playOrder = new int[PlayOrder.values().length];
    static final int[] playlistStatus;
    static final int[] playbackState;
    static final int[] repeatMode;

    static {
        // Each assignment sits in its own try; if a constant cannot be resolved, NoSuchFieldError
        // is swallowed and only that entry stays 0.
        try {
            playOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            playOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        playlistStatus = new int[PlaylistStatus.values().length];
        try {
            playlistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            playlistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            playlistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        playbackState = new int[PlaybackState.values().length];
        try {
            playbackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            playbackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            playbackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            playbackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        repeatMode = new int[RepeatMode.values().length];
        try {
            repeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        // For example, RepeatMode.ALL_TRACKS yields 3 and OFF yields 1, whatever their ordinals
        // are, so switches built on these values survive reordering.
        try {
            repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
    }
}
