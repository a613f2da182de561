/*
 * Translates AudioService broadcasts into updates on one Audio102384. State changes drive the
 * play/pause buttons, seek bar, elapsed-time label and the progress helper's blinking. Position
 * broadcasts move the bar and label, and text or error broadcasts replace the title. Each branch
 * null-checks the views and helper it touches, and only the Stopped branch looks the seek bar up
 * again by id.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Mirrors AudioService broadcasts onto the player controls. Every broadcast is ignored unless the
 * service is playing this activity's playlist.
 */
public class Audio102384_AudioServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Set once in the constructor. Its fields are read live on each broadcast.
	 */
	final Audio102384 activity;
	
	public Audio102384_AudioServiceReceiver(final Audio102384 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (this.activity.isPlayingPlaylist()) {
			if ("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra(
						"net.ixvoro.abuhanzalah.chilat.extra.STATE");
				final int playerType = intent.getIntExtra(
						"net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				switch (PlaybackState.valueOf(stateName)) {
				case Preparing:
					// With no bound service the title stays as it was, but the buttons, bar and
					// label still reset.
					if (this.activity.audioService != null) {
						this.activity.setTrackTitle(this.activity.audioService
								.getNowPlayingText());
					}
					this.activity.updatePlayPauseButtons(true);
					// Stopping the blink and forcing the label VISIBLE happen together, so the
					// label never keeps the visibility the blink left it in. Both steps need the
					// helper and the label to exist.
					if (this.activity.progressHelper != null) {
						if (this.activity.timeCurrentView != null) {
							this.activity.progressHelper.stopBlinking();
							this.activity.timeCurrentView
									.setVisibility(View.VISIBLE);
						}
					}
					if (this.activity.seekBar != null) {
						this.activity.seekBar.setProgress(0);
					}
					this.activity.setCurrentTime("0:00");
					break;
				case Stopped:
					// seekBar may still be null here if refreshPlayerControls has not run since
					// the last stop.
					if (this.activity.seekBar == null) {
						// findViewById returns null when the layout has no R.id.seekbar, hence the
						// second check below.
						this.activity.seekBar = (SeekBar) this.activity
								.findViewById(R.id.seekbar);
					}
					if (this.activity.seekBar != null) {
						this.activity.seekBar.setProgress(0);
					}
					// Same zeroing as Preparing; only the button flag differs, false here versus
					// true there.
					this.activity.setCurrentTime("0:00");
					this.activity.updatePlayPauseButtons(false);
					if (this.activity.progressHelper != null) {
						if (this.activity.timeCurrentView != null) {
							this.activity.progressHelper.stopBlinking();
							this.activity.timeCurrentView
									.setVisibility(View.VISIBLE);
						}
					}
					// The title is cleared on stop unless it already shows the no_track text.
					if (this.activity.statusText != null
							&& !this.activity.statusText
									.equals(this.activity
											.getString(R.string.no_track))) {
						this.activity.setTrackTitle("");
					}
					break;
				case Playing:
					// Runs first, so updatePlayPauseButtons and the blink reset act on the
					// refreshed controls.
					this.activity.refreshPlayerControls();
					this.activity.updatePlayPauseButtons(true);
					if (this.activity.progressHelper != null) {
						if (this.activity.timeCurrentView != null) {
							this.activity.progressHelper.stopBlinking();
							this.activity.timeCurrentView
									.setVisibility(View.VISIBLE);
						}
					}
					break;
				// While paused, the elapsed time blinks instead of counting.
				case Paused:
					// Paused leaves the seek bar and label value as they were; only the buttons
					// and the blinking change.
					this.activity.updatePlayPauseButtons(false);
					if (this.activity.progressHelper != null) {
						this.activity.progressHelper.startBlinking();
					}
					break;
				}
				// The list is redrawn after every state change, so row indicators follow playback.
				final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while seekBar is null, label included; this branch
				// never looks the bar up by id.
				if (this.activity.seekBar != null) {
					// A missing extra gives 0. The same value feeds both the bar progress and the
					// formatted label.
					final int seekPos = intent.getIntExtra(
							"net.ixvoro.abuhanzalah.chilat.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(seekPos);
					this.activity.setCurrentTime(TimeFormatter
							.format(seekPos));
				}
			} else if ("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				final String text = intent.getStringExtra(
						"net.ixvoro.abuhanzalah.chilat.extra.NOW_PLAYING_TEXT");
				String nowPlaying = text;
				// Null or empty text shows no_track. Non-empty text is replaced with "" while the
				// service is stopped, unless the title already reads no_track.
				if ((text != null) && (text.length() != 0)) {
					if (this.activity.audioService != null
							&& this.activity.audioService.getState() == PlaybackState.Stopped
							&& this.activity.statusText != null
							&& !this.activity.statusText
									.equals(this.activity
											.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = this.activity.getString(R.string.no_track);
				}
				// For example, non-empty text arriving while the service is Stopped and a track
				// title is shown results in ""; the same text while Playing is shown as sent.
				this.activity.setTrackTitle(nowPlaying);
			} else if ("net.ixvoro.abuhanzalah.chilat.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra(
						"net.ixvoro.abuhanzalah.chilat.extra.ERROR_MESSAGE");
				// A null message keeps the current title. Any other message replaces it until a
				// later text or state broadcast.
				if (message != null) {
					this.activity.setTrackTitle(message);
				}
			}
		}
	}
}
