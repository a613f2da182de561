/*
 * On connect, stores the playback service, syncs the seek bar, starts blinking if playback is
 * paused, and reconciles the playlists. If the service holds a non-empty playlist that matches the
 * activity's, the activity and its adapter adopt the service's object. If the service holds none
 * or an empty one, the activity's playlist is handed to the service. A different non-empty
 * playlist in the service is left alone. Shuffle and repeat icons are updated in every case.
 * Disconnect only clears the bound flag.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
  final Audio102381 audio;

  PlaybackServiceConnection(Audio102381 a) {
    this.audio = a;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // audioService must be set before updateSeekBar and the calls below, which read it.
    audio.audioService = (AudioService) ((ServiceBinder) service).getService();
    audio.serviceBound = true;
    audio.updateSeekBar();
    if (audio.audioService.getState() == PlaybackState.Paused) {
      audio.progressHelper.startBlinking();
    }
    if (audio.playlist != null && audio.audioService != null) {
      Playlist servicePlaylist = audio.audioService.getPlaylist();
      if (servicePlaylist != null && servicePlaylist.size() != 0) {
        // adopt the service's playlist when it is the same playlist
        if (audio.playlist.isSamePlaylist(servicePlaylist)) {
          audio.playlist = servicePlaylist;
          audio.audioService.refreshPlaylist();
          audio.audioService.setAutoResume(Audio102381.autoResume);
          PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
      } else {
        audio.audioService.setPlaylist(audio.playlist);
        audio.audioService.refreshPlaylist();
        audio.audioService.setAutoResume(Audio102381.autoResume);
      }
      // The list is refreshed only when needsRefresh was set before the bind.
      if (audio.needsRefresh) {
        audio.updateListAdapter();
      }
    }
    audio.updateShuffleIcon(audio.getPlaylistMode());
    audio.updateRepeatIcon(audio.getRepeatMode());
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    audio.serviceBound = false;
  }
}
