/*
 * Connects the Audio102384 activity to AudioService. It stores the service, sets serviceBound,
 * refreshes the player controls and aligns the activity's playlist with the service's. When both
 * hold the same list, the service's Playlist object replaces the activity's copy and the
 * adapter's. On disconnect only serviceBound is cleared, so audioService keeps its last value.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionAlt implements ServiceConnection {
    final Audio102384 activity;

    AudioServiceConnectionAlt(Audio102384 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        activity.serviceBound = true;
        activity.refreshPlayerControls();
        // Blinking starts only for a paused service and only when progressHelper already exists.
        // Without a helper the paused state gets no blink.
        if (activity.audioService.getState() == PlaybackState.Paused)
            if (activity.progressHelper != null)
                activity.progressHelper.startBlinking();
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // An empty or absent service playlist receives the activity's list. A matching one
            // becomes the activity's and the adapter's. Any other non-empty playlist is left as it
            // is.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setAutoResume(Audio102384.autoResume);
            } else
            if (activity.playlist.isSamePlaylist(playlist)) {
                activity.playlist = playlist;
                activity.audioService.refreshPlaylist();
                activity.audioService.setAutoResume(Audio102384.autoResume);
                PlaylistAdapter playlistadapter = (PlaylistAdapter) activity.getListAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            if (activity.showingRefreshed) {
                activity.refreshListAdapter(activity.getListView());
            }
        }
        // Shuffle and repeat indicators are redrawn from the activity's own modes on every
        // connect, whether or not a playlist exists.
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        activity.serviceBound = false;
    }
}
