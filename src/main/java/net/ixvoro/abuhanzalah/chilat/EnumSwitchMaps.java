package net.ixvoro.abuhanzalah.chilat;

/**
 * Tables from each enum constant's ordinal to a case number starting at 1, so switches keep
 * working if constants are reordered. Ordinals not listed keep the value 0.
 */
final class EnumSwitchMaps {
    static final int[] $SwitchMap$net$best$abuhanzalah$chilat$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$net$best$abuhanzalah$chilat$PlaylistStatus;
    static final int[] $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState;
    static final int[] $SwitchMap$net$best$abuhanzalah$chilat$RepeatMode;

    static {
        // Each entry is guarded on its own. If a constant is missing at run time, the
        // NoSuchFieldError skips only that entry, leaving it 0, and the class still loads.
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Each table is sized by values().length, so every ordinal of its enum is a valid index.
        $SwitchMap$net$best$abuhanzalah$chilat$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$net$best$abuhanzalah$chilat$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$net$best$abuhanzalah$chilat$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
