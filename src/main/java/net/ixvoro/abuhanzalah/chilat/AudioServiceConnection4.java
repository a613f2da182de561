/*
 * Binds the playback screen to the audio service. On connect it stores the service, marks it
 * bound, refreshes the controls and starts the progress blink if playback is paused. It then
 * reconciles playlists: it pushes the screen's playlist into a service that has none, or adopts
 * the service's own instance when both hold the same playlist. Last, it refreshes the shuffle and
 * repeat indicators.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection4 implements ServiceConnection {

    private final Audio102399 activity;

    AudioServiceConnection4(Audio102399 activity) {
        this.activity = activity;
    }

    @Override public final void onServiceConnected(ComponentName className,
            final IBinder service) {
        // We've bound to AudioService, cast the IBinder and get
        // AudioService instance.
        activity.audioService = (AudioService)
                ((ServiceBinder) service).getService();
        activity.audioServiceBound = true;
        activity.refreshControls();

        if (activity.audioService.getState() == PlaybackState.Paused) {
            activity.progressHelper.startBlinking();
        }

        if (activity.playlist != null && activity.audioService != null) {
            final Playlist playlist = activity.audioService.getPlaylist();

            // An empty service playlist is treated like a missing one, so the screen's playlist
            // replaces it.
            if (playlist == null || playlist.size() == 0) {
                // The audio service has no playlist set.
                // The calling activity sets the new playlist.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setAutoResume(Audio102399.autoResume);
            } else {
                // Take over the service's playlist if it is this screen's playlist.
                if (activity.playlist.isSamePlaylist(playlist)) {
                    // After this the screen and its adapter work on the same playlist object the
                    // service plays from.
                    activity.playlist = playlist;
                    activity.audioService.refreshPlaylist();
                    activity.audioService.setAutoResume(Audio102399.autoResume);
                    final PlaylistAdapter adapter =
                            (PlaylistAdapter) activity.getListAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            }

            if (activity.restoreOnConnect) {
                activity.updateListAdapter();
            }
        }
        
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    @Override public final void onServiceDisconnected(ComponentName className) {
        // Only the flag changes; the stored service reference stays in place.
        activity.audioServiceBound = false;
    }
}
