/*
 * Routes AudioService broadcasts to one Audio102383 by action string. State changes reset or
 * refresh the play/pause buttons, seek bar, elapsed time and progress helper. Position updates
 * move the seek bar and time label, and text changes and errors rewrite the title. All of this is
 * gated on isPlayingThisPlaylist, so the activity's playlist must be set before broadcasts matter.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Updates the player controls from service broadcasts.
 */
public class Audio102383_AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set once in the constructor. Fields such as audioService, seekBar and statusText are read
     * from it when each broadcast arrives, so every null check reflects the activity at that
     * moment.
     */
    final Audio102383 activity;
    public Audio102383_AudioServiceReceiver(Audio102383 activity) {
        super();
        this.activity = activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action makes every literal equals call below return false, so nothing happens.
        String action = intent.getAction();
        // Every broadcast is ignored unless the service is playing this activity's playlist.
        if (this.activity.isPlayingThisPlaylist()) {
            if ("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED".equals(action)) {
                // The enum constant's name as sent by the service; for example "Paused" selects
                // the Paused case.
                String stateCode = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.STATE");
                intent.getIntExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
                // A null or unknown state string makes valueOf throw.
                switch (PlaybackState.valueOf(stateCode)) {
                    // Preparing shows the Pause button and resets the time to 0:00. Paused starts
                    // the progress helper, Playing reloads the seek bar, and Stopped resets it and
                    // clears the title unless it already reads no_track.
                    case Preparing:
                        // With no bound service the title keeps its old text, but the buttons, bar
                        // and label still reset.
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        // Every case except Paused stops the progress helper, so after any state
                        // broadcast the helper runs only while paused.
                        this.activity.stopProgressHelper();
                        if (this.activity.seekBar != null) {
                            // Zeroed together with the "0:00" label, so bar and text agree until
                            // the first POSITION_CHANGED arrives.
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        break;
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.startProgressHelper();
                        break;
                    case Playing:
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.stopProgressHelper();
                        break;
                    case Stopped:
                        this.activity.resetSeekBar();
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.stopProgressHelper();
                        // A title that already equals the no_track string is kept. Any other
                        // title, an empty one included, is set to "".
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the row markers follow the
                // player.
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position is dropped entirely, and the label is not
                // updated either.
                if (this.activity.seekBar != null) {
                    // A missing extra gives 0. The same value feeds the bar progress and, through
                    // TimeFormatter, the label.
                    int position = intent.getIntExtra("net.ixvoro.abuhanzalah.chilat.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String info = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.NOW_PLAYING_TEXT");
                // Empty text is shown as the no_track placeholder.
                if (info == null || info.length() == 0) {
                    info = this.activity.getString(R.string.no_track);
                } else if (this.activity.audioService != null && this.activity.audioService.getState() == PlaybackState.Stopped &&
                        this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                    // once stopped, the previous track text is cleared
                    info = "";
                }
                // This receives one of three values: the no_track string for null or empty text,
                // "" when the service is Stopped and a real title is shown, or otherwise the
                // broadcast text unchanged.
                this.activity.setTrackTitle(info);
            } else if ("net.ixvoro.abuhanzalah.chilat.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.ERROR_MESSAGE");
                // A null message keeps the current title. Any other message replaces it until a
                // later text or state broadcast rewrites it.
                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
