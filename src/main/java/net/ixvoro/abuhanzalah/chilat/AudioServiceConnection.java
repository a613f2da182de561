package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to {@link AudioService} and syncs the playlist with it.
 */
final class AudioServiceConnection implements ServiceConnection
{
	final Audio102379 audio;

	AudioServiceConnection(Audio102379 audio)
	{
		this.audio = audio;
	}

	/**
	 * Called when the audio server is connected.
	 *
	 * @param service The connected service.
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		// Requires the binder to be a ServiceBinder; any other binder throws ClassCastException
		// here.
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		// Service and flag are set before refreshSeekBar, which can then read them.
		audio.serviceConnected = true;
		audio.refreshSeekBar();

		if (audio.audioService.getState() == PlaybackState.Paused)
		{
			if (audio.progressHelper != null)
				audio.progressHelper.startBlinking();
		}

		if ((audio.playlist != null) && (audio.audioService != null))
		{
			Playlist servicePlaylist = audio.audioService.getPlaylist();

			// A null or empty service playlist counts as none, and the local playlist is handed
			// over.
			if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
			{
				/**
				 * Take over the service's playlist when it matches the local one.
				 */
				if (audio.playlist.isSamePlaylist(servicePlaylist))
				{
					audio.playlist = servicePlaylist;
					audio.audioService.refreshPlaylist();
					audio.audioService.setAutoResume(Audio102379.autoResume);

					final PlaylistAdapter adapter =
							(PlaylistAdapter) audio.getListAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}
			else
			{
				/**
				 * The service has no playlist yet: hand it the local one.
				 */
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refreshPlaylist();
				audio.audioService.setAutoResume(Audio102379.autoResume);
			}

			// The sync runs only when a local playlist exists.
			if (audio.needsSync)
			{
				audio.updateListAdapter(audio.getListView());
			}
		}

		audio.updateShuffleIcon(audio.getPlaylistMode());
		audio.updateRepeatIcon(audio.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		// audioService keeps its reference; only serviceConnected reports the loss.
		audio.serviceConnected = false;
	}
}
