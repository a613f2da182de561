/*
 * Activity that lists one fixed set of tracks and drives a shared AudioService to play them. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio102399_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into
 * playlist, list and indicator updates. AudioServiceReceiver copies the service's state, position,
 * title and errors into the controls. onStart binds the service and registers both receivers, and
 * onStop undoes this. Shuffle and repeat live in shared preferences. Track info is looked up while
 * a progress dialog shows, then appears in a second dialog.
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
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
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
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio102399 extends SherlockListActivity implements View.OnClickListener {

	static boolean autoResume = true;
	private static HomeAsUpHelper actionBarThemer = new HomeAsUpHelper();

	/**
	 * Registered in onStart and unregistered in onStop, so it only acts while the screen is
	 * started; it is registered without a Handler, so onReceive runs on the main thread and can
	 * touch views directly.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio102399 audio;

		public AudioServiceReceiver(final Audio102399 audio) {
			this.audio = audio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist never move this screen's controls.
			if (!audio.isPlayingPlaylist())
				return;
			if ("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must be the name of a PlaybackState constant, since valueOf
				// throws on an unknown name or on null.
				switch (PlaybackState.valueOf(intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.STATE"))) {
					case Playing:
						audio.refreshControls();
						audio.updatePlayPauseButtons(true);
						audio.stopBlinking();
						break;
					case Stopped:
						// Stopping returns the seek bar and the elapsed label to zero; the total
						// time label is left as it was.
						audio.seekBar.setProgress(0);
						audio.setPositionLabel("0:00");
						audio.updatePlayPauseButtons(false);
						audio.stopBlinking();
						// The title is blanked on stop unless it shows the no-track text.
						if (!audio.getString(R.string.no_track).equals(audio.statusText))
							audio.setTrackTitle("");
						break;
					case Paused:
						// The elapsed time blinks while paused.
						audio.updatePlayPauseButtons(false);
						audio.progressHelper.startBlinking();
						break;
					case Preparing:
						// Preparing takes the title straight from the service and passes true, so
						// the pause button shows before playback has begun.
						audio.setTrackTitle(audio.audioService.getNowPlayingText());
						audio.updatePlayPauseButtons(true);
						audio.stopBlinking();
						audio.seekBar.setProgress(0);
						audio.setPositionLabel("0:00");
						break;
					default:
						break;
				}
				// Rows are redrawn so the playing or paused marker follows the service.
				((BaseAdapter)audio.getListAdapter()).notifyDataSetChanged();
			} else if ("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing SEEK_POSITION extra counts as 0; the same value drives both the bar
				// and the label.
				int seekPosition = intent.getIntExtra("net.ixvoro.abuhanzalah.chilat.extra.SEEK_POSITION", 0);
				audio.seekBar.setProgress(seekPosition);
				audio.setPositionLabel(TimeFormatter.format(seekPosition));
			} else if ("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows the no-track string; any other is blanked while stopped.
				String nowPlayingText = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = audio.getString(R.string.no_track);
				else if (audio.audioService.isStopped() && !audio.getString(R.string.no_track).equals(audio.statusText))
					nowPlayingText = "";
				audio.setTrackTitle(nowPlayingText);
			} else if ("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR".equals(action)) {
				// A broadcast without a message leaves the title untouched.
				String errorText = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.ERROR_MESSAGE");
				if (errorText != null)
					audio.setTrackTitle(errorText);
			}
		}
	}

	/**
	 * Registered and unregistered together with the audio receiver, so results broadcast while the
	 * screen is stopped are not received; onRestart reads the manager's status instead.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio102399 audio;

		public PlaylistManagerReceiver(final Audio102399 audio) {
			this.audio = audio;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded and expanded results share the update path; only a loaded one is saved and
			// refreshed, and only an expanded one hides the spinner.
			boolean loaded = (MANAGER_BROADCAST + "PLAYLIST_LOADED").equals(action);
			if (loaded || (MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
				// The manager hands the playlist over through its static field, the same one that
				// savePlaylist and expandPlaylist fill before starting it.
				Playlist p = Audio102399_PlaylistManager.getPlaylist();
				if (p != null) {
					// The modes come from the shared preferences, not from the stored playlist.
					p.setRepeatMode(audio.getRepeatMode());
					p.setPlayOrder(audio.getPlaylistMode());
					audio.migratePlaylist(p);
					// Assigned after migratePlaylist, which still needs the service's old
					// playlist, and before refreshControls, which compares this field with the
					// service's.
					audio.playlist = p;
					audio.updateListAdapter();
					audio.updateShuffleIndicator(audio.getPlaylistMode());
					audio.updateRepeatIndicator(audio.getRepeatMode());
					// An expanded playlist is saved by the manager already.
					if (loaded) {
						audio.savePlaylist();
						audio.refreshControls();
						// If the service is paused on this playlist, blinking is resumed here,
						// because refreshControls does not start it.
						if (audio.isPlayingPlaylist() && audio.audioService.isPaused())
							audio.progressHelper.startBlinking();
					}
				}
				// Runs for an expanded result even when the manager has no playlist, so the
				// spinner does not stay up.
				if (!loaded)
					audio.hideRefreshSpinner();
			} else if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
				// No stored playlist could be used, so it is built from the track arrays.
				audio.expandPlaylist();
			} else if ((MANAGER_BROADCAST + "ERROR").equals(action)) {
				String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
				// Only an expansion error hides the spinner; other errors are ignored here. The
				// status extra must name a PlaylistStatus constant.
				if ((status != null) && (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING))
					audio.hideRefreshSpinner();
			}
		}
	}

	/**
	 * Ids for showDialog, created in onCreateDialog and filled in onPrepareDialog; 3 is the
	 * progress dialog shown while track info is fetched.
	 */
	private static final int ABOUT_DIALOG = 0;
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int LOAD_CANCEL_DIALOG = 3;

	/**
	 * Ringtone types sent to SetRingtoneService and used to pick the name shown in toasts.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

	/**
	 * Group ids given to the context menu entries in onCreateContextMenu; onContextItemSelected
	 * switches on them.
	 */
	private static final int RINGTONE_MENU_ITEM_GROUP_ID = 1;
	private static final int NOTIFICATION_MENU_ITEM_GROUP_ID = 2;
	private static final int ALARM_MENU_ITEM_GROUP_ID = 3;
	private static final int SHARE_MENU_ITEM_GROUP_ID = 4;
	private static final int MENU_ITEM_INFO_GROUP_ID = 6;

	/**
	 * Preferences file holding PLAYLIST_MODE and REPEAT_MODE as enum names.
	 */
	private static final String SHARED_PREFERENCES_NAME = "net.ixvoro.abuhanzalah.chilat.AudioActivity";
	/**
	 * File that the manager loads, saves and expands into for this screen.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio102399_playlist.json";
	/** Must match between onCreate and expandPlaylist, or the two are not the same playlist. */
	private static final String PLAYLIST_NAME = "Audio102399/playlist_549214_530269_102399";
	/**
	 * Prefixes to which the manager's action, broadcast and extra names are appended; the
	 * broadcast names must match the filter built in onStart.
	 */
	private static final String MANAGER_ACTION = "net.ixvoro.abuhanzalah.chilat.Audio102399.PlaylistManager.action.";
	private static final String MANAGER_BROADCAST = "net.ixvoro.abuhanzalah.chilat.Audio102399.PlaylistManager.broadcast.";
	private static final String MANAGER_EXTRA = "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.";

	/**
	 * Null until it is built in onCreate or delivered by the manager, so most uses check it first.
	 */
	Playlist playlist;
	/**
	 * Every use here is guarded by a null check, either directly or through isPlayingPlaylist;
	 * onDestroy sets it back to null.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	boolean audioServiceBound;
	boolean cacheServiceBound;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart and playTrack do not bind a
	 * second time while a connection is pending.
	 */
	private boolean serviceBindRequested;
	/** Never set: the list refresh on connect does not run. */
	boolean restoreOnConnect;

	/**
	 * Looked up again by refreshControls and set to null in onStop.
	 */
	SeekBar seekBar;
	/** The elapsed-time label, which blinks while paused. */
	TextView blinkView;
	boolean blinkVisible;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle; it is saved across recreation and compared with the
	 * no-track string.
	 */
	String statusText;

	private ServiceConnection serviceConnection = new AudioServiceConnection4(this);
	/**
	 * Drives the blinking of blinkView while paused; stopBlinking also makes the label visible
	 * again.
	 */
	ProgressHelper progressHelper = new ProgressHelper(new BlinkRunnable4(this));
	/**
	 * Posted one second ahead by refreshControls while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable3(this);
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created during construction on the main thread, so the runnables posted to it run there.
	 */
	private final Handler handler = new Handler();

	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info dialog, saved so that a recreated dialog can return to it.
	 */
	int scrollPosition;
	/**
	 * Contents of the track info dialog; setTrackInfo fills them and onSaveInstanceState keeps
	 * them.
	 */
	String infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription;
	/**
	 * Item whose info is being looked up; it is set before the progress dialog is shown and
	 * cleared when the result is posted.
	 */
	AudioItem fetchItem;
	/**
	 * The running lookup, cancelled in onDestroy; null when no lookup runs.
	 */
	MetadataTask fetchTask;
	/** The last live stream whose status page failed; it is not fetched again. */
	volatile String lastBadHtml;

	private MenuItem refreshMenuItem;
	/**
	 * A spinner request made before the menu existed, which onCreateOptionsMenu replays.
	 */
	private boolean showRefreshProgress;
	/**
	 * Set once in onCreate; it decides whether the manager is used and whether the menu keeps its
	 * refresh item.
	 */
	private boolean playlistExpandable;
	private int themeStyle = -1;
	private Toast toast;

	/**
	 * "title (artist, album, year)" without the missing parts, then the URI when the item shares
	 * it; without a title, the URI alone. Passed through R.string.listening_to unless empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = item.getTitle();
		if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
			String details = "";
			// Example: title Song, artist A, an empty album and year 1999 give the details A, 1999
			// and the text Song (A, 1999).
			for (String detail : new String[] { item.getArtist(), item.getAlbum(), item.getYear() }) {
				if ((detail != null) && (detail.length() > 0))
					details += (details.length() > 0 ? ", " : "") + detail;
			}
			if (details.length() > 0)
				nowPlayingText += " (" + details + ")";
			if (item.shouldShareUri())
				nowPlayingText += " " + item.getUri();
		} else {
			// Without a title the URI stands alone; a null URI leaves the text empty.
			nowPlayingText = (item.getUri() != null) ? item.getUri() : "";
		}
		// An empty result stays empty rather than being wrapped, so createShareIntent can fall
		// back to the app's name.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Checks external storage, the item, a live stream and, for a ringtone, a phone; the first
	 * failed check shows a toast and nothing is started.
	 */
	private void setItemAsSound(int idx, int type) {
		// A null playlist or an out-of-range index leaves item null, which the checks below
		// report.
		AudioItem item = ((playlist != null) && playlist.isValidIndex(idx)) ? playlist.getItem(idx) : null;
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else if (item.getType().isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (!hasTelephony() && (type == RINGTONE_TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_ITEM", item);
			// item is only non-null when playlist is, so getFolder is never called on a null
			// playlist here.
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	private String getSoundTypeName(int type) {
		// Any type other than ringtone or notification is named as an alarm.
		return getString(type == RINGTONE_TYPE_RINGTONE ? R.string.ringtone
				: type == RINGTONE_TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE does not.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Asks the manager to load the stored file if it is no older than maxAgeMillisecs. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(MANAGER_ACTION + "LOAD", null, this, Audio102399_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The built playlist is handed to the manager before the service starts so the expand action
	 * works on it. If nothing can be built, the current list is just redisplayed.
	 */
	final void expandPlaylist() {
		// Unlike in onCreate, no tracks are set here; the track arrays are passed to the manager
		// by resource id instead.
		Playlist p = new PlaylistExpander(this)
				.setName(PLAYLIST_NAME)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName())
				.build();
		if (p != null) {
			Audio102399_PlaylistManager.setPlaylist(p);
			Intent intent = new Intent(MANAGER_ACTION + "EXPAND", null, getApplicationContext(), Audio102399_PlaylistManager.class);
			intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio102399_track_files);
			intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio102399_track_titles);
			intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio102399_track_descriptions);
			intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio102399_track_types);
			intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE_NAME);
			intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner is hidden again by the PLAYLIST_EXPANDED broadcast or by an
			// ERROR_EXPANDING error.
			showRefreshSpinner();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// The failure path still refreshes the adapter with whatever playlist is current,
			// which may be null.
			updateListAdapter();
		}
	}

	final void savePlaylist() {
		Intent intent = new Intent(MANAGER_ACTION + "SAVE", null, this, Audio102399_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE_NAME);
		// Set before starting the service so the manager saves this screen's playlist.
		Audio102399_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the service with the service's current track and state,
	 * unless the service holds another playlist, which it keeps.
	 */
	final void migratePlaylist(Playlist newPlaylist) {
		// Without a service there is nothing to migrate; the caller still adopts the new playlist.
		if (audioService == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// The same instance already holds the right index, so only the state is copied.
			if (servicePlaylist != newPlaylist) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;
				// The current item is looked up in the new list by item, then by URI.
				AudioItem currentItem = audioService.getCurrentItem();
				// Example: the service plays the item at index 3 of its list and the reloaded list
				// has that item at index 5, so the new current index becomes 5. If neither lookup
				// matches, -1 fails isValidIndex and the new list keeps its own index.
				int index = (currentItem != null) ? newPlaylist.indexOf(currentItem) : -1;
				if ((index == -1) && (currentItem != null))
					index = newPlaylist.indexOfUri(currentItem.getUri());
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			newPlaylist.setPlaybackState(audioService.getState());
		}
		// Also reached when the service has no playlist, in which case the service takes this one
		// with the list's own index and state.
		audioService.setPlaylist(newPlaylist);
		audioService.refreshPlaylist();
	}

	/**
	 * The adapter is created once; afterwards it is only given the new playlist, so the list keeps
	 * the same adapter instance.
	 */
	final void updateListAdapter() {
		if (getListAdapter() == null)
			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio102399));
		else
			((PlaylistAdapter)getListAdapter()).setPlaylist(playlist);
	}

	/**
	 * Fills the track-info fields from a stream's status; empty() is compared by identity.
	 */
	void setTrackInfo(AudioItem item, TrackMetadata info) {
		infoTitle = item.getTitle();
		infoShoutcast = "";
		if ((info != null) && (info != TrackMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: the title News with the song title Song becomes News, then two line
			// separators, then Song.
			if (info.getSongTitle().length() > 0)
				infoTitle += lineSeparator + lineSeparator + info.getSongTitle();
			// A nonzero status reads as online; the five lines hold the status, current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			infoShoutcast = getString(info.getStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator + getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())
					+ lineSeparator + getString(R.string.metadata_peak_listeners, info.getPeakListeners())
					+ lineSeparator + getString(R.string.metadata_max_listeners, info.getMaxListeners())
					+ lineSeparator + getString(R.string.metadata_bitrate, info.getBitrate());
		}
		// Artist, album and year are always blank here, so their sections of the dialog stay
		// hidden.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.getDescription();
	}

	/**
	 * Task and item are cleared before the result is posted to the main thread.
	 */
	void postTrackInfo(AudioItem item, TrackMetadata info) {
		// handler.post defers the dialog switch past the current message, including when this is
		// called from onPrepareDialog itself.
		fetchTask = null;
		fetchItem = null;
		handler.post(new Audio102399_TrackLoadedRunnable(this, item, info));
	}

	/**
	 * Any order other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIndicator(PlayOrder playOrder) {
		((ImageView)findViewById(R.id.indicator_shuffle)).setImageDrawable(getResources().getDrawable(
				playOrder == PlayOrder.SHUFFLE ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off));
	}

	/**
	 * Any repeat mode besides ONE_TRACK and ALL_TRACKS shows the off icon.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode) {
		((ImageView)findViewById(R.id.indicator_repeat)).setImageDrawable(getResources().getDrawable(
				repeatMode == RepeatMode.ONE_TRACK ? R.drawable.ic_indicator_repeat_one
						: repeatMode == RepeatMode.ALL_TRACKS ? R.drawable.ic_indicator_repeat_all : R.drawable.ic_indicator_repeat_off));
	}

	/**
	 * Sets the order on this screen's playlist and on the service's, shuffling the service's only
	 * when it is another instance, and keeps it in the shared preferences.
	 */
	private void setPlaylistMode(PlayOrder playOrder, String toastText) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		if ((p != null) && !p.hasSameOrder(playlist)) {
			p.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE)
				p.shuffle();
		}
		updateShuffleIndicator(playOrder);
		// commit writes synchronously, so getPlaylistMode and onPrepareOptionsMenu read the new
		// value right afterwards.
		getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit().putString("PLAYLIST_MODE", playOrder.name()).commit();
		// Menu choices pass null, which showToast ignores, so only taps on the indicators show a
		// toast.
		showToast(toastText);
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		updateRepeatIndicator(repeatMode);
		getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit().putString("REPEAT_MODE", repeatMode.name()).commit();
		showToast(toastText);
	}

	/**
	 * The pause button shows only while this playlist is the one playing.
	 */
	final void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingPlaylist();
		// After this call exactly one of the two buttons is visible.
		playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	final void stopBlinking() {
		progressHelper.stopBlinking();
		// Blinking may have left the label hidden, so it is made visible explicitly.
		blinkView.setVisibility(View.VISIBLE);
	}

	/**
	 * Needs a bound cache service and a non-empty URI; otherwise the item is not cached.
	 */
	boolean isCached(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getPath(uri)).exists();
	}

	private void playTrack(int idx) {
		// The index is set before the playlist goes to the service, and the same index also
		// travels in the intent.
		playlist.setCurrentIndex(idx);
		// Without a service only the selection moves and nothing is played.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", idx);
			// Started before binding, so it keeps running after onStop unbinds.
			startService(intent);
			trackTitleView = null;	// so refreshControls reads the title from the service
			// When not yet bound, the controls are not refreshed here; when already bound, they
			// are refreshed at once.
			if (!audioServiceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	// One Toast is reused so repeated taps replace the text rather than stacking messages.
	private void showToast(String text) {
		if ((text == null) || (text.length() == 0))
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.setText(text);
		toast.show();
	}

	final void setPositionLabel(String time) {
		blinkView.setText(time);
	}

	final void setTrackTitle(String text) {
		// statusText is kept even before the view exists, and the view is looked up lazily because
		// onStop and playTrack drop it.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		trackTitleView.setText(text);
	}

	// The modes are kept in the preferences file the playlist screens share.
	final RepeatMode getRepeatMode() {
		// OFF is the default when nothing is stored; a stored name that is no RepeatMode constant
		// makes valueOf throw.
		return RepeatMode.valueOf(getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	final PlayOrder getPlaylistMode() {
		// SEQUENTIAL is the default when nothing is stored.
		return PlayOrder.valueOf(getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE).getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
	}

	/**
	 * Whether the service's events and the controls concern this screen's playlist.
	 */
	final boolean isPlayingPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The prepared service's now-playing text, or else the playlist's current item, or else the
	 * app's name.
	 */
	private Intent createShareIntent() {
		String nowPlayingText = "";
		// Example: a prepared service with the text Song, whose current item shares its URI, gives
		// listening_to(Song) followed by a space and the URI.
		if ((audioService != null) && audioService.isPrepared()) {
			String trackName = audioService.getNowPlayingText();
			if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track)))
				nowPlayingText = getString(R.string.listening_to, trackName);
			AudioItem audioItem = audioService.getCurrentItem();
			if ((audioItem != null) && audioItem.shouldShareUri())
				nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + audioItem.getUri();
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
		}
		// When every source yields an empty text, the share falls back to the app's name for the
		// current theme.
		if (nowPlayingText.length() == 0)
			nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeStyle));
		return sendIntent(nowPlayingText);
	}

	private Intent sendIntent(String text) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		return sendIntent;
	}

	/**
	 * Without the menu yet, the request is remembered and onCreateOptionsMenu replays it.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// The pending flag is cleared because the request has now been shown.
			showRefreshProgress = false;
		} else {
			showRefreshProgress = true;
		}
	}

	final void hideRefreshSpinner() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		// Clearing the flag also cancels a request that is still waiting for the menu.
		showRefreshProgress = false;
	}

	/**
	 * The seek bar is looked up again because onStop drops it. It is enabled only while the
	 * service plays this playlist, and its range is the track's duration.
	 */
	final void refreshControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (!isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		// An unprepared service leaves the maximum and the labels as they were and only zeroes the
		// bar.
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			// -1 means no known position or duration and shows as 0:00.
			int position = audioService.getCurrentPosition();
			seekBar.setProgress(position != -1 ? position : 0);
			setPositionLabel(position != -1 ? TimeFormatter.format(position) : "0:00");
			int duration = audioService.getDuration();
			totalTimeView.setText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
			// The updater is queued only while playing; when paused or stopped, the bar stays
			// still.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else {
			seekBar.setProgress(0);
		}
		// A fresh SeekBarListener3 replaces any previous listener on each refresh.
		seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));
		updatePlayPauseButtons(audioService.isPlaying());
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play first hands this playlist to the service, so the request applies to this
				// screen's list.
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// A null playlist sends index 0; PLAYER_TYPE 0 matches the value used when binding
				// in onStart.
				intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if ((id == R.id.next) || (id == R.id.prev)) {
			// Only while the service plays this playlist do next and previous go to it; otherwise
			// they move this list's current index.
			if (isPlayingPlaylist()) {
				startService(new Intent(id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				if (id == R.id.next)
					playlist.next(AdvanceMode.MANUAL);
				else
					playlist.previous();
				((BaseAdapter)getListAdapter()).notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle_box) {
			// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
			if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
				setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat_box) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The group picks the action and the item id carries the row's position.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		// audioItem is only needed by share and info; the sound entries do their own lookup in
		// setItemAsSound.
		AudioItem audioItem = ((playlist != null) && playlist.isValidIndex(itemId)) ? playlist.getItem(itemId) : null;
		switch (item.getGroupId()) {
			case RINGTONE_MENU_ITEM_GROUP_ID:
				setItemAsSound(itemId, RINGTONE_TYPE_RINGTONE);
				return true;
			case NOTIFICATION_MENU_ITEM_GROUP_ID:
				setItemAsSound(itemId, RINGTONE_TYPE_NOTIFICATION);
				return true;
			case ALARM_MENU_ITEM_GROUP_ID:
				setItemAsSound(itemId, RINGTONE_TYPE_ALARM);
				return true;
			case SHARE_MENU_ITEM_GROUP_ID:
				if (audioItem != null)
					startActivity(sendIntent(buildNowPlayingText(audioItem)));
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return true;
			case MENU_ITEM_INFO_GROUP_ID:
				// onPrepareDialog starts the lookup of fetchItem.
				if (audioItem != null) {
					fetchItem = audioItem;
					// showDialog creates the dialog once but prepares it each time it is shown, so
					// each request starts a new lookup.
					showDialog(LOAD_CANCEL_DIALOG);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The controls layout is inflated into the stub before any control is looked up.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		// NO_ID keeps the ids of the controls layout, so lookups such as R.id.play work.
		stub.setInflatedId(View.NO_ID);
		stub.inflate();
		((TextView)findViewById(R.id.track_title)).setTextColor(Color.parseColor("#bebebe"));
		blinkView = (TextView)findViewById(R.id.time_current);
		totalTimeView = (TextView)findViewById(R.id.time_total);
		playButton = (ImageButton)findViewById(R.id.play);
		pauseButton = (ImageButton)findViewById(R.id.pause);
		// All six controls are handled in onClick, which switches on the view id.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box, R.id.indicator_repeat_box })
			findViewById(id).setOnClickListener(this);

		// themeStyle is read before the action bar theme is applied; it is later used for the
		// share text and in onStart.
		themeStyle = ActionBarHelper.getActivityIndex(this);
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.setDisplayOptions(actionBar, false, actionBarThemer.shouldUseHomeAsUp(this, "classic"));
		ActionBarHelper.applyTheme(this, actionBar, themeStyle);

		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		findViewById(R.id.background_frosting).setBackgroundColor(0x7f333333);	// alpha, then grey

		// Restored before the playlist is requested, because showingTrackInfo and fetchItem choose
		// the maximum age passed to loadPlaylist below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			fetchItem = savedInstanceState.getParcelable("GettingTrackInfo");
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The title is only set when a status was saved; otherwise the layout's own text
			// stays.
			if (savedInstanceState.getString("StatusText") != null)
				setTrackTitle(savedInstanceState.getString("StatusText"));
		}

		// An expandable playlist comes from the manager: while it is busy its broadcast brings
		// the playlist, else the stored file is loaded, at most 24 hours old unless track info is
		// being restored. Any other playlist is built from the track arrays at once.
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio102399_track_types, R.array.Audio102399_track_files);
		if (Audio102399_PlaylistManager.isLoadingOrExpanding(this)) {
			if (Audio102399_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		} else if (playlistExpandable) {
			loadPlaylist((showingTrackInfo || (fetchItem != null)) ? 0 : DateUtils.DAY_IN_MILLIS);
		} else {
			playlist = new PlaylistExpander(this)
					.setName(PLAYLIST_NAME)
					.setTracks(this, R.array.Audio102399_track_files, R.array.Audio102399_track_titles, R.array.Audio102399_track_descriptions, R.array.Audio102399_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwnerClass(getClass().getName())
					.build();
			updateListAdapter();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		WindowHelper.setup(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The row position becomes each entry's item id, and onContextItemSelected reads it back.
		int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		if ((playlist != null) && playlist.isValidIndex(position)) {
			menu.setHeaderTitle(playlist.getItem(position).getTitle());
			menu.add(MENU_ITEM_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			// The ringtone entry is offered only with a phone.
			if (hasTelephony())
				menu.add(RINGTONE_MENU_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			menu.add(NOTIFICATION_MENU_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			menu.add(ALARM_MENU_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			menu.add(SHARE_MENU_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case ABOUT_DIALOG:
				return AboutDialogs.create(this);
			case TRACK_INFO_DIALOG:
				// The inflated view is kept because onPrepareDialog, showInfoSection and
				// onSaveInstanceState look up its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogOkListener(this))
						.setOnCancelListener(new DialogDismissListener(this))
						.create();
			case LOAD_CANCEL_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new TaskAbortListener(this));
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share intent is computed once here, from whatever is playing when the menu is
		// created.
		ShareActionProvider shareProvider = (ShareActionProvider)menu.findItem(R.id.share).getActionProvider();
		shareProvider.setShareHistoryFileName("share_history.xml");
		shareProvider.setShareIntent(createShareIntent());
		// The default menu is appended after the share item, so its entries follow it.
		inflater.inflate(R.menu.default_options_menu, menu);

		// Only an expandable playlist has the refresh action.
		if (playlistExpandable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress)
				showRefreshSpinner();
		} else {
			// With the item nulled, later spinner calls only record or clear the flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		if (fetchTask != null) {
			// A running lookup is cancelled, and interrupted if it is executing.
			fetchTask.cancel(true);
			fetchTask = null;
		}
		fetchItem = null;
		audioService = null;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping a row plays that track.
		playTrack(position);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			case R.id.refresh:
				expandPlaylist();
				return true;
			case R.id.share:
				startActivity(createShareIntent());
				return true;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlayOrder.SHUFFLE, null);
				return true;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlayOrder.SEQUENTIAL, null);
				return true;
			case R.id.repeat_mode_off:
				setRepeatMode(RepeatMode.OFF, null);
				return true;
			case R.id.repeat_mode_single:
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				return true;
			case R.id.repeat_mode_all:
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				return true;
			case R.id.goto_current_track:
				// Jumps only when the service plays this playlist and its current index is valid;
				// otherwise a toast says there is no current track.
				if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
					getListView().setSelection(playlist.getCurrentIndex());
					return true;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			default:
				return ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The info dialog is only filled while showingTrackInfo is set; otherwise it keeps its
		// previous contents.
		if ((id == TRACK_INFO_DIALOG) && showingTrackInfo) {
			((TextView)trackInfoView.findViewById(R.id.title_text)).setText(((infoTitle != null) && (infoTitle.length() > 0))
					? infoTitle : getString(R.string.track_has_no_title));
			showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
			showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
			showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
			showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoShoutcast);
			if (showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription)) {
				// Posted so the scroll happens after the text has been laid out.
				ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				scrollView.post(new Audio102399_ScrollToRunnable(this, scrollView));
			}
		} else if (id == LOAD_CANCEL_DIALOG) {
			// A live stream is fetched unless its status page failed before; other items are read
			// from the assets or from the network.
			AudioItem item = fetchItem;
			// Without an item there is nothing to look up, so an error is shown through the
			// handler.
			if (item == null) {
				handler.post(new ShowTrackErrorRunnable(this));
			} else if (item.getType().isLiveStream()) {
				if (!item.getUri().equals(lastBadHtml)) {
					LocalTrackInfoTask localTask = new LocalTrackInfoTask(new Audio102399_MetadataCallback(this, item));
					fetchTask = localTask;
					localTask.execute(item.getUri());
				} else {
					// Empty metadata is posted without starting a task, so fetchTask stays null.
					postTrackInfo(item, TrackMetadata.empty());
				}
			} else if (item.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(new Audio102399_TrackInfoCallback(this, item));
				fetchTask = assetTask;
				try {
					// Assets lie in the playlist's folder.
					String folder = playlist.getFolder();
					// Example: folder music and URI a.mp3 open music/a.mp3; an empty or null
					// folder opens a.mp3 as given.
					assetTask.execute(getAssets().openFd(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.getUri() : item.getUri()));
				} catch (IOException e) {
					e.printStackTrace();
					// If the asset cannot be opened, the task and item are cleared before posting,
					// so no lookup counts as running.
					fetchTask = null;
					fetchItem = null;
					handler.post(new Audio102399_ShowTrackRunnable(this, item));
				}
			} else {
				RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio102399_TrackInfoCallback(this, item));
				fetchTask = remoteTask;
				remoteTask.execute(item.getUri());
			}
		}
	}

	// Shows a section of the track info dialog with its heading and line, or hides all three.
	private boolean showInfoSection(int headingId, int lineId, int textId, String text) {
		// A null or empty text hides the heading, line and text together; the return value tells
		// onPrepareDialog whether a description is shown.
		boolean shown = (text != null) && (text.length() > 0);
		int visibility = shown ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		textView.setVisibility(visibility);
		if (shown)
			textView.setText(text);
		return shown;
	}

	/**
	 * Check marks mirror the stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(getPlaylistMode() == PlayOrder.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
		RepeatMode mode = getRepeatMode();
		menu.findItem(mode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
				: mode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An expandable playlist is expanded again when the manager last expanded it, and reloaded
	 * (at most 24 hours old) when it last saved it.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on restart; a fixed one is still held from
		// onCreate.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			// Any other status leaves the playlist as it is.
			PlaylistStatus status = Audio102399_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LifecycleHelper.onResume(this);
	}

	/**
	 * The keys written here are those read in onCreate; the fetch item is kept only while a
	 * lookup runs.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (fetchItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", fetchItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			// The scroll offset is read from the live dialog view, so it is only updated while the
			// dialog shows track info.
			scrollPosition = trackInfoView.findViewById(R.id.scrollview).getScrollY();
			savedInstanceState.putInt("TrackInfoScrollY", scrollPosition);
		}
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeStyle);

		// Bound only: playTrack is what starts the service.
		if (!audioServiceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed, and this binding lasts until onStop
			// unbinds.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// These four service actions are exactly those that AudioServiceReceiver handles.
		IntentFilter filter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED");
		filter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED");
		filter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioReceiver = new AudioServiceReceiver(this);
		registerReceiver(audioReceiver, filter);

		// These four manager broadcasts are exactly those that PlaylistManagerReceiver handles.
		filter = new IntentFilter(MANAGER_BROADCAST + "PLAYLIST_LOADED");
		filter.addAction(MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER_BROADCAST + "PLAYLIST_EXPANDED");
		filter.addAction(MANAGER_BROADCAST + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new PlaylistManagerReceiver(this);
		registerReceiver(playlistReceiver, filter);

		// The controls are refreshed even before the connection and show as disabled while
		// audioService is null.
		refreshControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// No save while the manager saves or expands, since expanding saves on its own.
		if (playlistExpandable && !Audio102399_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		// Both flags are reset so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(serviceConnection);
			audioServiceBound = false;
			serviceBindRequested = false;
		}
		// Both receivers were registered in onStart, which always runs before onStop.
		unregisterReceiver(audioReceiver);
		unregisterReceiver(playlistReceiver);
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		// The spinner is cleared so a stopped screen does not keep showing it.
		hideRefreshSpinner();
		LifecycleHelper.onStop(this);
	}
}
