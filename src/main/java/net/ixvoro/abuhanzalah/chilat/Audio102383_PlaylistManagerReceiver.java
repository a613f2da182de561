/*
 * Handles the playlist manager's broadcasts for one Audio102383. A load or an expansion reads the
 * manager's static current playlist and installs it on the activity with the stored repeat mode
 * and play order. It then refreshes the list and indicators, and passes the playlist to the
 * service only if the service held the old playlist or none. A failed load starts expansion, whose
 * completion or ERROR_EXPANDING status hides the refresh spinner.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists loaded or expanded by the playlist manager to the activity and the service.
 */
public class Audio102383_PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Fixed at construction. Its playlist and audioService fields are read and written directly.
     */
    final Audio102383 activity;
    public Audio102383_PlaylistManagerReceiver(Audio102383 activity) {
        super();
        this.activity = activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches none of the literal comparisons, so the receiver does nothing.
        String action = intent.getAction();
        if ("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Checked before the playlist is replaced, so the comparison uses the old playlist. A
            // service with no playlist also counts.
            boolean serviceSelected = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            // Repeat and order come from the stored preferences, not from the loaded playlist.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playOrder = this.activity.getPlayOrder();
            // Read from a static on the manager; the intent's extras are not consulted for the
            // playlist. Null leaves the activity's playlist and the service untouched.
            Playlist newPlaylist = Audio102383_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);
                // Runs after repeat mode and order are set, so it receives the playlist with its
                // final settings. refreshList and refreshIndicators then redraw from the installed
                // list.
                this.activity.applyPlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.refreshIndicators();
                // Written back after every load.
                this.activity.requestPlaylistSave();
                if (serviceSelected) {
                    // The service gets the new object and is told to refresh. When it holds a
                    // different playlist it is left alone, so a load never takes over another
                    // list's playback.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
                // Runs for every successful load, whether or not the service was switched.
                this.activity.updateSeekBar();
                // A load that lands while this playlist is paused restarts the progress helper, as
                // a Paused state broadcast would.
                if (this.activity.audioService != null && this.activity.isPlayingThisPlaylist()
                        && this.activity.audioService.getState() == PlaybackState.Paused) {
                    this.activity.startProgressHelper();
                }
            }
        } else if ("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable cached playlist, so the playlist is rebuilt from resources.
            this.activity.expandPlaylist();
        } else if ("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same test as for a load, again taken before the playlist is replaced.
            boolean isThisPlaylistAttachedToService = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playOrder = this.activity.getPlayOrder();
            Playlist newPlaylist = Audio102383_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);
                this.activity.applyPlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.refreshIndicators();
                // Unlike a load, an expansion calls neither requestPlaylistSave, updateSeekBar nor
                // the progress helper.
                if (isThisPlaylistAttachedToService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
            }
            // The spinner is hidden even when no playlist was returned.
            this.activity.hideRefreshProgress();
        } else if ("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Ignore.
        } else if ("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A null status skips valueOf, and nothing happens.
            String statusCode = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS");
            if (statusCode != null) {
                // valueOf throws for an unknown status; only ERROR_EXPANDING hides the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                switch (status) {
                    case ERROR_EXPANDING:
                        this.activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
