package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the service reference and syncs its playlist and play mode once it binds.
 */
final class PlaybackServiceConnection implements ServiceConnection {
  final Audio102381 audio;

  PlaybackServiceConnection(Audio102381 a) {
    this.audio = a;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // audioService must be set before updateAfterConnect and the calls below, which read it.
    audio.audioService = (AudioService) ((ServiceBinder) service).getService();
    audio.serviceBound = true;
    audio.updateAfterConnect();
    Audio102381.refreshPlaybackState();
    if (audio.audioService.getState() == PlaybackState.Paused) {
      Audio102381.restorePausedState(audio);
    }
    if (audio.playlist != null && audio.audioService != null) {
      Playlist servicePlaylist = audio.audioService.getPlaylist();
      if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
        // adopt the service's playlist when it holds the same items
        if (audio.playlist.hasSameItems(servicePlaylist)) {
          audio.playlist = servicePlaylist;
          audio.audioService.reloadPlaylist();
          audio.audioService.setPlayMode(Audio102381.getPlayMode());
          Audio102381.getPlayMode();
          PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
      } else {
        audio.audioService.setPlaylist(audio.playlist);
        audio.audioService.reloadPlaylist();
        audio.audioService.setPlayMode(Audio102381.getPlayMode());
      }
      Audio102381.getPlayMode();
      // The cache status refresh runs only when needsRefresh was set before the bind.
      if (audio.needsRefresh) {
        Audio102381.refreshCacheStatus(audio);
        Audio102381.startCacheRefresh(audio);
      }
    }
    Audio102381.updateControls(audio);
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // Only the bound flag is cleared. audioService still holds the last reference.
    audio.serviceBound = false;
  }
}
