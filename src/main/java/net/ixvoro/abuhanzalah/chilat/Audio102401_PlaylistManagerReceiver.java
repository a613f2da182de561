/*
 * Applies the playlist manager's broadcasts to an Audio102401 screen. On a load or an expansion it
 * swaps in the new playlist and reapplies the stored modes. It then syncs the service, the list
 * and the indicators, and hands the playlist to the service when that service held none or the old
 * one. Only a load also saves the playlist and refreshes the seek bar and blinking, and only an
 * expansion hides the refresh spinner. A failed load falls back to expansion, and an error matters
 * only when expanding failed.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles playlist manager results. Loaded or expanded playlists are read from the static
 * getCurrentPlaylist, not from the intent.
 */
public class Audio102401_PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio102401 activity;
    
    public Audio102401_PlaylistManagerReceiver(Audio102401 audio102401) {
        this.activity = audio102401;
    }

    public void onReceive(Context context, Intent intent) {
        // A null action matches no branch, because each test calls equals on the constant string.
        String action = intent.getAction();
        if ("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            PlayOrder playOrder;
            Playlist newPlaylist;
            // Worked out before activity.playlist is replaced. A service with no playlist, or with
            // the old one, is handed the new playlist.
            boolean playing = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            RepeatMode repeatMode = this.activity.getRepeatMode();
            playOrder = this.activity.getPlaylistMode();
            newPlaylist = Audio102401_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager leaves the screen and the service as they were.
            if (newPlaylist != null) {
                this.activity.playlist = newPlaylist;
                // The stored repeat and shuffle preferences override whatever the loaded playlist
                // carried.
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);
                // The service is synced before the list adapter and the indicators are rebuilt
                // from the new playlist.
                this.activity.syncPlaylist(this.activity.playlist);
                this.activity.bindListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                // Only the loaded branch saves here; the expanded branch below never does.
                this.activity.savePlaylist();
                // The playing flag was computed before the swap, so it still describes the
                // playlist the service held then.
                if (playing) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
                this.activity.updateSeekBar();
                // A paused track of this playlist starts blinking again after the rebuild.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlaybackState.Paused) {
                    if (this.activity.progressHelper != null) {
                        this.activity.progressHelper.startBlinking();
                    }
                }
            }
        } else if ("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no saved playlist to load, the playlist is expanded from the resource arrays
            // instead.
            this.activity.expandPlaylist();
        } else if ("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as a load, except that nothing is saved and the seek bar and blinking are
            // left alone.
            PlayOrder playOrder;
            Playlist newPlaylist;
            boolean playing = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            RepeatMode repeatMode = this.activity.getRepeatMode();
            playOrder = this.activity.getPlaylistMode();
            newPlaylist = Audio102401_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);
                this.activity.syncPlaylist(this.activity.playlist);
                this.activity.bindListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                // As in the load branch, the service takes the new playlist only if it held none
                // or the previous one.
                if (playing) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
            }
            // The spinner is hidden even when no playlist came back.
            this.activity.hideRefreshProgress();
        } else if ("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved.
        } else if ("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS");
            // A missing STATUS extra is ignored; a name that is not a PlaylistStatus constant
            // makes valueOf throw IllegalArgumentException.
            if (statusString != null) {
                // The STATUS extra must be a PlaylistStatus constant name. Only ERROR_EXPANDING
                // has a visible effect.
                switch (PlaylistStatus.valueOf(statusString)) {
                    case ERROR_EXPANDING:
                        this.activity.hideRefreshProgress();
                        break;
                    // Every other status ends the method, which here has the same effect as break.
                    default:
                        return;
                }
            }
        }
    }
}
