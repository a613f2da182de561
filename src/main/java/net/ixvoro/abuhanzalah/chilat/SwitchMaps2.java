package net.ixvoro.abuhanzalah.chilat;

/**
 * Maps each enum constant's ordinal to a fixed case number starting at 1. A switch then keeps
 * working if the constants are reordered.
 */
final class SwitchMaps2 {
    static final int[] $SwitchMap$net$best$abuhanzalah$chilat$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$net$best$abuhanzalah$chilat$PlaylistStatus;
    static final int[] $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState;
    static final int[] $SwitchMap$net$best$abuhanzalah$chilat$RepeatMode;

    static {
        // Each entry is guarded. A constant missing at run time throws NoSuchFieldError, which is
        // swallowed and leaves that slot at 0, so it matches no case, instead of failing class
        // initialization.
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        // Each array is sized from values(), so every ordinal indexes in range.
        $SwitchMap$net$best$abuhanzalah$chilat$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // PlaybackState case numbers: Preparing 1, Stopped 2, Playing 3, Paused 4.
        $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$net$best$abuhanzalah$chilat$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
