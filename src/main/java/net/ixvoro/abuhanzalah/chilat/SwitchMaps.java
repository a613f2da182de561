/*
 * Maps each enum constant's ordinal to a fixed case number starting at 1, with the tables built
 * once in the static initializer. Each array is sized from values(), so any constant that gets no
 * assignment maps to 0.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Ordinal lookup tables for switches over the player enums.
 */
final class SwitchMaps
{
	/**
	 * Example: if SHUFFLE had ordinal 1, playOrder[1] would hold 2.
	 */
	static final int[] playOrder = new int[PlayOrder.values().length];
	static final int[] playlistStatus;
	static final int[] playbackState;
	static final int[] repeatMode;

	static
	{
		// Each assignment has its own try, so a NoSuchFieldError for one constant leaves the
		// others filled in and that constant's entry stays 0.
		try
		{
			playOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			playOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		}
		catch (NoSuchFieldError e)
		{
		}
		playlistStatus = new int[PlaylistStatus.values().length];
		try
		{
			playlistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			playlistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			playlistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError e)
		{
		}
		playbackState = new int[PlaybackState.values().length];
		try
		{
			playbackState[PlaybackState.Preparing.ordinal()] = 1;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			playbackState[PlaybackState.Stopped.ordinal()] = 2;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			playbackState[PlaybackState.Playing.ordinal()] = 3;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			playbackState[PlaybackState.Paused.ordinal()] = 4;
		}
		catch (NoSuchFieldError e)
		{
		}
		repeatMode = new int[RepeatMode.values().length];
		try
		{
			repeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (NoSuchFieldError e)
		{
		}
	}
}
