/*
 * Turns playback service broadcasts into updates of an Audio102401 screen: the title line,
 * play/pause buttons, seek bar, elapsed-time text and its blinking, and the list rows. onReceive
 * dispatches on the intent action and reads and writes the activity's fields directly, so each
 * view or helper reference is null-checked before use. State changes drive the buttons and timer
 * display, position changes drive the seek bar and time text, and text changes drive the title,
 * with the same Stopped rule for blanking the title applied in both the state and text paths.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the playback controls from AudioService broadcasts. It is registered only between
 * onStart and onStop.
 */
public class Audio102401_AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose views, helper and service reference every branch reads and writes.
     */
    final Audio102401 activity;
    
    public Audio102401_AudioServiceReceiver(Audio102401 audio102401) {
        this.activity = audio102401;
    }

    public void onReceive(Context context, Intent intent) {
        // A null action equals none of the constants below, so such a broadcast is ignored.
        String action = intent.getAction();
        // Everything is ignored unless the service is playing this activity's playlist.
        if (this.activity.isPlayingPlaylist()) {
            if ("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of a PlaybackState constant.
                PlaybackState newState = PlaybackState.valueOf(intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.STATE"));
                intent.getIntExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
                switch (newState) {
                    // On Preparing the title comes from the service, pause shows, blinking stops
                    // and the position resets to 0:00.
                    case Preparing:
                        // Without a service reference the title is left unchanged.
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        // The flag is true for Preparing and Playing and false for Stopped and
                        // Paused.
                        this.activity.updatePlayPauseButtons(true);
                        // The time view is forced visible after the blink stops, overriding
                        // whatever visibility the blink left behind.
                        if (this.activity.progressHelper != null && this.activity.timeCurrentView != null) {
                            this.activity.progressHelper.stopBlinking();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        // The time text resets even when seekBar is null.
                        this.activity.setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        // seekBar may have been cleared by onStop, so it is looked up again.
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
                        }
                        // findViewById can still return null if the view is not in the layout,
                        // hence the second check.
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setTimeCurrent("0:00");
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.progressHelper != null && this.activity.timeCurrentView != null) {
                            this.activity.progressHelper.stopBlinking();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked after a stop unless it already shows the no_track
                        // placeholder.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                            break;
                        }
                        break;
                    case Playing:
                        // updateSeekBar also restarts the one-second position polling.
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.progressHelper != null && this.activity.timeCurrentView != null) {
                            this.activity.progressHelper.stopBlinking();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Unlike the other states, the time view's visibility is left to the
                        // blink.
                        this.activity.updatePlayPauseButtons(false);
                        // The elapsed time blinks while paused.
                        if (this.activity.progressHelper != null) {
                            this.activity.progressHelper.startBlinking();
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn so its rows reflect the new state.
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null.
                if (this.activity.seekBar != null) {
                    // The same value goes to the seek bar and to TimeFormatter, so both use one
                    // unit; a missing extra gives 0.
                    int pos = intent.getIntExtra("net.ixvoro.abuhanzalah.chilat.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(pos);
                    this.activity.setTimeCurrent(TimeFormatter.format(pos));
                    return;
                }
            } else if ("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. After a stop, new text is blanked unless the title
                // already shows no_track, matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = this.activity.getString(R.string.no_track);
                } else if (this.activity.audioService != null && this.activity.audioService.getState() == PlaybackState.Stopped) {
                    // For example, "Song A" arriving while stopped, with statusText holding "Song
                    // B", becomes empty; if statusText holds the no_track string, "Song A" is
                    // shown.
                    if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                // Receives the no_track string, an empty string or the broadcast text, never null.
                this.activity.setTrackTitle(nowPlayingText);
                
            } else if ("net.ixvoro.abuhanzalah.chilat.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes arrive with a state change and need no handling here.
            } else if ("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a missing message leaves it.
                String errorMessage = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
