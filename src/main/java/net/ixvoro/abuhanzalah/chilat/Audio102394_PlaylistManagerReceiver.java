/*
 * Receives Audio102394_PlaylistManager results for an Audio102394 screen. For a loaded or expanded
 * list, it first decides whether the service's list should follow. It then takes the new list from
 * the manager's static accessor, applies the stored repeat mode and play order, syncs the list
 * with the service and rebuilds the rows and mode icons, and only after that hands the list to the
 * service when allowed. A failed load falls back to expandPlaylist, while a successful expansion
 * or an ERROR_EXPANDING status hides the refresh progress.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity: a loaded or expanded list replaces the current
 * one, a failed load starts an expansion, and an expansion error clears the progress indicator.
 */
public class Audio102394_PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio102394 activity;

    public Audio102394_PlaylistManagerReceiver(Audio102394 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches no literal-first check and is ignored.
        String action = intent.getAction();

        if("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Must be decided before activity.playlist is replaced. It is true when the service
            // has no list or is playing the list being replaced.
            boolean update = false;

            // Without a bound service, update stays false, so the later setPlaylist calls guarded
            // by it never run against a null service.
            if(activity.audioService == null) {
                update = false;
            } else {
                // Example: a service list of null gives true. A service list that is not the same
                // playlist gives false, and the service keeps its own list.
                update = (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            }

            // The user's stored modes override whatever the loaded list carried.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaylistMode();
            // The manager exposes the result through a static accessor; null leaves the current
            // list and views untouched.
            Playlist newList = Audio102394_PlaylistManager.getCurrentPlaylist();

            if(newList != null) {
                activity.playlist = newList;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                // Synced before refreshList so the rows are drawn from the synced list.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateModeIcons();
                // Saves the loaded list back to the JSON file.
                activity.savePlaylist();

                // Only now does the service receive the list, and only when update was true.
                if(update) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                // The seek bar refresh runs after the service has the new list.
                activity.updateSeekBar();
                // A paused service resumes the blinking time display after the list is rebuilt.
                if(activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
                    if(activity.progressHelper != null) {
                        activity.progressHelper.startBlinking();
                    }
                }
            }
        } else if("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.expandPlaylist();
        } else if("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as PLAYLIST_LOADED except the save, because the expansion was requested
            // with SAVE_AFTER_EXPANDING.
            boolean update = false;

            if(activity.audioService == null) {
                update = false;
            } else {
                // Same test as for PLAYLIST_LOADED, made before activity.playlist is replaced.
                update = (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaylistMode();
            Playlist playlist = Audio102394_PlaylistManager.getCurrentPlaylist();

            // Unlike PLAYLIST_LOADED, neither the seek bar nor the paused blinking is refreshed
            // here.
            if(playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateModeIcons();
                if(update) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }
            // Progress is hidden even when no playlist came back.
            activity.hideRefreshProgress();
        } else if("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A missing status extra skips the check entirely.
            String pmStatus = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS");

            if(pmStatus != null) {
                // valueOf throws for an unknown status name. Only ERROR_EXPANDING has any effect.
                PlaylistStatus status = PlaylistStatus.valueOf(pmStatus);

                switch(status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                }
            }
        }
    }
}
