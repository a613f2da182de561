/*
 * Mirrors AudioService broadcasts onto an Audio102394 screen's controls. A state change updates
 * the play and pause buttons, the seek bar, the elapsed time, the blinking and the title through
 * the activity's fields and methods, and then redraws the list rows. A position change moves the
 * seek bar and the time, while now-playing text and error messages go to the title. Fields such as
 * seekBar, progressHelper and timeCurrentView may be null, so each step checks the ones it
 * touches.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Ignores every broadcast unless the service is playing this activity's playlist, so another
 * list's events never touch these controls.
 */
public class Audio102394_AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Set in the constructor; every branch acts on this screen's fields.
     */
    final Audio102394 activity;

    public Audio102394_AudioServiceReceiver(Audio102394 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches none of the literal-first checks, so it is ignored.
        String action = intent.getAction();

        if(activity.isPlayingPlaylist()) {
            if("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of an enum constant.
                String stateStr = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.STATE");
                // valueOf throws for a missing or unknown state name.
                PlaybackState state = PlaybackState.valueOf(stateStr);

                // A state without a case here skips the switch but still reaches the row redraw
                // below.
                switch(state) {
                    // A new track begins: the title comes from the service, and the seek bar and
                    // time reset to zero with blinking stopped.
                    case Preparing:
                        if(activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing for the buttons, so the pause button shows
                        // while the track is still loading.
                        activity.updatePlayPauseButtons(true);
                        if(activity.progressHelper != null && activity.timeCurrentView != null) {
                            activity.progressHelper.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The bar is reset only if it is already cached; unlike the Stopped case,
                        // this case does not look it up.
                        if(activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        // The time resets even if the seek bar has not been found.
                        activity.setTimeCurrent("0:00");
                        break;
                    // updateSeekBar runs first, then the pause button shows and the elapsed time
                    // is made visible again.
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if(activity.progressHelper != null && activity.timeCurrentView != null) {
                            activity.progressHelper.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused playback is shown by blinking the elapsed time.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if(activity.progressHelper != null) {
                            activity.progressHelper.startBlinking();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up here if it is missing, because onStop may have
                        // cleared it.
                        if(activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeCurrent("0:00");
                        activity.updatePlayPauseButtons(false);
                        if(activity.progressHelper != null && activity.timeCurrentView != null) {
                            activity.progressHelper.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A real title is blanked on stop. The no_track placeholder stays.
                        if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so the per-row playback marks follow
                // the service.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                // The cast assumes a BaseAdapter; with no adapter set, the redraw is skipped.
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once updateSeekBar has cached the seek bar.
                if(activity.seekBar != null) {
                    // A missing extra reads as 0, and the same value feeds both the bar and the
                    // time text, so they agree.
                    int position = intent.getIntExtra("net.ixvoro.abuhanzalah.chilat.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent(TimeFormatter.format(position));
                }
            } else if("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. While stopped, a real title is
                // replaced with blank text, matching the Stopped case above.
                if(text == null || text.length() == 0) {
                    // Example: an extra of null or "" shows no_track in every playback state.
                    text = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
                    // Example: the service is stopped, the title is "Song A" and "Song B" arrives,
                    // so the title becomes "". Had the title been no_track, "Song B" would show.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                activity.setTrackTitle(text);
            } else if("net.ixvoro.abuhanzalah.chilat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String error = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.ERROR_MESSAGE");

                if(error != null) {
                    activity.setTrackTitle(error);
                }
            }
        }
    }
}
