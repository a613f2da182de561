/*
 * Maps each enum constant's ordinal to a small positive case number, with one table each for
 * PlayOrder, PlaylistStatus, PlaybackState and RepeatMode. Each table is sized from values() and
 * filled once in the static initializer.
 */
package net.ixvoro.abuhanzalah.chilat;

// Lookup tables for switch statements over enum values.
final class EnumSwitchMaps2 {
	static final int[] playOrderMap = new int[PlayOrder.values().length];
	static final int[] playlistStatusMap;
	static final int[] playbackStateMap;
	static final int[] repeatModeMap;
	
	static {
		// Each entry sits in its own try, so a constant missing at run time leaves only its own
		// slot unset while the other entries still fill.
		try {
			playOrderMap[PlayOrder.SEQUENTIAL.ordinal()] 	= 1;
		}
		catch(NoSuchFieldError error) {}
		
		try {
			playOrderMap[PlayOrder.SHUFFLE.ordinal()] 		= 2;
		}
		catch(NoSuchFieldError error) {}
		
		// Constants with no entry keep the array default of 0, which no mapped case uses.
		playlistStatusMap = new int[PlaylistStatus.values().length];
		
		try {
			playlistStatusMap[PlaylistStatus.ERROR_SAVING.ordinal()]		= 1;
		}
		catch(NoSuchFieldError error) {}
		
		try {
			playlistStatusMap[PlaylistStatus.ERROR_LOADING.ordinal()] 	= 2;
		}
		catch(NoSuchFieldError error) {}
		
		try {
			playlistStatusMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] 	= 3;
		}
		catch(NoSuchFieldError error) {}
		
		playbackStateMap = new int[PlaybackState.values().length];
		
		try {
			playbackStateMap[PlaybackState.Preparing.ordinal()] 	= 1;
		}
		catch(NoSuchFieldError error) {}
		
		try {
			playbackStateMap[PlaybackState.Stopped.ordinal()] 		= 2;
		}
		catch(NoSuchFieldError error) {}
		
		try {
			playbackStateMap[PlaybackState.Playing.ordinal()] 		= 3;
		}
		catch(NoSuchFieldError error) {}
		
		try {
			// For example, the slot at Paused's ordinal holds 4.
			playbackStateMap[PlaybackState.Paused.ordinal()] 		= 4;
		}
		catch(NoSuchFieldError error) {}
		
		repeatModeMap = new int[RepeatMode.values().length];
		
		try {
			repeatModeMap[RepeatMode.OFF.ordinal()] 		= 1;
		}
		catch(NoSuchFieldError error) {}
		
		try {
			repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] 	= 2;
		}
		catch(NoSuchFieldError error) {}
		
		try {
			repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] 	= 3;
		}
		catch(NoSuchFieldError error) {}
	}
}
