/*
 * Binds the Audio102383 activity to AudioService. On connect it stores the service, marks it
 * bound, refreshes the seek bar and indicators, and reconciles playlists so that the activity, the
 * service and the list adapter share one Playlist object when both sides hold the same list. A
 * disconnect only clears the bound flag and leaves audioService pointing at the old service.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection {
    final Audio102383 activity;

    AudioServiceConnection2(Audio102383 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        activity.bound = true;
        activity.updateSeekBar();
        // Only a paused service starts the progress helper here. Other states rely on
        // updateSeekBar alone.
        if (activity.audioService.getState() == PlaybackState.Paused)
            activity.startProgressHelper();
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // An absent or empty service playlist is filled from the activity's playlist. A
            // matching non-empty one is adopted by the activity and its adapter. A different
            // non-empty playlist is left untouched in both places.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setAutoResume(Audio102383.autoResume);
            } else
            if (activity.playlist.isSamePlaylist(playlist)) {
                activity.playlist = playlist;
                activity.audioService.refreshPlaylist();
                activity.audioService.setAutoResume(Audio102383.autoResume);
                PlaylistAdapter playlistadapter = (PlaylistAdapter) activity.getListAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            if (activity.scrollToCurrentTrack) {
                activity.refreshList(activity.getListView());
            }
        }
        // Indicators are refreshed on every connect, even when the activity has no playlist.
        activity.refreshIndicators();
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        activity.bound = false;
    }
}
