/*
 * Connects the Audio102394 screen to the playback service. When the binder arrives, it stores the
 * service, marks it bound, refreshes the seek bar, and starts the blink if playback is paused. It
 * then reconciles the screen's playlist with the service's: an empty or missing service playlist
 * is replaced by the screen's, and a matching one is adopted by the screen. Disconnecting only
 * clears the bound flag.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection {
    final Audio102394 audio;

    AudioServiceConnection3(Audio102394 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder res) {
        audio.audioService = (AudioService) ((ServiceBinder) res).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        // A paused service is shown by the blinking time label rather than a moving bar.
        if (audio.audioService.getState() == PlaybackState.Paused) {
            audio.progressHelper.startBlinking();
        }
        if (audio.playlist != null && audio.audioService != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refreshPlaylist();
                audio.audioService.setAutoResume(Audio102394.autoResume);
            } else if (audio.playlist.isSamePlaylist(servicePlaylist)) {
                audio.playlist = servicePlaylist;
                audio.audioService.refreshPlaylist();
                audio.audioService.setAutoResume(Audio102394.autoResume);
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) audio.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            // The pending scroll runs after reconciliation, so it sees whichever playlist the
            // screen ended up with.
            if (audio.pendingTrackScroll) {
                audio.refreshList(audio.getListView());
            }
        }
        audio.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        audio.serviceBound = false;
    }
}
