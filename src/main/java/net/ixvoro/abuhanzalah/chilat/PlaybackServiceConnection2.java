package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

/**
 * Binds the player service and reconciles its playlist with the activity's playlist.
 */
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
        Audio102404.access$4000();
        // A paused service triggers access$6800 at once on connect.
        if (this.audio.audioService.getPlaybackState() == PlaybackState.Paused) {
            Audio102404.access$6800(this.audio);
        }
        if (!(this.audio.playlist == null || this.audio.audioService == null)) {
            Playlist current = this.audio.audioService.getPlaylist();
            // A service with no playlist or an empty one takes over the activity's playlist.
            if (current == null || current.size() == 0) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.refresh();
                this.audio.audioService.setOwner(Audio102404.access$4800());
            } else if (this.audio.playlist.hasSameContent(current)) {
                this.audio.playlist = current;
                this.audio.audioService.refresh();
                this.audio.audioService.setOwner(Audio102404.access$4800());
                Audio102404.access$4800();
                ListAdapter listAdapter = this.audio.getListAdapter();
                if (listAdapter != null) {
                    ((PlaylistAdapter) listAdapter).setPlaylist(current);
                }
            }
            Audio102404.access$4800();
            // A track selection requested before the bind completed is carried out now.
            if (this.audio.pendingTrackSelect) {
                Audio102404.access$7600(this.audio);
                Audio102404.access$7700(this.audio);
            }
        }
        Audio102404.access$7100(this.audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.audio.serviceBound = false;
    }
}
