package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionAlt implements ServiceConnection {
    final Audio102384 activity;

    AudioServiceConnectionAlt(Audio102384 activity) {
        this.activity = activity;
    }

    /**
     * Keeps the service reference and the bound flag. The activity's playlist is adopted only when
     * the service has none or has an equivalent one.
     */
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        activity.serviceBound = true;
        activity.refreshPlayerControls();
        Audio102384 activity1 = activity;
        Audio102384.access$4000();
        if (activity.audioService.getPlaybackState() == PlaybackState.Paused)
            Audio102384.access$6800(activity);
        // audioService was assigned just above, so in practice only a null activity playlist skips
        // this block.
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // An empty or missing service playlist is replaced by the activity's own.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.attach();
                AudioService audioservice = activity.audioService;
                Audio102384 activity2 = activity;
                audioservice.setCallback(Audio102384.access$4800());
            } else
            if (activity.playlist.isEquivalentTo(playlist)) {
                activity.playlist = playlist;
                activity.audioService.attach();
                AudioService audioservice1 = activity.audioService;
                Audio102384 activity5 = activity;
                audioservice1.setCallback(Audio102384.access$4800());
                Audio102384 activity3 = activity;
                Audio102384.access$4800();
                PlaylistAdapter playlistadapter = (PlaylistAdapter) activity.getListAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            Audio102384 activity4 = activity;
            Audio102384.access$4800();
            if (activity.showingRefreshed) {
                Audio102384.access$7600(activity);
                Audio102384.access$7700(activity);
            }
        }
        // Runs whether or not a playlist was present.
        Audio102384.access$7100(activity);
    }

    /**
     * Only the flag is cleared; audioService keeps its last reference.
     */
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.serviceBound = false;
    }
}
