/*
 * Handles results from Audio102385_PlaylistManager for an Audio102385 screen. For a loaded or
 * expanded list, the new list is fetched from the manager's static current playlist. It is then
 * given the stored repeat mode and play order, synced with the service and shown, and a loaded
 * list is also saved back. A failed load falls back to expandPlaylist, and a finished expansion or
 * an ERROR_EXPANDING status hides the progress indicator. In both success branches the service
 * comparison must run before activity.playlist is reassigned.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the results of the playlist manager service to the activity.
 */
public class Audio102385_PlaylistManagerReceiver 
extends BroadcastReceiver {
    
    final Audio102385 activity;
    
    public Audio102385_PlaylistManagerReceiver(Audio102385 act) {
    	activity = act;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
        
        // Every check puts the literal first, so a null action falls through all branches.
        String action = intent.getAction();
        
        if ("net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            
            // Computed against the old playlist before it is replaced; true when the service has
            // no playlist yet.
            boolean playlistsMatch = 
                    (activity.audioService != null) && 
                    ((activity.audioService.getPlaylist() == null) ||
                    activity.audioService.getPlaylist().isSamePlaylist(
                    activity.playlist));
            
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaylistMode();
            // The intent carries no playlist; the manager hands it over through a static accessor,
            // and a null result leaves the current list and views in place.
            Playlist newPlaylist = 
            		Audio102385_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
            
                activity.playlist = newPlaylist;

                // The new playlist takes the stored repeat and shuffle modes.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                // Called before the adapter is rebuilt, so the rows are drawn from the list after
                // syncing.
                activity.syncServicePlaylist(activity.playlist);

                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIcon(activity.getPlaylistMode());
                activity.updateRepeatIcon(activity.getRepeatMode());
                // The loaded playlist is written back at once.
                activity.savePlaylistFile();
                // playlistsMatch can only be true with a non-null audioService, so the calls below
                // need no separate null check. Example: a service holding no playlist gives true,
                // and the new list is installed on it.
                if (playlistsMatch) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                // Refreshed after any service update so the seek bar reflects the list now in
                // place.
                activity.refreshSeekBar();
                // Brings back the paused display once the list is rebuilt; no blinking starts when
                // the service is playing a different list.
                if ((activity.audioService != null) && activity.isPlayingPlaylist() &&
                        activity.audioService.getState() == PlaybackState.Paused) {
                    if (activity.progressHelper != null) {
                        activity.progressHelper.startBlinking();
                    }
                }
            }
        
        } else if ("net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing to load, so the playlist is built from resources instead.
            activity.expandPlaylist();
            
        } else if ("net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            
            // Same test as for PLAYLIST_LOADED, and it likewise has to run before
            // activity.playlist changes.
            boolean playlistsMatch = 
                    (activity.audioService != null) && 
                    ((activity.audioService.getPlaylist() == null) ||
                    activity.audioService.getPlaylist().isSamePlaylist(
                    activity.playlist));
            
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaylistMode();
            Playlist newPlaylist = 
            		Audio102385_PlaylistManager.getCurrentPlaylist();
            // Same steps as PLAYLIST_LOADED, except that the file is not saved and neither the
            // seek bar nor the paused blinking is refreshed.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;

                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                
                activity.syncServicePlaylist(activity.playlist);

                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIcon(activity.getPlaylistMode());
                activity.updateRepeatIcon(activity.getRepeatMode());
                if (playlistsMatch) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }

            // Progress is hidden even when no playlist was delivered.
            activity.hideActionProgress();
            
        } else if ("net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        
        } else if ("net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A missing status extra skips the switch, and any status other than ERROR_EXPANDING
            // changes nothing.
            String statusString = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS");
            if (statusString != null) {
    			// valueOf throws on a status name that is not a constant.
    			PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        // Matches the hideActionProgress call that follows a successful expansion.
                        activity.hideActionProgress();
                        break;
                    default:
                        break;
                }
            }
        }
	}
}
