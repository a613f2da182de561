package net.ixvoro.abuhanzalah.chilat;

// Ordinal lookup tables for switches over the player enums.
final class EnumOrdinalMapB {
    /**
     * Each table maps an enum ordinal to a case number starting at 1. A slot left at 0 matches no
     * case, so the switch takes its default branch.
     */
    static final int[] $SwitchMap$net$best$abuhanzalah$chilat$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$net$best$abuhanzalah$chilat$PlaylistStatus;
    static final int[] $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState;
    static final int[] $SwitchMap$net$best$abuhanzalah$chilat$RepeatMode;

    static {
        // NoSuchFieldError is caught per constant. If a constant is missing at run time, its slot
        // stays 0 and class initialization still succeeds.
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        // Each array is sized from values().length, so every ordinal of the runtime enum has a
        // slot, including constants not listed here.
        $SwitchMap$net$best$abuhanzalah$chilat$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        // PlaybackState cases run Preparing=1, Stopped=2, Playing=3, Paused=4. Reordering the enum
        // does not change these numbers.
        $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        // RepeatMode cases run OFF=1, ONE_TRACK=2, ALL_TRACKS=3.
        $SwitchMap$net$best$abuhanzalah$chilat$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
    }
}
