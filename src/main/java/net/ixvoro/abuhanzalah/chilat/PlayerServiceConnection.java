package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service and brings this screen's seek bar, buttons and playlist in line
 * with it.
 */
final class PlayerServiceConnection implements ServiceConnection {
		final Audio102401 owner;

		PlayerServiceConnection(Audio102401 audio) {
			owner = audio;
		}

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;

			owner.audioService = (AudioService)binder.getService();
			owner.serviceBound = true;
			owner.updateSeekBar();
			
			// Restores the paused look when binding to a service that is already paused.
			if(owner.audioService.getState() == PlaybackState.Paused)
				owner.progressHelper.startBlinking();

			// Set playlist to an existing playlist if necessary:
			if(owner.playlist == null || owner.audioService == null) {
			}
			else {
				Playlist pl = owner.audioService.getPlaylist();

				// A missing or empty service playlist is replaced by this screen's playlist.
				if(pl == null || pl.size() == 0) {
					// If the audio service does not have a play list, set it to the one we are using:
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.refreshPlaylist();
					owner.audioService.setAutoResume(Audio102401.autoResume);
				}
				else if(owner.playlist.isSamePlaylist(pl)) {
					/*If the last playlist of the audio service is the same as the current playlist,
					 *  update the current play list to be the one from the audio service.
					 */
					owner.playlist = pl;

					owner.audioService.refreshPlaylist();
					owner.audioService.setAutoResume(Audio102401.autoResume);

					// The adapter must show the same instance now held in owner.playlist.
					PlaylistAdapter plA = (PlaylistAdapter)owner.getListAdapter();
					if(plA != null) {
						plA.setPlaylist(pl);
					}
				}

				if(owner.needsTrackRefresh) {
					owner.bindListAdapter(owner.getListView());
				}
			}
			owner.updateShuffleIndicator(owner.getPlaylistMode());
			owner.updateRepeatIndicator(owner.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference.
			owner.serviceBound = false;
		}
	}
