/*
 * Shows one fixed playlist of audio tracks as a list, with play, pause, next and previous
 * controls, a seek bar, shuffle and repeat indicators, and per-track context menu actions. The
 * playlist is either built at once from resource arrays or, when it can be expanded, requested
 * from Audio102404_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new
 * playlist field, list adapter and indicators. Playback is delegated to AudioService, which is
 * bound in onStart; its state, position and title broadcasts reach AudioServiceReceiver, which
 * updates the seek bar, times, title and buttons only while the service plays this screen's
 * playlist. The receivers, runnables and listeners all share this activity's package-visible
 * fields (playlist, audioService, seekBar, statusText, the track info strings). Receivers and the
 * service binding exist only between onStart and onStop, and view references cleared in onStop are
 * looked up again on next use.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * One onClick handles every control that onCreate registers with this listener: play, pause,
 * previous, next and the shuffle and repeat indicator boxes.
 */
public class Audio102404 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Created and registered in onStart, unregistered and set to null in onStop; the null check in
	 * onStart keeps it from being registered twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	
	static boolean autoResume = true;
	/**
	 * Static, so every instance of this activity shares one helper; onCreate asks it whether the
	 * action bar shows home-as-up.
	 */
	private static HomeAsUpHelper actionBarThemer = new HomeAsUpHelper();	
	
	/**
	 * Receives audio cache broadcasts but takes no action on any of them.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio102404 audio;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// cache events need no UI update here
		}
	}
	
	/**
	 * Registered in onStart for the five playback broadcasts. Every update is gated by
	 * isPlayingThisPlaylist, so broadcasts about another playlist, or arriving before the service
	 * is bound, leave this screen unchanged.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio102404 audio;

		public AudioServiceReceiver(final Audio102404 audio) {
			this.audio = audio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (audio.isPlayingThisPlaylist()) {
				if ("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.STATE");
					intent.getIntExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the exact name of a PlaybackState constant; enum
					// valueOf throws for a missing or unknown name.
					PlaybackState state = PlaybackState.valueOf(stateStr);
					
					switch (state) {
						case Playing:
							// updateSeekBar reads duration and position from the service and,
							// while playing, schedules positionUpdater on the seek bar.
							audio.updateSeekBar();
							audio.updatePlayPauseButtons(true);
							// After blinking is stopped the time view is made visible explicitly,
							// so it is shown whatever visibility the blink left it in.
							if ((audio.progressHelper != null) && (audio.currentTimeView != null)) {
								audio.progressHelper.stopBlinking();
								audio.currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Stopped:
							// seekBar is set to null in onStop, so it is looked up again here
							// before being reset to zero.
							if (audio.seekBar == null)
								audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
							if (audio.seekBar != null)
								audio.seekBar.setProgress(0);
							audio.setCurrentTime("0:00");
							audio.updatePlayPauseButtons(false);
							if ((audio.progressHelper != null) && (audio.currentTimeView != null)) {
								audio.progressHelper.stopBlinking();
								audio.currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared only when it does not already show the no_track
							// text, so that placeholder survives a stop.
							if ((audio.statusText != null) && (!audio.statusText.equals(audio.getString(R.string.no_track)))) {
								audio.setTrackTitle("");
							}
							break;
						// Pausing keeps the seek position and time; it only swaps the buttons and
						// starts the blinking of the progress display.
						case Paused:
							audio.updatePlayPauseButtons(false);
							if (audio.progressHelper != null)
								audio.progressHelper.startBlinking();
							break;
						// Preparing a new track takes its title from the service, shows the pause
						// button and resets progress and time to zero before the new position
						// arrives.
						case Preparing:
							if (audio.audioService != null)
								audio.setTrackTitle(audio.audioService.getNowPlayingText());
							audio.updatePlayPauseButtons(true);
							if ((audio.progressHelper != null) && (audio.currentTimeView != null)) {
								audio.progressHelper.stopBlinking();
								audio.currentTimeView.setVisibility(View.VISIBLE);
							}
							if (audio.seekBar != null)
								audio.seekBar.setProgress(0);
							audio.setCurrentTime("0:00");
							break;
						default:
							// no change
							break;
					}
					// After any state change the list is redrawn so its rows are rebuilt against
					// the new state.
					BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are dropped while seekBar is null, that is between onStop
					// and the next updateSeekBar call.
					if (audio.seekBar != null) {
						int seekPosition = intent.getIntExtra("net.ixvoro.abuhanzalah.chilat.extra.SEEK_POSITION", 0);
						audio.seekBar.setProgress(seekPosition);
						audio.setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.NOW_PLAYING_TEXT");
					// A null or empty text becomes the no_track placeholder; a real text is
					// replaced by an empty one while the service is stopped, unless the title
					// currently shows the placeholder.
					if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
						if ((audio.audioService != null) && (PlaybackState.Stopped == audio.audioService.getState())
								&& (audio.statusText != null) && (!audio.statusText.equals(audio.getString(R.string.no_track)))) {
							// clear the text when stopped, since the seek bar and position refer to the previous track
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = audio.getString(R.string.no_track);
					}
					audio.setTrackTitle(nowPlayingText);
				} else if ("net.ixvoro.abuhanzalah.chilat.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to update
				} else if ("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR".equals(action)) {
					// A null error message leaves the title as it is.
					String errorText = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.ERROR_MESSAGE");
					if (errorText != null)
						audio.setTrackTitle(errorText);
				}
			}
		}
	}
	
	/**
	 * Registered for the ringtone service's success and error broadcasts; neither changes the
	 * screen.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio102404 audio;

		public SetRingtoneReceiver(final Audio102404 audio) {
			this.audio = audio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to update
			} else if ("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.ERROR".equals(action)) {
				// nothing to update
			}			
		}
	}

	/**
	 * -1 means not yet resolved; onCreate fills it from ActionBarHelper.getActivityIndex on first
	 * creation.
	 */
	int themeStyle = -1;
	
	/**
	 * Handles the outcome of load and expand requests sent to Audio102404_PlaylistManager. The
	 * loaded playlist is taken from the manager's static current playlist, not from the intent.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio102404 audio;

		public PlaylistManagerReceiver(final Audio102404 audio) {
			this.audio = audio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before audio.playlist is replaced, so it compares against the playlist
				// this screen showed until now: true when the service has no playlist or holds
				// that same playlist.
				boolean startPlaying = ((audio.audioService != null)
						&& ((audio.audioService.getPlaylist() == null)
								|| audio.audioService.getPlaylist().isSamePlaylist(audio.playlist)));
				// The stored repeat and order choices are applied to the loaded playlist, so the
				// user's preferences win over whatever the loaded playlist carries.
				RepeatMode repeatMode = audio.getRepeatMode();
				PlayOrder playOrder = audio.getPlaylistMode();
				Playlist p = Audio102404_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					audio.playlist = p;
					audio.playlist.setRepeatMode(repeatMode);
					audio.playlist.setPlayOrder(playOrder);
					// migratePlaylist runs before restoreListPosition so the adapter is bound to a
					// playlist that already holds the service's current index and state.
					audio.migratePlaylist(audio.playlist);
					audio.restoreListPosition(audio.getListView());
					audio.updateShuffleIndicator(audio.getPlaylistMode());
					audio.updateRepeatIndicator(audio.getRepeatMode());
					// After a load the playlist is saved back through the manager; the expand
					// branch below does not save here because expandPlaylist asked for
					// SAVE_AFTER_EXPANDING.
					audio.savePlaylist();
					if (startPlaying) {
						audio.audioService.setPlaylist(audio.playlist);
						audio.audioService.refreshPlaylist();
					}
					audio.updateSeekBar();
					// A paused track on this playlist restarts the blinking, since the new views
					// start in their normal state.
					if ((audio.audioService != null) && audio.isPlayingThisPlaylist() && (PlaybackState.Paused == audio.audioService.getState())) {
						if (audio.progressHelper != null)
							audio.progressHelper.startBlinking();
					}
				}
			} else if ("net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded the playlist is built afresh through an expand
				// request.
				audio.expandPlaylist();
			} else if ("net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean startPlaying = ((audio.audioService != null)
						&& ((audio.audioService.getPlaylist() == null)
								|| audio.audioService.getPlaylist().isSamePlaylist(audio.playlist)));
				RepeatMode repeatMode = audio.getRepeatMode();
				PlayOrder playOrder = audio.getPlaylistMode();
				Playlist p = Audio102404_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					audio.playlist = p;
					audio.playlist.setRepeatMode(repeatMode);
					audio.playlist.setPlayOrder(playOrder);
					audio.migratePlaylist(audio.playlist);
					audio.restoreListPosition(audio.getListView());
					audio.updateShuffleIndicator(audio.getPlaylistMode());
					audio.updateRepeatIndicator(audio.getRepeatMode());
					if (startPlaying) {
						audio.audioService.setPlaylist(audio.playlist);
						audio.audioService.refreshPlaylist();
					}
				}
				// The spinner is hidden even when the manager had no playlist to return.
				audio.hideRefreshSpinner();
			} else if ("net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to update
			} else if ("net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// if playlist failed to refresh, just use the old one
				String statusString = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// hides the spinner; any other error leaves the current playlist and spinner
					// as they are.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							audio.hideRefreshSpinner();
							break;
						default:
							// ignore
							break;
					}
				}
			}
		}
	}

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int ABOUT_DIALOG = 0;
	
	private static final int TRACK_INFO_DIALOG = 2;

	private static final int LOAD_CANCEL_DIALOG = 3;

	/**
	 * Values sent as the RINGTONE_TYPE extra to SetRingtoneService; getSoundTypeName maps each to
	 * a label and throws for any other number.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Context menu group ids: the group id names the action, while the item id carries the list
	 * position of the row, as set in onCreateContextMenu and read in onContextItemSelected.
	 */
	private static final int RINGTONE_MENU_ITEM_GROUP_ID = 1;
	private static final int NOTIFICATION_MENU_ITEM_GROUP_ID = 2;
	private static final int ALARM_MENU_ITEM_GROUP_ID = 3;
	private static final int SHARE_MENU_ITEM_GROUP_ID = 4;
	private static final int MENU_ITEM_INFO_GROUP_ID = 6;
	private static final int CACHE_DOWNLOAD_AND_PLAY_MENU_ITEM_GROUP_ID = 11;
	private static final int CACHE_DOWNLOAD_ONLY_MENU_ITEM_GROUP_ID = 12;
	private static final int CACHE_CANCEL_MENU_ITEM_GROUP_ID = 13;
	private static final int MENU_ITEM_PLAYER_PLAY_GROUP_ID = 14;
	private static final int MENU_ITEM_PLAYER_RESUME_GROUP_ID = 15;
	private static final int MENU_ITEM_PLAYER_PAUSE_GROUP_ID = 16;
	private static final int MENU_ITEM_PLAYER_STOP_GROUP_ID = 17;
	private static final int RESET_TRACK_MENU_ITEM_GROUP_ID = 18;
	private static final int CACHE_DELETE_MENU_ITEM_GROUP_ID = 19;
	
	/**
	 * When true, restoreListPosition starts track 0 if the service is idle; onCreate sets it
	 * false.
	 */
	boolean pendingTrackSelect;

	/**
	 * The playlist this screen shows; replaced by PlaylistManagerReceiver and null until the first
	 * load or build completes.
	 */
	Playlist playlist;

	/**
	 * Null until the service connection supplies it and again after onDestroy, so nearly every use
	 * is guarded by a null check.
	 */
	AudioService audioService;

	/**
	 * Shuffle and repeat modes live in this named preferences file, while the list scroll position
	 * goes to the activity's own getPreferences file.
	 */
	private static final String SHARED_PREFERENCES_NAME = "net.ixvoro.abuhanzalah.chilat.AudioActivity";
	private static final String PLAYLIST_MODE_PREFERENCE_NAME = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFERENCE_NAME = "REPEAT_MODE";

	private static final String LIST_INDEX_SETTING = "listIndex";
	private static final String LIST_TOP_SETTING = "listTop";

	/**
	 * File name given to the playlist manager for every load, save and expand request.
	 */
	private static final String	PLAYLIST_FILE_NAME = "Audio102404_playlist.json";
		
	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int				lastRotation				= -1;

	/**
	 * Written by onSaveInstanceState and onRestoreInstanceState, applied to the list and cleared
	 * in onResume.
	 */
	private Parcelable savedListState;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; the list state uses
	 * the separate key "listState".
	 */
	private static final String GETTING_TRACK_INFO_BUNDLE_KEY = "GettingTrackInfo";

	private static final String STATUS_TEXT_BUNDLE_KEY = "StatusText";

	private static final String TRACK_INFO_SCROLL_Y_BUNDLE_KEY = "TrackInfoScrollY";

	private static final String SHOWING_TRACK_INFO_BUNDLE_KEY = "ShowingTrackInfo";

	
	private static final String NEED_REFRESH_ACTION_BUNDLE_KEY = "NeedRefreshAction";

	private static final String START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY = "StartProgressWhenActionReady";

	private static final String PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY = "PlaylistIsExpandable";

	private static final String LAST_BAD_HTML_BUNDLE_KEY = "LastBad7Html";

	private static final String TRACK_INFO_TITLE_BUNDLE_KEY = "TrackInfoTitle";

	private static final String TRACK_INFO_ALBUM_BUNDLE_KEY = "TrackInfoAlbum";

	private static final String TRACK_INFO_ARTIST_BUNDLE_KEY = "TrackInfoArtist";

	private static final String TRACK_INFO_YEAR_BUNDLE_KEY = "TrackInfoYear";

	private static final String TRACK_INFO_SHOUTCAST_BUNDLE_KEY = "TrackInfoShoutcast";

	private static final String TRACK_INFO_DESCRIPTION_BUNDLE_KEY = "TrackInfoDescription";

	/**
	 * Package-visible so the receivers and helper objects can update it; set to null in onStop and
	 * looked up again by updateSeekBar.
	 */
	SeekBar	seekBar;
	
	TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set to null in playTrack and onStop so setTrackTitle looks the view up again.
	 */
	private TextView trackTitleView;
	private ImageView frostingView;
	
	/**
	 * Decided from the resource arrays in onCreate or restored from the bundle; it decides whether
	 * onRestart reloads and onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	
	private ImageButton	playButton;
	private ImageButton	pauseButton;
	
	/**
	 * Exists only after onCreateOptionsMenu and only when needRefreshAction is true; the spinner
	 * is shown as its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays
	 * it.
	 */
	private boolean refreshPending;

	/**
	 * Keeps the refresh item in the options menu; true for an expandable playlist.
	 */
	private boolean needRefreshAction;

	/**
	 * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configurationChanging;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	
	/**
	 * One toast is reused, so repeated toggles replace the shown text instead of queuing toasts.
	 */
	private Toast toast = null;

	boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so a bind still pending is not
	 * requested a second time.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * These switches gate both the context menu entries and the actions in onContextItemSelected;
	 * all start true.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	private AudioServiceReceiver audioReceiver;
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Added to a list position to get a playlist index, and subtracted for the reverse in
	 * goto_current_track.
	 */
	private int listOffset;

	boolean pendingDialog = false;

	/**
	 * Created with the activity on its thread, so anything posted to it runs on the UI thread
	 * whichever thread posts.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection serviceConnection = new PlaybackServiceConnection2(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection7(this);

	ProgressHelper progressHelper = new ProgressHelper(new BlinkRunnable6(this));

	Runnable positionUpdater = new ProgressUpdateRunnable5(this);

	private View trackInfoView;
	
	int trackInfoScrollY;
	
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	AudioItem trackInfoItem;

	/**
	 * The running metadata task; postTrackInfo clears it and onDestroy cancels it.
	 */
	MetadataTask infoTask;

	/**
	 * Declared volatile, so a write from any thread is visible to isNewHtml on the UI thread.
	 */
	volatile String lastBadHtml;

	boolean showingTrackInfo;

	boolean blinkVisible;
	
	private android.os.AsyncTask<?, ?, ?> playlistLoadTask;

	/**
	 * Mirrors the last title text given to setTrackTitle; it is saved in the bundle and compared
	 * with the no_track placeholder.
	 */
	String statusText;

	/**
	 * Builds the share text for one item. Example: title "T", artist "A", no album, year "Y"
	 * gives "T (A, Y)". With shouldShareUri true, " " and the file URL follow. Without a title it
	 * uses the file URL, or "" if there is none. A non-empty result is passed through
	 * R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String temp = item.getTitle();
			if ((temp != null) && (temp.length() > 0)) {
				nowPlayingText = temp;
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Artist, album and year are joined with ", " in that order, skipping empty ones;
				// for example album "B" and year "Y" with no artist gives "T (B, Y)".
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum)
							nowPlayingText += ", " + album;
						if (hasYear)
							nowPlayingText += ", " + year;
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear)
							nowPlayingText += ", " + year;
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.shouldShareUri()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.getUri();
				}
			} else {
				String fileURLString = item.getUri();
				if ((fileURLString != null) && (fileURLString.length() > 0)) {
					nowPlayingText = item.getUri();
				} else {
					nowPlayingText = "";
				}
			}
		}
		// An empty result stays empty, so callers can detect it and substitute the app name.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and telephony when a ringtone is asked for; each failure shows a toast and nothing is
	 * started.
	 */
	private void setItemAsSound(int idx, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(idx) ? playlist.getItem(idx) : null);
				if (item != null) {
					
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, the playlist's folder and the type go to SetRingtoneService;
						// its outcome comes back as the broadcasts SetRingtoneReceiver listens
						// for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager to load the saved playlist file with the given maximum age; the outcome is
	 * expected as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.action.LOAD", null, this, Audio102404_PlaylistManager.class);
		intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", Audio102404.PLAYLIST_FILE_NAME);
		intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Binds the adapter to the current playlist, creating it on the first call, then restores the
	 * scroll position saved by saveListPosition, then handles a pending track selection.
	 */
	void restoreListPosition(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio102404));
			} else {
				PlaylistAdapter pa = (PlaylistAdapter)getListAdapter();
				if (pa != null)
					pa.setPlaylist(playlist);
			}
			
			SharedPreferences p = getPreferences(MODE_PRIVATE);
			
			if (p != null) {	
				int listIndex = p.getInt(LIST_INDEX_SETTING, 0);
				int listTop = p.getInt(LIST_TOP_SETTING, 0);
				// Defaults of 0 and 0 put the first row at the top when nothing was saved.
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (pendingTrackSelect && (playlist != null) && (audioService != null)) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 starts only when the service is idle, or stopped while holding another
				// playlist; playback of this playlist is never restarted here.
				if (audioService.isIdle() || (audioService.isStopped() && !isPlayingThisPlaylist))
					playTrack(0);
				pendingTrackSelect = false;
			}
		}
	}

	/**
	 * Fills the fields that onPrepareDialog shows; artist, album and year are always reset to
	 * empty here.
	 */
	void setTrackInfo(AudioItem item, TrackMetadata info) {
		// The comparison is by identity with the shared empty instance, so only that exact object
		// counts as no metadata.
		if ((info != null) && (info != TrackMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title, the item title and song title are separated by two line
			// separators, e.g. "Station", blank line, "Song".
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
			else
				trackInfoTitle = item.getTitle();
			// Five lines: online or offline status, current and unique listeners, peak listeners,
			// maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
				.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners()))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
				.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Clears the task and pending item first, so onSaveInstanceState no longer saves the item as
	 * in progress; the result is then handed over through the handler on the UI thread.
	 */
	void postTrackInfo(AudioItem item, TrackMetadata info) {
		infoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
			handler.post(new TrackLoadedRunnable3(this, item, info));
	}

	/**
	 * Any order other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIndicator(PlayOrder type) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (type) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies the order to both this screen's playlist and the service's playlist, stores it in
	 * preferences and optionally shows a toast.
	 */
	private void setPlaylistMode(PlayOrder type, String toastText) {
		if (playlist != null) {
			playlist.setPlayOrder(type);
			if (type == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist p = (audioService != null ? audioService.getPlaylist() : null);
		if (p != null) {
			p.setPlayOrder(type);
			// The service copy is shuffled only when its order differs from the local playlist or
			// there is no local one; if both refer to one object, the shuffle above has already
			// changed it.
			if ((type == PlayOrder.SHUFFLE) && ((playlist != null) ? !p.hasSameOrder(playlist) : true))
				p.shuffle();
		}
		updateShuffleIndicator(type);
		
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREFERENCE_NAME, type.name());
				// commit writes synchronously, so getPlaylistMode reads the new value at once.
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	void updateRepeatIndicator(RepeatMode type) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (type) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and the playlist, updates the indicator, stores the choice and
	 * optionally shows a toast.
	 */
	private void setRepeatMode(RepeatMode type, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(type);
		if ((playlist != null))
			playlist.setRepeatMode(type);
		updateRepeatIndicator(type);
		
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(REPEAT_MODE_PREFERENCE_NAME, type.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * Exactly one of the two buttons is visible; pause shows only while playing and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A null value is never new. lastBadHtml is kept across restarts through the saved bundle, so the
	 * same live stream URL is not fetched again after a rotation.
	 */
	private boolean isNewHtml(String html) {
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * False when the cache service is not bound or the URI is null or empty; otherwise true when a
	 * file exists at the cache path for the URI.
	 */
	boolean isCached(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getPath(uri)).exists();
	}
	
	/**
	 * Needs the list adapter to be set, since the item is read from it. The current index is set
	 * before the service receives the playlist, so the play request and the playlist agree.
	 */
	private void playTrack(int idx) {
		if (playlist != null)
			playlist.setCurrentIndex(idx);
		
		AudioItem item = (AudioItem)getListAdapter().getItem(idx);
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			// Auto-resume is turned off because the user picked a track explicitly.
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", idx);
			
			startService(intent);
			trackTitleView = null;	// so setTrackTitle will look the view up again
			// When not yet bound, the same play intent is used to bind; otherwise the seek bar is
			// refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text == null) || (text.length() <= 0))
			return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	// carry the service's current track and state over to a newly loaded playlist
	private void migratePlaylist(Playlist newPlaylist) {
		// The service always receives the new playlist at the end, unless the early return below
		// fires.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The comparison state is reset before isEqualTo so an earlier comparison cannot
				// affect this one.
				Playlist.resetComparison();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// When the service holds a different playlist, the service is left untouched
					// and the new playlist keeps its own index and state.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's index is trusted only while the new list holds the service's
					// current item at that index. Otherwise the item is looked up in the new list,
					// first by identity and then by file URL, with -1 when neither is found.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.getUri());
						} else {
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied even when the service's playlist equals the current
				// one and no index search was needed.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * Maps the three ringtone types to labels; any other value, e.g. 3, throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String result;
		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RINGTONE_TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	/**
	 * Both time setters look their view up lazily and skip the update while the view is missing.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	final void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	/**
	 * Builds a playlist with the current order and repeat mode, stores it as the manager's current
	 * playlist, then asks the manager to expand it from the four resource arrays and save the
	 * result; the spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio102404_PlaylistManager.class);

		String contentFolder = "Audio102404/playlist_549214_530269_102404";
		PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
		Playlist p = 
			new PlaylistExpander(this)
				.setName(contentFolder)
				.setLoadMode(loadMode)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName())
				.build();

		if (p != null) {
			Audio102404_PlaylistManager.setCurrentPlaylist(p);
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102404_track_files);
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102404_track_titles);
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102404_track_descriptions);
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102404_track_types);
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", Audio102404.PLAYLIST_FILE_NAME);
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
	
			showRefreshSpinner();
		} else {
			// When no playlist can be built, the list is bound to whatever playlist this screen
			// already has.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			restoreListPosition(getListView());
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the bundle still keeps the last
	 * title.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
		
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		// Enum valueOf either returns a constant or throws, so the fallback chain below runs only
		// when preferences is null.
		if (preferences != null)
			mode = RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREFERENCE_NAME, RepeatMode.OFF.name()));

		if (mode == null) {
			if (playlist != null)
				mode = playlist.getRepeatMode();
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		
		return mode;
	}
	
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
		
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		// Same pattern as getRepeatMode, with SEQUENTIAL as the stored default.
		if (preferences != null)
			mode = PlayOrder.valueOf(preferences.getString(PLAYLIST_MODE_PREFERENCE_NAME, PlayOrder.SEQUENTIAL.name()));

		if (mode == null) {
			if (playlist != null)
				mode = playlist.getPlayOrder();
			else if (audioService != null)
				mode = audioService.getPlayOrder();
			else
				mode = PlayOrder.SEQUENTIAL;
		}
		
		return mode;
	}
		
	/**
	 * Saves the first visible row and the pixel offset of its top; e.g. row 12 scrolled 30 pixels
	 * up gives listIndex 12 and listTop -30, which restoreListPosition passes to
	 * setSelectionFromTop.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int listTop = (view == null ? 0 : view.getTop());
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putInt(LIST_INDEX_SETTING, listIndex);
				editor.putInt(LIST_TOP_SETTING, listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	final boolean isPlayingThisPlaylist() {
		// Compares with the service's playlist through isSamePlaylist; false while the service or
		// playlist is missing.
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only a phone type of NONE
		// returns false.
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Prefers the service's now-playing text while a track is prepared, skipping the no_track
	 * placeholder and appending the item's URI when it may be shared; otherwise it describes the
	 * playlist's current item; an empty result falls back to the app name.
	 */
	private Intent createShareIntent() {
		String nowPlayingText = "";
		
		if ((audioService != null) && (audioService.isPrepared())) {
			String trackName = audioService.getNowPlayingText();
			if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track)))
				nowPlayingText = getString(R.string.listening_to, trackName);
			
			AudioItem audioItem = audioService.getCurrentItem();
			if ((audioItem != null) && audioItem.shouldShareUri()) {
				if (nowPlayingText.length() > 0)
					nowPlayingText += " ";
				nowPlayingText += audioItem.getUri();
			}
			
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
		}
		
		if (nowPlayingText.length() == 0)
			nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeStyle));

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		
		return sendIntent;
	}

	/**
	 * When the menu item does not exist yet, the request is remembered in refreshPending and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	final void hideRefreshSpinner() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		refreshPending = false;
	}

	final void updateSeekBar() {
		// Always looked up again, since onStop sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only while the service plays this playlist.
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					// The duration becomes the maximum, so progress values are positions on the
					// same scale.
					seekBar.setMax(audioService.getDuration());
					
					// The title is filled here only when the view reference was cleared, which
					// playTrack and onStop do.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
		
					int position = audioService.getCurrentPosition();
					// A position or duration of -1 is shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					
					// The first position refresh is scheduled one second later on the seek bar,
					// and only while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(positionUpdater, 1000);
						
				} else {
					seekBar.setProgress(0);
				}
		        // A new listener is set on every call.
		        seekBar.setOnSeekBarChangeListener(new SeekBarListener4(this));
		        
		        updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager's current playlist is set before the save request so the manager saves this
	 * screen's playlist.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.action.SAVE", null, this, Audio102404_PlaylistManager.class);
		intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", Audio102404.PLAYLIST_FILE_NAME);
		Audio102404_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {		
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Play sends the current index, or 0 without a playlist. Next and previous go to the
		// service while it plays this playlist; otherwise they only move the local playlist cursor
		// and redraw the list.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between its two modes; repeat cycles OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF, each with a toast.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Item ids carry the row's list position, so adding listOffset gives the playlist index; e.g.
	 * row 4 with an offset of 0 is index 4. Every handled group returns true even when its guard
	 * stops the action; an id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		
		int itemId = item.getItemId();
		if (itemId != -1) {
			itemId += listOffset;
			
			switch (item.getGroupId()) {
				case RINGTONE_MENU_ITEM_GROUP_ID:
					if (ringtoneEnabled)
						setItemAsSound(itemId, RINGTONE_TYPE_RINGTONE);
					break;
				case NOTIFICATION_MENU_ITEM_GROUP_ID:	
					if (notificationEnabled)
						setItemAsSound(itemId, RINGTONE_TYPE_NOTIFICATION);
					break;
				case ALARM_MENU_ITEM_GROUP_ID:
					if (alarmEnabled)
						setItemAsSound(itemId, RINGTONE_TYPE_ALARM);
					break;
				case SHARE_MENU_ITEM_GROUP_ID:
					if (shareEnabled) {
						Intent sendIntent;
						if (playlist != null) {
							AudioItem tempItem = playlist.getItem(itemId);
							if (tempItem != null) {
								String nowPlayingText = buildNowPlayingText(tempItem);
								if (nowPlayingText.length() == 0)
									nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeStyle));
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								sendIntent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							sendIntent = null;
						}
						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;
				case MENU_ITEM_INFO_GROUP_ID:
					if (playlist != null) {
						AudioItem tempItem = playlist.getItem(itemId);
						if (tempItem != null) {
							tempItem.getType().isLiveStream();
							// The item is stored before the dialog is shown, because
							// onPrepareDialog for LOAD_CANCEL_DIALOG starts the fetch from
							// trackInfoItem.
							trackInfoItem = tempItem;
							showDialog(LOAD_CANCEL_DIALOG);
						}
					}
					break;
				case CACHE_DOWNLOAD_AND_PLAY_MENU_ITEM_GROUP_ID:
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							// Items that cannot be cached, and live streams, are skipped without a
							// message.
							if(!selectedItem.isCacheable() || selectedItem.getType().isLiveStream())
								break;
							// A bound cache service is called directly; otherwise the request goes
							// through a service intent, with AUTOPLAY true for download-and-play
							// and false for download only.
							if (cacheService != null) {
								cacheService.download(selectedItem.getUri(), false, true);
							} else {
								Intent i = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								i.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", selectedItem.getUri());
								i.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", true);
								startService(i);
							}
						}
					}
					break;
				case CACHE_DOWNLOAD_ONLY_MENU_ITEM_GROUP_ID:
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							if(!selectedItem.isCacheable() || selectedItem.getType().isLiveStream())
								break;
							if (cacheService != null) {
								cacheService.download(selectedItem.getUri(), false, false);
							} else {
								Intent i = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								i.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", selectedItem.getUri());
								i.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					break;
				case CACHE_CANCEL_MENU_ITEM_GROUP_ID:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.getUri());
						}
					}
					break;
				case MENU_ITEM_PLAYER_PLAY_GROUP_ID:
					playTrack(itemId);
					break;
				case MENU_ITEM_PLAYER_RESUME_GROUP_ID:
					playTrack(itemId);
					break;
				case MENU_ITEM_PLAYER_PAUSE_GROUP_ID:
					// Pause and stop act only when the row is the current item of the playlist the
					// service holds.
					if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
						audioService.refreshPlaylist();

						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case MENU_ITEM_PLAYER_STOP_GROUP_ID:
					if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
						audioService.refreshPlaylist();

						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						
					}
					break;
				case RESET_TRACK_MENU_ITEM_GROUP_ID:
					// When the row is current on the service's playlist, playback seeks to 0 and
					// cached progress is reset; otherwise only cached progress is reset. The list
					// is redrawn only when something changed.
					if ((audioService != null) && (playlist != null)) {
						boolean isChanged;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.refreshPlaylist();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getItemUri(itemId), 0);
							isChanged = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(itemId), 0);
							isChanged = true;
						} else {
							isChanged = false;
						}
						if (isChanged) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case CACHE_DELETE_MENU_ITEM_GROUP_ID:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(selectedItem.getUri());
							} else {
								Intent i = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								i.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", selectedItem.getUri());
								startService(i);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
			
			result = true;
		
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}
	
	/**
	 * Inflates the controls, wires the listeners, applies the theme, restores the bundle and then
	 * obtains the playlist: by a load request, by building it at once, or by waiting for a manager
	 * that is already busy.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        setContentView(R.layout.audio_list);
   
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	// With NO_ID the inflated layout keeps its own id.
        	stub.setInflatedId(View.NO_ID);
        	View inflated = stub.inflate();
        	if (inflated == null) {
        		stub.setVisibility(View.GONE);
        	} else {
        		TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
        		if (trackTitle != null) {
        			try {
						// parseColor throws for a malformed color string; the exception is caught
						// and the default text color stays.
						trackTitle.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
        		}
        	}
		}
        
        if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
        
        if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		if (themeStyle == -1)
			themeStyle = ActionBarHelper.getActivityIndex(this);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setDisplayOptions(actionBar, false, actionBarThemer.shouldUseHomeAsUp(this, "classic"));	
			ActionBarHelper.applyTheme(this, actionBar, themeStyle);
		}
		
        final ListView list = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(list);
        
        boolean isShowingInfo = false;
        
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        	frosting.setBackgroundColor(0x7f333333);	// alpha, then grey
        if (savedInstanceState != null) {
			isShowingInfo = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_BUNDLE_KEY);
        	trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_KEY);
   			// A pending info item means the info flow was in progress, so it counts as showing
   			// info for the load below.
   			if (trackInfoItem != null)
   				isShowingInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
			if (statusText != null)
				setTrackTitle(statusText);
        	refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY);
        	needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY);
        	playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY);
		}
        
        // No automatic start of track 0 is requested on creation.
        pendingTrackSelect = false;

		// When the manager is not busy, an expandable playlist is loaded from its saved file and a
		// fixed playlist is built from the arrays; when it is busy, its broadcasts will deliver
		// the playlist later.
		if (!Audio102404_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio102404_track_types, R.array.Audio102404_track_files);
			if (playlistExpandable) {
				
				// offer the refresh action for an expandable playlist
				needRefreshAction = true;

					// try to load playlist from local file
					loadPlaylist(isShowingInfo ? 0 : DateUtils.DAY_IN_MILLIS);

			} else {	// can't be expanded, so build it now from the embedded resources
				
				playlist = new PlaylistExpander(this)
					.setName("Audio102404/playlist_549214_530269_102404")
					.setTracks(this, R.array.Audio102404_track_files, R.array.Audio102404_track_titles, R.array.Audio102404_track_descriptions, R.array.Audio102404_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwnerClass(getClass().getName())
					.build();
				
				restoreListPosition(list);
			}
		} else {
			// Only a fresh start recomputes the flags; after a restart they came from the bundle.
			if (savedInstanceState == null)	{	// if no saved instance state, update needRefreshAction flag depending on whether playlist is expandable:
	           	needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio102404_track_types, R.array.Audio102404_track_files);
			}
				
			if (Audio102404_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		
		WindowHelper.setup(this);

		// remember the current display rotation [0,1,2,3]
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
    }
		
	/**
	 * Built only for rows that map to a valid playlist index. Menu item ids hold the row's list
	 * position, not the playlist index; onContextItemSelected adds listOffset. The ringtone entry
	 * also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int itemId = info.position + listOffset;
		if ((playlist != null) && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				
				// The info entry is offered only when the row has an item.
				menu.add(MENU_ITEM_INFO_GROUP_ID, info.position, 0, R.string.audio_context_menu_track_info);
				
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
				menu.add(RINGTONE_MENU_ITEM_GROUP_ID, info.position, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationEnabled)
				menu.add(NOTIFICATION_MENU_ITEM_GROUP_ID, info.position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(ALARM_MENU_ITEM_GROUP_ID, info.position, 0, R.string.audio_context_menu_alarm_sound);
			
			if (shareEnabled)
				menu.add(SHARE_MENU_ITEM_GROUP_ID, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Each dialog is created once for its id; later shows reuse it, and onPrepareDialog refreshes
	 * its contents every time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		switch(id) {
			case ABOUT_DIALOG:
				dialog = AboutDialogs.create(this);
				break;
			
			case TRACK_INFO_DIALOG:
	
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogOkListener22(this))
					.setOnCancelListener(new Audio102404_TrackInfoCancelListener(this))
					.create();

				break;
				
			case LOAD_CANCEL_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new LoadCancelListener2(this));
				break;
			
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	/**
	 * The share intent is built when the menu is created, so it reflects the state at that moment.
	 * The refresh item is kept only when needRefreshAction is true, and a pending spinner request
	 * is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)item.getActionProvider();
				if (shareProvider != null) {
					// Share history for this provider is kept in its own history file.
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
	
		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				showRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running metadata task with interruption and drops the references it and the
	 * service held.
	 */
	@Override
	protected void onDestroy() {		
		LifecycleHelper.onDestroy(this);
	
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
			
		audioService = null;
		
		if (frostingView != null) {
        	frostingView.setImageDrawable(null);
        	frostingView.setBackgroundDrawable(null);
            frostingView = null;
		}

	}
	
	/**
	 * Negative playlist indexes are not played; the superclass still receives the click.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int posn = position + listOffset;
		if (posn >= 0)
			playTrack(posn);
		super.onListItemClick(l,v,position,id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		// The shuffle items leave result false, so they are also passed to ActionBarHelper and the
		// superclass. The repeat items count as handled only when a playlist exists.
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				result = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlayOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				result = true;
				// Scrolls to the current row when the service plays this playlist; e.g. current
				// index 7 with offset 0 selects row 7. Otherwise a toast says there is no current
				// track.
				if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
		}
		
		// Unhandled items go to ActionBarHelper first and to the superclass only when it declines.
		if (!result && (ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)))
			result = true;
			
		return result;

    }

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		
		super.onPause();
		
		// The scroll position is saved on every pause so restoreListPosition can restore it later.
		saveListPosition();
		
		configurationChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Each section's heading, line and text are shown when its string is non-empty and hidden
		// otherwise.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
					
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
					
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
					
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView trackInfoScroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (trackInfoScroll != null) {
							// The scroll is posted to the scroll view so it runs on a later pass
							// of the UI thread rather than during dialog preparation.
							trackInfoScroll.post(new ScrollToLastRunnable22(this, trackInfoScroll));
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == LOAD_CANCEL_DIALOG) {
			// Live streams are fetched only when their URL differs from lastBadHtml; otherwise empty
			// metadata is posted at once. Other items are read from assets or from the network.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					if (isNewHtml(item.getUri())) {
						trackInfoItem = item;
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(new Audio102404_MetadataCallback(this, item));
						infoTask = localTask;
						localTask.execute(new String[] { item.getUri() });
					} else {
						postTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					Audio102404_TrackInfoCallback listener = new Audio102404_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String audioFileName = item.getUri();
							// An asset path gets the playlist folder as a prefix; e.g. folder "f"
							// and URI "a.mp3" open "f/a.mp3".
							String folder = playlist.getFolder();
							if ((folder != null) && !"".equals(folder))
								audioFileName = folder + "/" + audioFileName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(audioFileName) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Audio102404_ShowTrackRunnable(this, item));
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no pending item, TrackInfoErrorRunnable22 is posted.
				if (handler != null)
					handler.post(new TrackInfoErrorRunnable22(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu entries that match the stored modes; unknown
		// repeat modes check OFF.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleMenuItem = shuffleMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleMenuItem != null)
					shuffleMenuItem.setChecked(true);
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int menuItemId;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatMenuItem = repeatMenu.findItem(menuItemId);
				if (repeatMenuItem != null)
					repeatMenuItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only an expandable playlist is refreshed: EXPANDED status requests a new expansion, SAVED
	 * reloads the file with a one-day age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
        	LifecycleHelper.onRestart();
			PlaylistStatus status = Audio102404_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// load the playlist from local file
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume applies it to the list.
        savedListState = savedInstanceState.getParcelable("listState");
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		// The saved list state is applied once and then dropped, so later resumes keep the current
		// scroll.
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		
		LifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
        configurationChanging = true;
        
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Pairs with the reads in onCreate. The pending info item is saved only when present, and the
	 * scroll offset only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	
		super.onSaveInstanceState(savedInstanceState);
		
		savedListState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", savedListState);
			
		if (trackInfoItem != null)
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, trackInfoItem);
		savedInstanceState.putString(LAST_BAD_HTML_BUNDLE_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScroll != null) {
				trackInfoScrollY = trackInfoScroll.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_BUNDLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_BUNDLE_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_BUNDLE_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_BUNDLE_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY, refreshPending);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleHelper.onStart(this);
		
		ActionBarHelper.updateActionBar(this.getSupportActionBar(), themeStyle);
		
		// Read on each start, so a preference change made elsewhere takes effect when this screen
		// returns.
		playbackMode = PodcastPreferences.getPlaybackMode(this);
		
		// bind to Service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null) {
			// instantiate a BroadcastReceiver
			IntentFilter filter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.TRACK_CHANGED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver(this);
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		
		if (ringtoneReceiver == null) {
			// instantiate a BroadcastReceiver
			IntentFilter filter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null) {
			// instantiate a BroadcastReceiver
			IntentFilter filter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		
		// Refreshes the seek bar at once, since its reference was cleared in onStop.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * unbinds, unregisters all three receivers and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio102404_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (playlistLoadTask != null) {
			playlistLoadTask.cancel(true);
			playlistLoadTask = null;
		}
		
		// Both flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
	
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cleared so the next use looks the views up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	
		LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
}
