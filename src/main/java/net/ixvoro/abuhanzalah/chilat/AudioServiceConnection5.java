/*
 * Connects the Audio102385 screen to AudioService. On connect it stores the service, refreshes the
 * seek bar and blinking, reconciles the two playlists, and updates the shuffle and repeat icons.
 * On disconnect it only lowers the bound flag.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection5 implements ServiceConnection {
    final Audio102385 activity;

    AudioServiceConnection5(Audio102385 activity) {
        this.activity = activity;
    }

    /**
     * Keeps the service reference and the bound flag. The activity's playlist is adopted only when
     * the service has none or has the same one.
     */
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The cast holds because AudioService.onBind returns a ServiceBinder.
        activity.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        activity.serviceBound = true;
        activity.refreshSeekBar();
        // A service already paused at connect time starts the time display blinking at once.
        if (activity.audioService.getState() == PlaybackState.Paused)
            activity.progressHelper.startBlinking();
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // An empty or missing service playlist is replaced by the activity's own.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setAutoResume(Audio102385.autoResume);
            } else
            if (activity.playlist.isSamePlaylist(playlist)) {
                // The activity takes the service's instance so both work on one object, and the
                // adapter is switched to it as well.
                activity.playlist = playlist;
                activity.audioService.refreshPlaylist();
                activity.audioService.setAutoResume(Audio102385.autoResume);
                PlaylistAdapter playlistadapter = (PlaylistAdapter) activity.getListAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            // When needsListSync is set, the list view is updated only after the playlists have
            // been reconciled.
            if (activity.needsListSync) {
                activity.updateListAdapter(activity.getListView());
            }
        }
        // Runs whether or not a playlist was present.
        activity.updateShuffleIcon(activity.getPlaylistMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    /**
     * Only the flag is cleared; audioService keeps its last reference.
     */
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.serviceBound = false;
    }
}
