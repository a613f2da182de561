package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies Audio102384_PlaylistManager results to the activity: a loaded or expanded playlist
 * replaces the current one, a failed load triggers expansion, and an expansion error hides the
 * spinner.
 */
public class Audio102384_PlaylistManagerReceiver extends
		BroadcastReceiver {
	
	/**
	 * Set once. The activity's playlist field is replaced directly through it.
	 */
	final Audio102384 activity;
	
	public Audio102384_PlaylistManagerReceiver(final Audio102384 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent fromIntent) {
		// A null action equals none of the literals, so the receiver does nothing.
		final String action = fromIntent.getAction();
		if ("net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Evaluated before the playlist is replaced, so it compares against the old list. A
			// service with no playlist counts as playing this one.
			final boolean isPlayingPlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSamePlaylist(
							activity.playlist));
			// The stored play order and repeat mode override whatever the loaded file held.
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlaylistMode();
			// Null means the manager has no playlist, and the activity and service keep the
			// previous one.
			final Playlist newList = Audio102384_PlaylistManager
					.getCurrentPlaylist();
			if (newList != null) {
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				// Runs after repeat mode and order are applied, and before the service decision
				// below, which uses the flag computed from the old list.
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				// Fed by fresh getPlaylistMode and getRepeatMode calls, the same stored values
				// just applied.
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Only a loaded list is saved back here; the expand request already asks the
				// manager to save.
				activity.savePlaylist();
				if (isPlayingPlaylist) {
					// setPlaylist is followed by refreshPlaylist. Both are skipped when the
					// service holds a different playlist, so loading one list never switches
					// playback of another.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				activity.refreshPlayerControls();
				// isPlayingPlaylist is evaluated here against the new list, unlike the local flag
				// taken before the swap.
				if (activity.audioService != null
						&& activity.isPlayingPlaylist()) {
					// A paused service shows the blinking elapsed time right after a load, as a
					// Paused state broadcast would.
					if (activity.audioService.getState() == PlaybackState.Paused) {
						if (activity.progressHelper != null) {
							activity.progressHelper.startBlinking();
						}
					}
				}
			}
		} else if ("net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// With no usable saved file, the list is built from resources instead.
			activity.expandPlaylist();
		} else if ("net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same check as for a load, again taken before the playlist is swapped.
			final boolean isPlayingPlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSamePlaylist(
							activity.playlist));
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlaylistMode();
			final Playlist newList = Audio102384_PlaylistManager
					.getCurrentPlaylist();
			if (newList != null) {
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Expansion skips refreshPlayerControls and the paused-blink check that a load
				// performs.
				if (isPlayingPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}
			// The spinner is hidden even when no new playlist was produced.
			activity.hideRefreshProgress();
		} else if ("net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved.
		} else if ("net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusName = fromIntent
					.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS");
			// A missing status skips valueOf, so nothing happens.
			if (statusName != null) {
				// Only ERROR_EXPANDING acts here. An unknown status name makes valueOf throw.
				final PlaylistStatus status = PlaylistStatus
						.valueOf(statusName);
				// Every status other than ERROR_EXPANDING leaves the activity unchanged.
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				}
			}
		}
	}
}
