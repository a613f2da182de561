/*
 * Shows one built-in audio playlist as a list and controls playback through a bound audio service,
 * which it drives by sending start-service intents for play, pause, stop, previous and next. Each
 * row's context menu can set the track as a ringtone, notification or alarm sound, share it, or
 * fetch its track info into a dialog. The playlist is either built straight from resource arrays
 * or, when expandable, loaded, expanded and saved by a separate playlist manager service whose
 * broadcasts come back through registered receivers. onCreate builds the views and starts the
 * playlist, onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters. Shuffle and repeat modes persist in a named preferences file, the list scroll
 * position in the activity's own preferences, and dialog and track-info state in the saved
 * instance Bundle.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Audio102385
extends SherlockListActivity
implements View.OnClickListener {

	/**
	 * Managed dialog ids, passed to showDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private final static int ABOUT_DIALOG = 0;
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int GETTING_INFO_DIALOG = 3;
	/**
	 * Name of the shared preferences file that holds the shuffle and repeat mode names; it is
	 * separate from getPreferences, which holds the list position and playback state.
	 */
	private final static String PREFERENCES_FILENAME = "net.ixvoro.abuhanzalah.chilat.AudioActivity";
	/**
	 * Joined as folder + "/" + id to name the playlist; the folder alone is also the asset folder
	 * fallback in onPrepareDialog when no playlist exists yet.
	 */
	private final static String PLAYLIST_FOLDER = "Audio102385";
	private final static String PLAYLIST_ID = "playlist_549214_530269_102385";
	/**
	 * Keys in the activity's own preferences for the first visible row and that row's top pixel
	 * offset.
	 */
	private final static String LIST_INDEX = "listIndex";
	private final static String LIST_TOP = "listTop";
	private final static String STATUS_TEXT = "StatusText";
	/**
	 * Keys for the playback state name and current index, written by savePreferences.
	 */
	private final static String PLAYER_STATE = "playerState";
	private final static String CURRENT_TRACK = "currentTrack";
	/**
	 * Saved-state key for refreshPending, a progress request made before the refresh menu item
	 * existed.
	 */
	private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Bundle key for lastBadHtml.
	 */
	private final static String LAST_BAD_HTML = "LastBad7Html";
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String REPEAT_MODE = "REPEAT_MODE";
	private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";	
	/**
	 * Bundle key for the ListView's own saved scroll state.
	 */
	private final static String LIST_STATE = "listState";
	/**
	 * Parsed with Color.parseColor in onCreate for the track title text.
	 */
	private final static String TEXT_COLOR = "#bebebe";
	/**
	 * ARGB background for the frosting view; the 0x7f alpha makes it about half opaque.
	 */
	private final static int BACKGROUND_COLOR = 0x7f333333;
	private static HomeAsUpHelper sThemeHelper = new HomeAsUpHelper();
	static boolean autoResume = true;
	/**
	 * A live-stream URI for which onPrepareDialog skips the metadata lookup and shows empty info
	 * at once; volatile, so a write from any thread is seen by the main thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text given to setTrackTitle, saved in the Bundle so a recreated screen shows the same
	 * title before the service reports one.
	 */
	String statusText;
	/**
	 * Fields shown by the track info dialog; onPrepareDialog hides a section whose value is null
	 * or empty, and all six are saved and restored through the Bundle.
	 */
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoTitle;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Added to a list position to get a playlist index, for example row 3 with an offset of 0 is
	 * index 3; onCreateContextMenu, onContextItemSelected, onListItemClick and goto_current_track
	 * all use this mapping.
	 */
	private int listOffset;
	/**
	 * Vertical scroll of the track info dialog, read from its ScrollView in onSaveInstanceState
	 * and re-applied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * -1 means the theme index is not resolved yet; onCreate fills it in once.
	 */
	int themeStyle = -1;
	private int rotation = -1;
	boolean blinkVisible = false;
	/**
	 * True while the track info dialog should be shown; its OK button and cancel listener clear
	 * it.
	 */
	boolean showingTrackInfo;
	boolean serviceBound = false;
	/**
	 * bindRequested stops onStart from calling bindService again before the connection reports;
	 * onStop clears both flags after unbinding.
	 */
	boolean cacheServiceBound;
	private boolean bindRequested = false;
	/**
	 * Set when the activity is kept for a configuration change and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Whether the options menu keeps the refresh item; when false onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	private boolean refreshPending;
	/**
	 * When true, the next updateListAdapter that finds both a playlist and a bound service may
	 * start track 0, then clears it.
	 */
	boolean needsListSync;
	/**
	 * Whether the track list is built by the playlist manager rather than straight from the
	 * resource arrays; decides loading in onCreate, re-expanding in onRestart and saving in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Switches for the context menu and share entries; onContextItemSelected checks them again, so
	 * a disabled type does nothing even if its item id arrives.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Views looked up lazily by their setters; a null field makes the next call find the view
	 * again.
	 */
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	SeekBar seekBar;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null when that item was removed;
	 * showActionProgress defers its spinner while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Track whose info is being fetched; parcelled into the Bundle so the lookup starts again
	 * after recreation, and cleared when a result is posted or the progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Reused by showToast so each message replaces the text of the same toast.
	 */
	private Toast toast = null;
	Playlist playlist;
	/**
	 * Scroll state taken from the Bundle in onRestoreInstanceState and applied once in onResume.
	 */
	private Parcelable listState;
	private View trackInfoView;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * Running metadata lookup, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	MetadataTask infoTask;
	private android.os.AsyncTask<?, ?, ?> loadTask;
	AudioCache audioCache;
	/**
	 * Created with the activity, so it is bound to the main thread's looper and posted runnables
	 * run there.
	 */
	private final Handler handler = new Handler();
	AudioService audioService;
	AudioCacheService cacheService;
	private ServiceConnection audioConnection = new AudioServiceConnection5(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection8(this);
	/**
	 * Created and registered in onStart and unregistered and nulled in onStop; the null tests in
	 * onStart keep each receiver from being registered twice.
	 */
	private Audio102385_AudioServiceReceiver audioServiceReceiver;
	private Audio102385_PlaylistManagerReceiver playlistReceiver;
	private Audio102385_SetRingtoneReceiver ringtoneReceiver;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		// The helper gets the event before the default handling, which finishes the activity.
		LifecycleHelper.onBackPressed(this); 
		super.onBackPressed();
	}

	/** Button or other UI item OnClick event (set with setOnClickListener() in code) */ 
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// The service first receives this screen's playlist, so play always targets this list;
			// the track index is the playlist's current one, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio102385.this, 
							audioService.getClass());
					int index;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					} else {
						index = 0;
					}
					intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", index);
					intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, 
							Audio102385.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, 
							Audio102385.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service already plays this playlist the service moves to the previous
				// track; otherwise only the local current index moves and the list redraws,
				// without starting playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, 
							Audio102385.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio102385.this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same split as previous: the service advances when it plays this playlist,
				// otherwise the local playlist advances with AdvanceMode.MANUAL.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, 
							Audio102385.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio102385.this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between sequential and shuffle, showing a toast for the new state.
				PlayOrder currentMode = getPlaylistMode();
				if (currentMode == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
				// step.
				RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}


	/** Launched from context menu */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;

		// The item id is the list position that onCreateContextMenu passed to menu.add, so adding
		// listOffset gives the playlist index; the group id selects the action.
		int index = item.getItemId();
		// An id of -1 marks an item that did not come from the track menu, so it goes to the
		// superclass.
		if (index != -1) {
			int playlistIndex = index + listOffset;

			int groupId = item.getGroupId();
			switch (groupId) {
			// Groups 1 to 4 and 6 match the groups added in onCreateContextMenu: ringtone,
			// notification, alarm, share and track info.
			case 1:
				if (ringtoneEnabled) {
					setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (contextShareEnabled) {
					Intent i = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(playlistIndex);
						if (selectedItem != null) {
							String nowPlaying = formatNowPlaying(selectedItem);
							// formatNowPlaying returns an empty string only for a null item or one
							// with neither title nor URI; the share text then falls back to the
							// app name.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										ActionBarHelper.getAppName(this, themeStyle));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(Audio102385.this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio102385.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null) {
						startActivity(i);
					}
				}
				break;
			// Only records the item and shows the progress dialog; onPrepareDialog of that dialog
			// starts the actual lookup.
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null) {
						selectedItem.getType().isLiveStream();
						pendingItem = selectedItem;
						showDialog(GETTING_INFO_DIALOG);
					}
				}
				break;
			// Starts a download of a cacheable, non-live track with autoplay; a bound cache
			// service is called directly, otherwise the same request goes out as a start-service
			// intent to the cache service.
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null && selectedItem.isCacheable() && 
							!selectedItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", 
									selectedItem.getUri());
							intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			// Same as the previous group but with autoplay off.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null && selectedItem.isCacheable() && 
							!selectedItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", 
									selectedItem.getUri());
							intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; without one the selection does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;
			case 14:
				startTrack(playlistIndex);
				break;
			case 15:
				startTrack(playlistIndex);
				break;
			// Pauses only when the service plays this same playlist and the selected row is its
			// current track; auto-resume is turned off first so the pause is not undone.
			case 16:
				if (audioService != null && playlist != null && 
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(playlistIndex)) {
					audioService.refreshPlaylist();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio102385.this, 
							audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Stops under the same condition as the pause above.
				if (audioService != null && playlist != null && 
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(playlistIndex)) {
					audioService.refreshPlaylist();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio102385.this, 
							audioService.getClass());
					startService(intent);
				}
				break;
			// Rewinds to the start: for the service's current track it seeks to 0 and, with a
			// bound cache service, resets the stored progress; for any other track only the stored
			// progress is reset, which needs the cache service.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updateDisplay;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(playlistIndex)) {
						audioService.refreshPlaylist();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(playlistIndex), 0);
						}
						updateDisplay = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(playlistIndex), 0);							
						updateDisplay = true;
					} else {
						updateDisplay = false;
					}
					// The list redraws only when a position or progress was actually reset.
					if (updateDisplay) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, directly through a bound cache service or else by a
			// start-service intent.
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.getUri());
						} else {
							Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", 
									selectedItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {

			result = super.onContextItemSelected(item);
		}

		return result;
	}


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.audio_list);

		View controlsView = null;
		// The music controls are inflated from a ViewStub into the list layout.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id of the inflated layout's own root view.
			controlsStub.setInflatedId(View.NO_ID);
			controlsView = controlsStub.inflate();
			// A failed inflate hides the stub so no empty space stays in the layout.
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView)controlsView.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						// A color string that fails to parse leaves the title's default color.
						int color = Color.parseColor(TEXT_COLOR);
						textView.setTextColor(color);
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		// The button fields may already be set, so only missing ones are looked up before their
		// click listeners are attached.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		View v = findViewById(R.id.indicator_shuffle_box);
		if (v != null) {
			v.setOnClickListener(this);
		}
		v = findViewById(R.id.indicator_repeat_box);
		if (v != null) {
			v.setOnClickListener(this);
		}

		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getActivityIndex(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			boolean showTitle = false;
			boolean useHomeAsUp = sThemeHelper.shouldUseHomeAsUp(this, "classic");
			ActionBarHelper.setDisplayOptions(actionBar, showTitle, useHomeAsUp);

			ActionBarHelper.applyTheme(this, actionBar, themeStyle);
		}

		ListView lv = getListView();
		// A long press on a row then calls onCreateContextMenu.
		registerForContextMenu(lv);

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(BACKGROUND_COLOR);
		}

		boolean needReloadTrackInfo = false;

		// Restores the track info dialog state and refresh flags; a restored pending item means a
		// lookup was running when the activity was destroyed.
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = icicle.getString(LAST_BAD_HTML);
			pendingItem = (AudioItem)icicle.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				needReloadTrackInfo = true;
			}
			infoTitle = icicle.getString("TrackInfoTitle");
			infoAlbum = icicle.getString("TrackInfoAlbum");
			infoArtist = icicle.getString("TrackInfoArtist");
			infoYear = icicle.getString("TrackInfoYear");
			infoShoutcast = icicle.getString("TrackInfoShoutcast");
			infoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = icicle.getString(STATUS_TEXT);
			if (statusText != null) {
				// Puts the last title back before the service reports one.
				setTrackTitle(statusText);
			}
			refreshPending = icicle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = icicle.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = icicle.getBoolean(PLAYLIST_EXPANDABLE);
		}

		needsListSync = false;

		// When the playlist manager is idle, an expandable playlist is loaded from its saved file
		// through the manager, and a plain one is built at once from the resource arrays and
		// shown.
		if (!Audio102385_PlaylistManager.isLoadingOrExpanding(Audio102385.this)) {
			playlistExpandable = Playlist.isExpandable(Audio102385.this, 
					R.array.Audio102385_track_types, R.array.Audio102385_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day. 0 is passed instead while a track info dialog is showing
				// or a lookup is pending.
				long maxAge = !showingTrackInfo && !needReloadTrackInfo ?
						DateUtils.DAY_IN_MILLIS : 0L;
						loadPlaylist(maxAge);
			} else {
				playlist = new PlaylistExpander(Audio102385.this)
				.setName(PLAYLIST_FOLDER + "/" + PLAYLIST_ID)
				.setTracks(Audio102385.this, R.array.Audio102385_track_files,
						R.array.Audio102385_track_titles,
						R.array.Audio102385_track_descriptions,
						R.array.Audio102385_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClass(getClass().getName())
						.build();
				updateListAdapter(lv);
			}
		} else {
			// While the manager is busy, the expandable flags are computed only on a first
			// creation, since on recreation the Bundle values stand; a running expansion shows the
			// refresh spinner, deferred until the menu exists.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio102385_track_types, R.array.Audio102385_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio102385_PlaylistManager.isExpanding(this)) {
				showActionProgress();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, contentLayout);
		WindowHelper.setup(this);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = 
			(AdapterView.AdapterContextMenuInfo)menuInfo;
		// List position plus listOffset gives the playlist index; an invalid index or missing
		// playlist adds no items.
		int playlistIndex = info.position + listOffset;

		if (playlist == null || !playlist.isValidIndex(playlistIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(playlistIndex);
		if (item != null) {
			menu.setHeaderTitle(item.getTitle());
			// Each item stores the list position as its id and a group id for the action;
			// onContextItemSelected reads both back.
			menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs telephony; notification, alarm and share entries depend only on
		// their switches.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (contextShareEnabled) {
			menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}


	/** Constructs a dialog when first needed */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case ABOUT_DIALOG:
			dialog = AboutDialogs.create(Audio102385.this);
			break;
		case TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(Audio102385.this);
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(Audio102385.this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Closing the dialog either way clears the flag, so a saved state does not
					// bring the dialog back.
					showingTrackInfo = false;
				}
			}
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
					)
					.create();
			break;
		case GETTING_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling stops the lookup and drops the pending item, so it is not saved
					// for a restart.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
					}
					pendingItem = null;
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}


	/** Called when creating the option menu the user sees when touching the menu button */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share provider's intent is built once, when the menu is created, from the
		// then-current track.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The default menu is inflated after the screen's own menu, so its items follow.
		inflater.inflate(R.menu.default_options_menu, menu);

		// Keeps the refresh item for the spinner and shows a spinner that was requested before the
		// menu existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showActionProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}


	/** If configuration changes and the old Activity is to be destroyed, referenced
	 * resources need to be shutdown here. */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		// Cancels the lookup so it does not finish for a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		this.audioService = null;

		// Drops the background drawables so the destroyed activity's views are not kept by them.
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}


	@Override
	protected void onListItemClick(ListView list, View view, int position, long rowId) {

		int index = listOffset + position;
		// A negative index, possible only with a negative offset, is ignored.
		if (index >= 0) {
			startTrack(index);
		}

		super.onListItemClick(list, view, position, rowId);
	}


	/** Called if an option menu item is selected */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio102385.this, 
						audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		case R.id.refresh:
			// Stores the list position before asking the manager to rebuild the playlist.
			savePreferences();
			expandPlaylist();
			result = true;
			break;
		case R.id.share:
			Intent i = createShareIntent();
			startActivity(i);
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
			// Selects the row of the track the service plays from this playlist, else tells there is none.
			result = true;
			if (playlist != null) {
				// Jumps only when the service plays this playlist and its current index is valid;
				// the row is the index minus listOffset.
				if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					break;
				}
			}
			Toast.makeText(Audio102385.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:

			break;
		}

		// Items not handled above go to ActionBarHelper and then to the superclass.
		if (!result) {

			if (ActionBarHelper.handleOptionsItem(this, item)) {
				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}


	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// The list position and playback state are written on each pause, so they survive the
		// process being stopped.
		savePreferences();
		retainingConfig = false;
	}


	/** Called just before dialog is shown for the first time and every time after that */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Each section's heading, divider and text are shown only for a non-null, non-empty
			// value and hidden otherwise; the title instead falls back to a no-title string.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (infoTitle != null && infoTitle.length() > 0) {
						textView.setText(infoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoArtist);						
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoAlbum);						
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoYear);						
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog's views are laid out;
						// trackInfoScrollY then restores the reader's place in a long description.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(scrollView.getScrollX(), trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_INFO_DIALOG) {
			// Picks the lookup by track kind: live streams use the shoutcast task, assets an asset
			// task on an opened file descriptor, and other tracks a remote task.
			AudioItem selectedItem = pendingItem;
			if (selectedItem != null) {
				if (selectedItem.getType().isLiveStream()) {
					// When the URI equals lastBadHtml, no task runs and empty metadata is shown at
					// once.
					if (isDifferentFromLastHtml(selectedItem.getUri())) {
						pendingItem = selectedItem;
						ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, selectedItem);
						LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
						infoTask = task;
						task.execute(selectedItem.getUri());
					} else {
						postTrackInfo(selectedItem, TrackMetadata.empty());						
					}
				} else {
					pendingItem = selectedItem;
					TrackInfoCallback4 callback = new TrackInfoCallback4(this, selectedItem);
					// Asset names are relative to the playlist folder, for example folder
					// "Audio102385" and URI "a.mp3" open "Audio102385/a.mp3"; an empty folder
					// leaves the name as it is.
					if (selectedItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String name = selectedItem.getUri();
							// A playlist still loading after a restore is null; its folder is this screen's.
							String folder = playlist != null ? playlist.getFolder() : PLAYLIST_FOLDER;
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							AssetFileDescriptor afd = getAssets().openFd(name);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowTrackRunnable3(this, selectedItem));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						infoTask = task;
						task.execute(selectedItem.getUri());
					}
				}
			} else {
				// With no pending item, for example after a cancel, a runnable is posted instead
				// of starting a lookup.
				if (handler != null) {
					handler.post(new NoTrackInfoRunnable(this));
				}
			}
		}
	}


	/** Called every time the menu button is touched */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entry that matches the stored shuffle mode each time the menu opens.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode currentMode = getRepeatMode();
				MenuItem item;
				int itemId;
				// Maps the stored repeat mode to its submenu entry; an unknown mode checks the off
				// entry.
				switch (currentMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/** Called after onStop() just before activity is starting again */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed: an expanded status re-runs the expansion, a
		// saved status reloads the saved file with a one-day maximum age, and any other status
		// does nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio102385_PlaylistManager.readStatus(Audio102385.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is held until onResume, where it is applied to the ListView.
		listState = savedInstanceState.getParcelable(LIST_STATE);
	}
	
	
	/** Called every time the activity is brought to the front */
	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);		
			listState = null;
		}

		LifecycleHelper.onResume(this);
	}


	/** Marks that the activity is being recreated for a configuration change. */
	@Override
	public Object onRetainNonConfigurationInstance() {

		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}


	/** Called just before onStop(). Stores the list position and the track info state. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The ListView state is saved alongside the track info state that onCreate reads back.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, listState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no offset
		// is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}


	/** Called after onCreate(Bundle) or onRestart() when the activity
	 * is becoming visible to the user. */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);

		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateActionBar(actionBar, themeStyle);

		playerType = PodcastPreferences.getPlaybackMode(this);
		// Binds once per start; the START intent and BIND_AUTO_CREATE create the service if
		// needed.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.audio.action.START", null,
					Audio102385.this, AudioService.class);
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Service broadcasts for state, now-playing text, position, track changes and errors reach
		// the audio service receiver.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.TRACK_CHANGED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio102385_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Results of setting a ringtone arrive on the RINGTONE_SET and ERROR actions of this
		// receiver.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio102385_SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		// The playlist manager's loaded, not-loaded, saved, expanded and error broadcasts reach
		// this receiver.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio102385_PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Starts the seek bar refresh loop for the current service state.
		refreshSeekBar();
	}


	/** The opposite of onStart() and always called to pair it. */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && (!Audio102385_PlaylistManager.isSavingOrExpanding(Audio102385.this))) {
			savePlaylistFile();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the title view makes the next refreshSeekBar read the title from the service
		// again.
		trackTitleView = null;
		seekBar = null;
		// Also clears refreshPending, so a deferred spinner request does not survive the stop.
		hideActionProgress();
		LifecycleHelper.onStop(this);
	}


	@Override
	protected void onUserLeaveHint() {
	}


	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A missing title falls
	 * back to the URI without details, and a null item gives "". A non-empty result is wrapped in
	 * listening_to.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying;

		if (item != null) {
			nowPlaying = item.getTitle();
			if (nowPlaying == null || nowPlaying.length() == 0) {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.getUri();
				} else {
					nowPlaying = "";
				}
			} else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details go in artist, album, year order with empty ones skipped, for example
				// album "B" and year "2001" without artist give "Song (B, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else {
						if (hasAlbum) {
							nowPlaying += album;
							if (hasYear) {
								nowPlaying += ", " + year;
							}
						} else if (hasYear) {
							nowPlaying += year;
						}
					}
					nowPlaying += ")";
				}
				// Items marked for URI sharing get the URI appended after a space.
				if (item.shouldShareUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.getUri();
				}
			}
		} else {
			nowPlaying = "";
		}

		if (nowPlaying.length() > 0) {
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		}

		return nowPlaying;
	}


	private void setRingtone(int index, int type) {
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and telephony for the ringtone type; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem;
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				} else {
					selectedItem = null;
				}
				if (selectedItem != null) {
					if (selectedItem.getType().isLiveStream()) {
						Toast.makeText(Audio102385.this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio102385.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The item, playlist folder and ringtone type go to SetRingtoneService,
						// whose result actions the ringtone receiver registered in onStart listens
						// for.
						Intent intent = new Intent(Audio102385.this, SetRingtoneService.class);
						intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_FOLDER", 
								playlist.getFolder());
						intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio102385.this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio102385.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio102385.this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}


	void updateListAdapter(ListView lv) {
		if (lv != null) {
			// The first call creates the adapter; later calls hand the new playlist to the
			// existing one.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Audio102385.this, playlist, 
						R.layout.audio_list_row_audio102385));
			} else {
				PlaylistAdapter adapter = 
					(PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the stored first row and its top offset, 0 and 0 when nothing was
				// stored.
				int listIndex = prefs.getInt(LIST_INDEX, 0);
				int listTop = prefs.getInt(LIST_TOP, 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			if (needsListSync && (playlist != null) && (audioService != null)) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts track 0 when the service is playing anything, or is paused on another
				// playlist; the flag is cleared in every case once playlist and service both
				// exist.
				if (audioService.isPlaying() || (audioService.isPaused() && !samePlaylist)) {
					startTrack(0);
				}
				needsListSync = false;
			}
		}
	}


	/** Stores the shoutcast metadata of a track for the track info dialog. */
	void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// The empty metadata is compared by identity, so only the shared empty instance counts as
		// no metadata.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// Title, a blank line, then the stream's song, for example "Radio" and "Song" give
				// "Radio", an empty line and "Song" where the line separator is a newline.
				infoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				infoTitle = item.getTitle();
			}
			// Five lines: online when status is non-zero and offline for 0, then current and
			// unique listeners, peak listeners, maximum listeners and bitrate.
			infoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			infoTitle = item.getTitle();
			infoShoutcast = "";
		}
		// Stream info has no artist, album or year, so those dialog sections are hidden.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.getDescription();
	}


	boolean isCached(String uri) {
		// True only with a bound cache service, a non-empty URI and an existing file at the cache
		// path for that URI.
		return cacheService != null && uri != null && uri.length() > 0 &&
				new File(cacheService.getPath(uri)).exists();
	}


	/** Hands the given playlist to the audio service, keeping the service's current track. */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetComparison();
				// When the service playlist does not equal this screen's playlist, the new one is
				// handed over only if it is the same playlist, and the service's current track is
				// carried across.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if newPlaylist holds the service's
					// current item there. Otherwise that item is searched in newPlaylist, first as an
					// item and then by URL.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ((currentIndex == -1) || 
							!AudioItem.isSame(newPlaylist.getItem(currentIndex),  
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that is not valid in the new playlist leaves its own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes the service's playback state before the service receives
				// it.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}


	private void loadPlaylist(long maxAgeMilliSec) {		
		// The manager loads the saved file if it is not older than the given age; its loaded or
		// not-loaded broadcast reaches the playlist receiver.
		Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.action.LOAD", 
				null, Audio102385.this, Audio102385_PlaylistManager.class);
		intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", "Audio102385_playlist.json");
		intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSec);
		startService(intent);
	}


	// Shows the result on the main thread
	void postTrackInfo(final AudioItem selectedItem, final TrackMetadata metadata) {
		// Clearing both first means a saved state taken after the result does not restart the
		// lookup.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new TrackInfoResultRunnable(this, selectedItem, metadata));
		}
	}


	void updateShuffleIcon(PlayOrder playOrder) {

		ImageView icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			// Any order other than shuffle shows the shuffle-off icon.
			switch (playOrder) {
			case SEQUENTIAL:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}


	private void setPlaylistMode(PlayOrder playOrder, String message) {
		// The local playlist is reshuffled when shuffle is chosen; the service's playlist is
		// reshuffled only when its order differs from the local one, or when there is no local
		// playlist.
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(playOrder);
		// The mode name is committed to the shared preferences file read by getPlaylistMode; a
		// null message, as the menu items pass, shows no toast.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, playOrder.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	void updateRepeatIcon(RepeatMode repeatMode) {

		ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (repeatMode) {
			case OFF:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}


	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// Both the service and the local playlist get the mode, and its name is stored for
		// getRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service plays this playlist; for example, with the
		// service playing another list, the play button stays visible.
		boolean show = false;
		if (playing) {
			if (isPlayingPlaylist()) {
				show = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	private boolean isDifferentFromLastHtml(String html) {
		// A null URI counts as not different, so no lookup starts for it.
		return (html != null) && !html.equals(lastBadHtml);
	}


	private void startTrack(int index) {
		if (playlist != null) {
			// The local current index moves even when no playback can start.
			playlist.setCurrentIndex(index);
		}
		AudioItem selectedItem = (AudioItem)getListAdapter().getItem(index);
		if ((selectedItem != null) && (audioService != null)) {
			// The service gets this playlist and a play intent with the index, with auto-resume
			// off.
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio102385.this, 
					audioService.getClass());
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view makes refreshSeekBar take the new title from the service.
			trackTitleView = null;
			// When not yet bound, the same play intent is used to bind; otherwise the seek bar is
			// refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}


	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One toast is created lazily and then reused, so quick toggles update one toast
			// instead of queuing several.
			if (toast == null) {
				toast = Toast.makeText(Audio102385.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}


	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}


	private String getRingtoneTypeName(int type) {
		String result;
		// Callers in this class pass only the three RingtoneManager types; any other value throws.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	final void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	final void expandPlaylist() {
		Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio102385_PlaylistManager.class);
		// The target playlist is built without tracks; the resource array ids in the intent let
		// the manager fill it, and SAVE_AFTER_EXPANDING asks it to write the playlist file.
		Playlist targetPlaylist = new PlaylistExpander(Audio102385.this)
		.setName(PLAYLIST_FOLDER + "/" + PLAYLIST_ID)
		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
		.setPlayOrder(getPlaylistMode())
		.setRepeatMode(getRepeatMode())
		.setOwnerClass(getClass().getName())
		.build();
		// A null build shows an error and re-attaches the adapter to the current playlist instead.
		if (targetPlaylist != null) {
			Audio102385_PlaylistManager.setCurrentPlaylist(targetPlaylist);
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Audio102385_track_files);
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Audio102385_track_titles);
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Audio102385_track_descriptions);
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Audio102385_track_types);
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", "Audio102385_playlist.json");
			intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showActionProgress();
		} else {
			Toast.makeText(Audio102385.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}


	final void setTrackTitle(String text) {
		// The text is kept in statusText so onSaveInstanceState can save it even when no view
		// exists.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}


	final RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			// The preference holds the enum name and defaults to OFF; the fallbacks below are
			// reached only when no preferences object is returned.
			result = RepeatMode.valueOf(prefs.getString(
					REPEAT_MODE, RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.getRepeatMode();
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		return result;
	}


	final PlayOrder getPlaylistMode() {
		PlayOrder result = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			// The preference holds the enum name and defaults to SEQUENTIAL; the fallbacks below
			// apply only without preferences.
			result = PlayOrder.valueOf(prefs.getString(PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlayOrder();
			} else if (audioService != null) {
				result = audioService.getPlayOrder();
			} else {
				result = PlayOrder.SEQUENTIAL;
			}
		}
		return result;
	}


	private void savePreferences() {

		// Stores the first visible row and its top offset, for example row 5 scrolled 12 pixels up
		// is index 5 and top -12, which setSelectionFromTop restores.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX, index);
				editor.putInt(LIST_TOP, top);
				// Playback state and current index are stored only when a playlist exists.
				if (playlist != null) {
					editor.putString(PLAYER_STATE, playlist.getPlaybackState().name());
					editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}


	final boolean isPlayingPlaylist() {
		// True when the service holds this same playlist, whether or not audio is playing.
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			result = playlist.isSamePlaylist(servicePlaylist);
		}
		return result;
	}


	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	private Intent createShareIntent() {
		String nowPlaying = null;
		// A prepared service supplies its now-playing text, wrapped in listening_to unless empty
		// or equal to the no-track string, plus the URI for shareable items; otherwise the
		// playlist's current item is formatted; with neither, the app name is used.
		if ((audioService != null) && audioService.isPrepared()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, trackTitle);
			} else {
				nowPlaying = "";
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.shouldShareUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += currentItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlaying = formatNowPlaying(playlist.getCurrentItem());
		} else {
			nowPlaying = "";
		}
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, 
					ActionBarHelper.getAppName(this, themeStyle));
		}
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return i;
	}


	private void showActionProgress() {
		// Without a refresh item yet, the request is kept in refreshPending and
		// onCreateOptionsMenu shows the spinner once the item exists.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}


	final void hideActionProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}


	/**
	 * refreshSeekBar posts this runnable one second later while playing, so the bar updates every
	 * second and stops once playback stops.
	 */
	Runnable progressUpdater = new Runnable() {
		public void run() {
			refreshSeekBar();
		}
	};

	ProgressHelper progressHelper = new ProgressHelper(new BlinkRunnable7(this));

	final void refreshSeekBar() {
		// The seek bar is looked up on each refresh, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only when the service plays this playlist; an unprepared track
			// shows progress 0.
			if ((audioService != null) && (isPlayingPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A cleared title view makes the title come from the service's now-playing
					// text.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seek = audioService.getCurrentPosition();
					// A position or duration of -1 shows "0:00".
					if (seek != -1) {
						seekBar.setProgress(seek);
						setCurrentTime(TimeFormatter.format(seek));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each refresh, and the play and pause buttons
				// follow the service's playing state.
				seekBar.setOnSeekBarChangeListener(new TrackSeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	final void savePlaylistFile() {
		Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.action.SAVE", null, 
				Audio102385.this, Audio102385_PlaylistManager.class);
		intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", "Audio102385_playlist.json");
		// The manager receives the playlist through the static setter before the SAVE intent
		// starts it.
		Audio102385_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
