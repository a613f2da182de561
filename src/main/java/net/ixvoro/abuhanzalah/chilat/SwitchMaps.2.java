package net.ixvoro.abuhanzalah.chilat;

/**
 * Maps enum ordinals to fixed case numbers starting at 1. A slot left at 0 has no case.
 */
final class SwitchMaps {
  static final int[] shuffleMode = new int[ShuffleMode.values().length];
  static final int[] playlistError;
  static final int[] playbackState;
  static final int[] repeatMode;

  static {
    // Each NoSuchFieldError is caught so that a constant missing at run time leaves only its slot
    // at 0, instead of failing the whole class.
    try {
      shuffleMode[ShuffleMode.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      shuffleMode[ShuffleMode.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    playlistError = new int[PlaylistError.values().length];
    try {
      playlistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      playlistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      playlistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    playbackState = new int[PlaybackState.values().length];
    try {
      playbackState[PlaybackState.Preparing.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      playbackState[PlaybackState.Stopped.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      playbackState[PlaybackState.Playing.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      playbackState[PlaybackState.Paused.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    repeatMode = new int[RepeatMode.values().length];
    try {
      repeatMode[RepeatMode.OFF.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
  }
}
