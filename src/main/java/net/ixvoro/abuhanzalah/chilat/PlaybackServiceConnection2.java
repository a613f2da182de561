/*
 * Binds the audio service to the playback screen. On connect it stores the service, refreshes the
 * seek bar and the blink state, reconciles the screen's playlist with the service's, and then
 * updates the shuffle and repeat indicators from the current modes. On disconnect only the bound
 * flag is cleared, so audioService stays set.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

final class PlaybackServiceConnection2 implements ServiceConnection {

    final Audio102404 audio;

    PlaybackServiceConnection2(Audio102404 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.audio.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        this.audio.serviceBound = true;
        this.audio.updateSeekBar();
        // A paused service starts the blink at once on connect.
        if (this.audio.audioService.getState() == PlaybackState.Paused) {
            this.audio.progressHelper.startBlinking();
        }
        if (!(this.audio.playlist == null || this.audio.audioService == null)) {
            // An empty or absent service playlist is replaced by the screen's own. A matching one
            // is adopted by the screen and its adapter, so both share the service's instance. A
            // different, non-empty playlist is left alone.
            Playlist current = this.audio.audioService.getPlaylist();
            if (current == null || current.size() == 0) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.refreshPlaylist();
                this.audio.audioService.setAutoResume(Audio102404.autoResume);
            } else if (this.audio.playlist.isSamePlaylist(current)) {
                this.audio.playlist = current;
                this.audio.audioService.refreshPlaylist();
                this.audio.audioService.setAutoResume(Audio102404.autoResume);
                ListAdapter listAdapter = this.audio.getListAdapter();
                if (listAdapter != null) {
                    ((PlaylistAdapter) listAdapter).setPlaylist(current);
                }
            }
            // A pending selection restores the list position once the playlist is in place.
            if (this.audio.pendingTrackSelect) {
                this.audio.restoreListPosition(this.audio.getListView());
            }
        }
        this.audio.updateShuffleIndicator(this.audio.getPlaylistMode());
        this.audio.updateRepeatIndicator(this.audio.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.audio.serviceBound = false;
    }
}
