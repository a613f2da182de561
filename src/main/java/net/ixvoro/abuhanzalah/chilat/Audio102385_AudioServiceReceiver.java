/*
 * Keeps an Audio102385 screen's controls in step with AudioService broadcasts. Each intent is
 * routed by its action. A state change updates the play and pause buttons, the seek bar, the
 * elapsed time, the blinking and the title, and then redraws the list rows. A position change
 * moves the seek bar and the time, and a now-playing text change or an error message updates the
 * title. Every branch reads and writes the activity's fields directly, and views such as seekBar
 * and timeCurrentView may not have been found yet, so most steps check them first.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Mirrors service broadcasts in the UI; every broadcast is ignored unless the service plays this
 * activity's list.
 */
public class Audio102385_AudioServiceReceiver 
extends BroadcastReceiver {
    
    /**
     * The screen whose fields and methods every branch reads and writes; it is set once in the
     * constructor.
     */
    final Audio102385 activity;
    
    public Audio102385_AudioServiceReceiver(Audio102385 act) {
    	activity = act;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
    
        // A null action matches none of the literal-first equals checks below, so the intent is
        // ignored.
        String action = intent.getAction();
        
	    if (activity.isPlayingPlaylist()) {
	        if ("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED".equals(action)) {
	            String stateName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.STATE");
	            // valueOf throws when the state extra is missing or not a constant name.
	            PlaybackState state = PlaybackState.valueOf(stateName);
	            switch (state) {
	                // Paused: the play button shows and the elapsed time blinks, while the seek
	                // bar keeps its position.
	                case Paused:
	                    activity.updatePlayPauseButtons(false);
	                    if (activity.progressHelper != null) {
	                    	activity.progressHelper.startBlinking();
	                    }
	                    break;
	                case Playing:
	                    // The blinking stops only once timeCurrentView has been found.
	                    activity.refreshSeekBar();
	                    // The pause button shows once the seek bar has been refreshed, and the
	                    // elapsed time is made visible again after blinking stops.
	                    activity.updatePlayPauseButtons(true);
	                    if (activity.progressHelper != null && activity.timeCurrentView != null) {
	                    	activity.progressHelper.stopBlinking();
	                        activity.timeCurrentView.setVisibility(View.VISIBLE);
	                    }
	                    break;
	                // Preparing means a new track is starting: the title comes from the bound
	                // service, the buttons show pause, and the seek bar and time go back to zero.
	                case Preparing:
	                    if (activity.audioService != null) {
	                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
	                    }
	                    activity.updatePlayPauseButtons(true);
	                    if (activity.progressHelper != null && activity.timeCurrentView != null) {
	                    	activity.progressHelper.stopBlinking();
	                        activity.timeCurrentView.setVisibility(View.VISIBLE);
	                    }
	                    //update seek bar
	                    if (activity.seekBar != null) {
	                        activity.seekBar.setProgress(0);
	                    }
	                    // The time text resets even when the seek bar has not been found.
	                    activity.setCurrentTime("0:00");
	                    break;
	                // Stopped is the only state that looks the seek bar up itself, so the reset to
	                // zero still happens when no earlier update found it.
	                case Stopped:
	                	if (activity.seekBar == null) {
	                		activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
	                	}
	                    if (activity.seekBar != null) {
	                        activity.seekBar.setProgress(0);
	                    }
	                    activity.setCurrentTime("0:00");
	                    activity.updatePlayPauseButtons(false);
	                    if (activity.progressHelper != null && activity.timeCurrentView != null) {
	                    	activity.progressHelper.stopBlinking();
	                        activity.timeCurrentView.setVisibility(View.VISIBLE);
	                    }
	                    // The title is cleared unless it already shows the "no track" text. This
	                    // case falls through into default, which only breaks.
	                    if ((activity.statusText != null) && !activity.statusText.equals(
	                    		activity.getString(R.string.no_track))) {
	                        activity.setTrackTitle("");
	                    }
	                default:
	                    break;
	            }

	            // Every state change redraws the list so row indicators follow the service.
	            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        } else if ("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED".equals(action)) {
	            // Position updates are dropped until seekBar has been found.
	            if (activity.seekBar != null) {
	                // A missing position extra reads as 0. The same value drives both the bar and
	                // the time text, so the two always agree.
	                int seek = intent.getIntExtra("net.ixvoro.abuhanzalah.chilat.extra.SEEK_POSITION", 0);
	                activity.seekBar.setProgress(seek);                            
	                activity.setCurrentTime(TimeFormatter.format(seek));
	            }
	        } else if ("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String trackTitle;
                trackTitle = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.NOW_PLAYING_TEXT");
	            // Empty text becomes "no track". Non-empty text is blanked while stopped unless
	            // the title already shows "no track".
	            if (trackTitle == null || trackTitle.length() == 0) {
	                // For example, a null or "" extra shows the no_track string whatever the
	                // playback state is.
	                trackTitle = activity.getString(R.string.no_track);
	            } else {
	            	// Example: the service is Stopped, the title shows "Song A" and "Song B"
	            	// arrives, so the title becomes "". Had the title already shown no_track,
	            	// "Song B" would be shown.
	            	if ((activity.audioService != null) && 
	            			(activity.audioService.getState() == PlaybackState.Stopped) && 
	            			(activity.statusText != null) && 
	            			!activity.statusText.equals(activity.getString(R.string.no_track))) {
	            		trackTitle = "";
	            	}
	            }
	            activity.setTrackTitle(trackTitle);
	        } else if ("net.ixvoro.abuhanzalah.chilat.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR".equals(action)) {
	            // A null message leaves the current title as it is.
	            String error = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.ERROR_MESSAGE");
	            if (error != null) {
	                activity.setTrackTitle(error);
	            }
	        }
	    }
	}
}
