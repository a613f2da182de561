/*
 * Shows one fixed playlist of audio tracks as a list with player controls, and drives playback
 * through a bound AudioService. The list comes from one of three sources: built directly from
 * resource arrays, or loaded, expanded and saved by the Audio102384_PlaylistManager service, which
 * reports back through broadcasts. Receivers for player, ringtone and playlist-manager broadcasts
 * are registered in onStart, and onStop unregisters them and unbinds. Shuffle and repeat choices
 * are kept in a shared preferences file and pushed to both the activity's list and the service's
 * list. Context-menu actions set ringtones, share, download or delete cached copies, or open a
 * track-info dialog that fills itself from an asynchronous lookup task.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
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
 * Activity for one playlist screen; it handles its own control-button clicks, so every button and
 * indicator box in onCreate points its click listener here.
 */
public class Audio102384 extends SherlockListActivity implements
 android.view.View.OnClickListener {

 /**
  * Static, so every instance shares one helper; onCreate asks it whether the action bar should
  * show home-as-up for the "classic" style.
  */
 private static HomeAsUpHelper styleHelper = new HomeAsUpHelper();

 static boolean autoResume = true;

 /**
  * -1 means not yet resolved; onCreate fills it from ActionBarHelper.getActivityIndex only while
  * it is still -1, and it selects the action-bar theme and the app name used in share text.
  */
 int themeId = -1;

 boolean cacheServiceBound;

 /**
  * These flags gate the ringtone, notification, alarm and share entries in both
  * onCreateContextMenu and onContextItemSelected; shareProviderEnabled decides whether the options
  * menu keeps its share action.
  */
 private boolean ringtoneEnabled = true;

 private boolean notificationEnabled = true;

 private boolean alarmEnabled = true;

 private boolean shareEnabled = true;

 private boolean shareProviderEnabled = true;

 boolean blinkVisible = false;

 /**
  * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null; it is
  * kept across recreation under "NeedRefreshAction".
  */
 private boolean needRefreshAction;

 /**
  * True when the playlist goes through the playlist manager: onStop then saves it and onRestart
  * reloads or re-expands it. Kept under "PlaylistIsExpandable".
  */
 private boolean playlistExpandable;

 private boolean retainingConfig;

 /**
  * Set when refresh progress is asked for before the options menu exists; onCreateOptionsMenu
  * shows the progress once the refresh item is found. Kept under "StartProgressWhenActionReady".
  */
 private boolean refreshPending;

 private MenuItem refreshMenuItem;

 /**
  * List scroll state saved by onSaveInstanceState or restored by onRestoreInstanceState; onResume
  * applies it once and then clears it.
  */
 private Parcelable savedListState;

 /**
  * The activity's own list; it stays null while the playlist manager is still loading, so most
  * uses check it first.
  */
 Playlist playlist;

 /**
  * Refreshed from PodcastPreferences on every onStart.
  */
 private PlaybackMode playbackMode = PlaybackMode.STREAM;

 /**
  * Null until the service connection supplies it and again after onDestroy; callers check it
  * before sending play, pause or stop intents.
  */
 AudioService audioService;

 /**
  * When this is null, download and delete requests go to AudioCacheService as started-service
  * intents instead of direct calls.
  */
 AudioCacheService cacheService;

 private Audio102384_AudioServiceReceiver audioServiceReceiver;

 private Audio102384_SetRingtoneReceiver setRingtoneReceiver;

 private Audio102384_PlaylistManagerReceiver playlistManagerReceiver;

 /**
  * Text shown in the track-info dialog (dialog 2). fillTrackInfo sets it, onPrepareDialog shows
  * it, and it is saved and restored across recreation under the "TrackInfo…" keys.
  */
 int trackInfoScrollY;

 String trackInfoTitle;

 String trackInfoAlbum;

 String trackInfoArtist;

 String trackInfoYear;

 String trackInfoShoutcast;

 String trackInfoDescription;

 /**
  * One Toast is reused, so a new message replaces the one on screen instead of queueing behind it.
  */
 private Toast toast = null;

 /**
  * Last stream URL whose status page a LocalTrackInfoTask failed to read; isNewHtml skips a repeat lookup of it.
  * It is kept across recreation under "LastBad7Html".
  */
 volatile String lastBadHtml;

 /**
  * Display rotation read at the end of onCreate; -1 until then.
  */
 private int lastRotation = -1;

 /**
  * Added to adapter positions to get playlist indices, and subtracted again when the list is
  * scrolled to a playlist index.
  */
 private int listOffset;

 /**
  * Last text passed to setTrackTitle; it is saved under "StatusText" and written back to the title
  * view in onCreate.
  */
 String statusText;

 AudioCache audioCache;

 /**
  * One-shot flag that refreshListAdapter consumes: while it is set, the next adapter refresh may
  * start track 0.
  */
 boolean showingRefreshed;

 private android.os.AsyncTask<?, ?, ?> infoTask;

 /**
  * Track-info lookup started by onPrepareDialog for dialog 3; showTrackInfo clears it when a
  * result arrives, and onDestroy cancels it.
  */
 MetadataTask pendingTask;

 /**
  * Item whose info dialog 3 is fetching; it is kept under "GettingTrackInfo" so a recreated
  * activity reopens the lookup.
  */
 AudioItem pendingItem;

 /**
  * serviceBound records that the audio service is bound. bindRequested blocks a second bindService
  * call while one is pending, and onStop clears both after unbinding.
  */
 boolean serviceBound = false;

 private boolean bindRequested = false;

 private ServiceConnection audioConnection = new AudioServiceConnectionAlt(this);

 private ServiceConnection cacheConnection = new CacheServiceConnectionAlt(this);

 /**
  * Helper built around a blink runnable that toggles blinkVisible through this activity.
  */
 ProgressHelper progressHelper = new ProgressHelper(
  new BlinkRunnableAlt(this));

 /**
  * Cached views are looked up lazily and set back to null when they must be looked up again, such
  * as after onStop.
  */
 TextView timeCurrentView;

 private TextView timeTotalView;

 private TextView trackTitleView;

 private ImageView artView;

 private final Handler handler = new Handler();

 SeekBar seekBar;

 private View trackInfoView;

 boolean showingTrackInfo;

 private ImageButton playButton;

 private ImageButton pauseButton;

 /**
  * Posted on the seek bar with a one-second delay from refreshPlayerControls while the service is
  * playing.
  */
 Runnable progressUpdater = new ProgressUpdaterAlt(this);

 /**
  * Shows pause only when isPlaying is true and the service is playing this activity's playlist;
  * otherwise shows play. Both buttons are looked up once and cached, and a missing view is
  * skipped.
  */
 void updatePlayPauseButtons(boolean isPlaying) {
  // Pause is shown only when playback belongs to this activity's playlist; playback of another
  // playlist still shows play here.
  boolean showPause = (isPlaying && isPlayingPlaylist());
  if (playButton == null) {
   playButton = (ImageButton) findViewById(R.id.play);
  }
  if (playButton != null) {
   if (showPause) {
    playButton.setVisibility(View.GONE);
   } else {
    playButton.setVisibility(View.VISIBLE);
   }
  }

  if (pauseButton == null) {
   pauseButton = (ImageButton) findViewById(R.id.pause);
  }
  if (pauseButton != null) {
   if (showPause) {
    pauseButton.setVisibility(View.VISIBLE);
   } else {
    pauseButton.setVisibility(View.GONE);
   }
  }
 }

 /**
  * False for a null URL or for the one recorded in lastBadHtml; any other URL counts as new.
  */
 boolean isNewHtml(final String url) {
  return (url != null) && (!url.equals(lastBadHtml));
 }

 /**
  * Starts playback at a playlist index. The index is stored in the local list, the list is pushed
  * to the service, and a play intent carries the index. If the service is not bound yet, the same
  * intent is used to bind it; otherwise the controls are refreshed now. With no service connected,
  * only the local index changes.
  */
 void playTrackAt(int position) {
  if (playlist != null) {
   playlist.setCurrentIndex(position);
  }
  final AudioItem item = (AudioItem) getListAdapter().getItem(position);
  if (item != null) {
   if (audioService != null) {
    audioService.setPlaylist(playlist);
    audioService.refreshPlaylist();
    // Auto-resume is turned off before the explicit play request.
    audioService.setAutoResume(false);
    final Intent playIntent = new Intent(audioService.getPlayAction(), null,
     Audio102384.this, audioService.getClass());
    playIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", position);
    startService(playIntent);

    // Dropping the cached title view makes refreshPlayerControls look it up again and write the
    // new now-playing text, because it sets the title only while the view is null.
    trackTitleView = null;
    if (!serviceBound) {
     bindRequested = true;
     bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
    } else {
     refreshPlayerControls();
    }

   }
  }
 }

 private void showToast(final String text) {
  // Null or empty text shows nothing.
  if ((text != null) && (text.length() > 0)) {
   if (toast == null) {
    toast = Toast.makeText(Audio102384.this, "", Toast.LENGTH_SHORT);
   }
   if (toast != null) {
    toast.setText(text);
    toast.show();
   }
  }
 }

 /**
  * Creates the adapter on first use and afterwards only swaps in the current playlist. It restores
  * the scroll position that savePosition stored, then may start playback once after a refresh. A
  * null list view does nothing.
  */
 void refreshListAdapter(final ListView listView) {
  if (listView != null) {
   if (getListAdapter() == null) {
    setListAdapter(new PlaylistAdapter(
     Audio102384.this, playlist,
     R.layout.audio_list_row_audio102384));
   } else {
    final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
    if (adapter != null) {
     adapter.setPlaylist(playlist);
    }
   }
   // "listIndex" and "listTop" are the first visible row and its pixel offset; both default to 0,
   // which is the top of the list.
   final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
   if (prefs != null) {
    final int index = prefs.getInt("listIndex", 0);
    final int top = prefs.getInt("listTop", 0);
    getListView().setSelectionFromTop(index, top);
   }
   // After a refresh, starts track 0 when the service is idle, or stopped on some other playlist.
   // The flag is cleared so this runs once per refresh.
   if (showingRefreshed && (playlist != null) && (audioService != null)) {
    boolean isThisPlaylist = playlist.isSamePlaylist(audioService
     .getPlaylist());
    // For example, a service stopped on this same playlist is left alone, while one stopped on
    // another playlist switches to this list's first track.
    if (audioService.isIdle()
      || ((audioService.isStopped()) && (!isThisPlaylist))) {
     playTrackAt(0);
    }
    showingRefreshed = false;
   }
  }
 }

 /**
  * The text is stored in statusText even when the title view cannot be found, so it survives
  * recreation.
  */
 final void setTrackTitle(final String status) {
  statusText = status;
  if (trackTitleView == null) {
   trackTitleView = (TextView) findViewById(R.id.track_title);
  }

  if (trackTitleView != null) {
   trackTitleView.setText(status);
  }
 }

 private void setTotalTime(final String time) {
  if (timeTotalView == null) {
   timeTotalView = (TextView) findViewById(R.id.time_total);
  }
  if (timeTotalView != null) {
   timeTotalView.setText(time);
  }
 }

 final void setCurrentTime(final String time) {
  if (timeCurrentView == null) {
   timeCurrentView = (TextView) findViewById(R.id.time_current);
  }
  if (timeCurrentView != null) {
   timeCurrentView.setText(time);
  }
 }

 /**
  * Redraws the seek bar, times and play/pause buttons from the service. The seek bar is looked up
  * on every call. It is enabled only while the service is playing this activity's playlist, and
  * its maximum is the service's duration in milliseconds, so progress and position share one
  * scale.
  */
 final void refreshPlayerControls() {
  seekBar = (SeekBar) findViewById(R.id.seekbar);
  if (seekBar != null) {
   if ((audioService != null) && (isPlayingPlaylist())) {
    seekBar.setEnabled(true);
    if (audioService.isPrepared()) {
     seekBar.setMax(audioService.getDuration());
     if (trackTitleView == null) {
      setTrackTitle(audioService.getNowPlayingText());
     }
     // The service returns -1 for an unknown position or duration; both then show "0:00". millis
     // holds the position first and then the duration.
     int millis = audioService.getCurrentPosition();
     if (millis != -1) {
      seekBar.setProgress(millis);
      setCurrentTime(TimeFormatter
       .format(millis));
     } else {
      seekBar.setProgress(0);
      setCurrentTime("0:00");
     }
     millis = audioService.getDuration();
     if (millis != -1) {
      setTotalTime(TimeFormatter
       .format(millis));
     } else {
      setTotalTime("0:00");
     }
     // The next progress update is scheduled only while playing, so a paused or stopped track
     // leaves the bar where it is.
     if (audioService.isPlaying()) {
      seekBar.postDelayed(progressUpdater, 1000);
     }
    } else {
     seekBar.setProgress(0);
    }
    // A new listener is attached on each refresh and replaces the previous one.
    seekBar.setOnSeekBarChangeListener(new ProgressSeekListenerAlt(this));
    updatePlayPauseButtons(audioService.isPlaying());

   } else {
    seekBar.setEnabled(false);
   }
  }
 }

 /**
  * Null-safe: false with no service or no local list, and otherwise true only when the service
  * holds a list that isSamePlaylist accepts.
  */
 final boolean isPlayingPlaylist() {
  return ((audioService != null) && (playlist != null) && (playlist
   .isSamePlaylist(audioService.getPlaylist())));
 }

 /**
  * Treats the device as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
  * manager also counts as a phone.
  */
 private boolean hasPhoneService() {
  boolean result = true;
  final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
  if ((manager != null) && (manager.getPhoneType() == TelephonyManager
   .PHONE_TYPE_NONE)) {
   result = false;
  }
  return result;
 }

 /**
  * Only the three RingtoneManager types here have names; any other value throws
  * IllegalArgumentException, so callers pass only these constants.
  */
 private String ringtoneTypeName(int type) {
  String result = null;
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
   throw new IllegalArgumentException(
    "Invalid type: " + type);
  }
  return result;
 }

 /**
  * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the item
  * is not a live stream, and a ringtone also needs phone service. Each failure shows its own
  * toast. On success the item, playlist folder and type go to SetRingtoneService, whose
  * RINGTONE_SET or ERROR broadcasts reach setRingtoneReceiver.
  */
 private void setAsRingtone(final int position, final int type) {
  if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
   if (playlist != null) {
    AudioItem source = null;
    if (playlist.isValidIndex(position)) {
     source = playlist.getItem(position);
    }
    if (source != null) {
     if (source.getType().isLiveStream()) {
      Toast.makeText(this,
       getString(
        R.string.unable_to_set_live_stream,
        ringtoneTypeName(type)),
       Toast.LENGTH_LONG).show();
     } else {
      if ((!hasPhoneService())
        && (type == RingtoneManager.TYPE_RINGTONE)) {
       Toast.makeText(this,
        R.string.unable_to_set_ringtone_on_wifi,
        Toast.LENGTH_LONG).show();
      } else {
       final Intent intent = new Intent(Audio102384.this,
        SetRingtoneService.class);
       intent.putExtra(
        "net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_ITEM",
        source);
       intent.putExtra(
        "net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_FOLDER",
        playlist.getFolder());
       intent.putExtra(
        "net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_TYPE",
        type);
       startService(intent);
      }
     }
    } else {
     Toast.makeText(this,
      R.string.error_could_not_get_selected_item,
      Toast.LENGTH_LONG).show();
    }
   } else {
    Toast.makeText(this, R.string.error_no_playlist,
     Toast.LENGTH_LONG).show();
   }
  } else {
   Toast.makeText(
    this,
    getString(
     R.string.unable_to_set_no_external_storage,
     ringtoneTypeName(type)),
    Toast.LENGTH_LONG).show();
  }
 }

 /**
  * Reads the mode that setRepeatMode persists, defaulting to OFF. Enum.valueOf never returns null
  * and throws on an unknown name, so the fallback chain below runs only when the preferences
  * object is null.
  */
 final RepeatMode getRepeatMode() {
  RepeatMode result = null;
  final SharedPreferences prefs = getSharedPreferences(
   "net.ixvoro.abuhanzalah.chilat.AudioActivity", Context.MODE_PRIVATE);
  if (prefs != null) {
   result = RepeatMode.valueOf(prefs.getString(
    "REPEAT_MODE",
    RepeatMode.OFF.name()));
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

 /**
  * Same scheme as getRepeatMode: the stored name defaults to SEQUENTIAL, and the playlist, service
  * and constant fallbacks apply only when preferences are unavailable.
  */
 final PlayOrder getPlaylistMode() {
  PlayOrder result = null;
  final SharedPreferences prefs = getSharedPreferences(
   "net.ixvoro.abuhanzalah.chilat.AudioActivity", Context.MODE_PRIVATE);
  if (prefs != null) {
   result = PlayOrder.valueOf(prefs.getString(
    "PLAYLIST_MODE",
    PlayOrder.SEQUENTIAL.name()));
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

 /**
  * Before the options menu exists there is no item to put the spinner on, so the request is parked
  * in refreshPending for onCreateOptionsMenu.
  */
 private void showRefreshProgress() {
  if (refreshMenuItem != null) {
   refreshMenuItem
    .setActionView(R.layout.actionbar_indeterminate_progress);
   refreshPending = false;
  } else {
   refreshPending = true;
  }
 }

 /**
  * The pending flag is cleared even when there is no menu item, so a later menu creation does not
  * show stale progress.
  */
 final void hideRefreshProgress() {
  if (refreshMenuItem != null) {
   refreshMenuItem.setActionView(null);
  }
  refreshPending = false;
 }

 /**
  * Any mode other than SHUFFLE shows the off icon.
  */
 void updateShuffleIndicator(final PlayOrder mode) {
  final ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
  if (indicator != null) {
   switch (mode) {
   case SEQUENTIAL:
    indicator
     .setImageDrawable(getResources()
      .getDrawable(
       R.drawable.ic_indicator_shuffle_off));
    break;
   case SHUFFLE:
    indicator
     .setImageDrawable(getResources()
      .getDrawable(
       R.drawable.ic_indicator_shuffle_on));
    break;
   default:
    indicator
     .setImageDrawable(getResources()
      .getDrawable(
       R.drawable.ic_indicator_shuffle_off));
   }
  }
 }

 /**
  * Applies a play order everywhere it lives: the activity's list (shuffled when SHUFFLE), the
  * service's list, the indicator and the shared preferences read by getPlaylistMode. A non-empty
  * message is then toasted.
  */
 private void setPlaylistMode(final PlayOrder mode, final String message) {
  if (playlist != null) {
   playlist.setPlayOrder(mode);
   if (mode == PlayOrder.SHUFFLE) {
    playlist.shuffle();
   }
  }
  // The service's list can differ from the activity's when the service is playing another
  // playlist, so it is updated separately.
  final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
  if (serviceList != null) {
   serviceList.setPlayOrder(mode);
   // The service list is not reshuffled when hasSameOrder reports true for the activity list.
   // With no activity list it is always shuffled.
   if ((mode == PlayOrder.SHUFFLE)
     && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
    serviceList.shuffle();
   }
  }
  updateShuffleIndicator(mode);
  final SharedPreferences prefs = getSharedPreferences(
   "net.ixvoro.abuhanzalah.chilat.AudioActivity", Context.MODE_PRIVATE);
  if (prefs != null) {
   final Editor editor = prefs.edit();
   if (editor != null) {
    editor.putString("PLAYLIST_MODE", mode.name());
    editor.commit();
   }
  }
  if ((message != null) && (message.length() > 0)) {
   showToast(message);
  }
 }

 /**
  * Any mode other than ONE_TRACK or ALL_TRACKS shows the off icon.
  */
 void updateRepeatIndicator(final RepeatMode mode) {
  final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
  if (indicator != null) {
   switch (mode) {
   case OFF:
    indicator.setImageDrawable(getResources()
     .getDrawable(
      R.drawable.ic_indicator_repeat_off));
    break;
   case ONE_TRACK:
    indicator.setImageDrawable(getResources()
     .getDrawable(
      R.drawable.ic_indicator_repeat_one));
    break;
   case ALL_TRACKS:
    indicator.setImageDrawable(getResources()
     .getDrawable(
      R.drawable.ic_indicator_repeat_all));
    break;
   default:
    indicator.setImageDrawable(getResources()
     .getDrawable(
      R.drawable.ic_indicator_repeat_off));
   }
  }
 }

 /**
  * Pushes the mode to the service and the local list, updates the indicator, persists it under
  * "REPEAT_MODE" for getRepeatMode, and toasts a non-empty message.
  */
 private void setRepeatMode(final RepeatMode mode, final String message) {
  if (audioService != null) {
   audioService.setRepeatMode(mode);
  }
  if (playlist != null) {
   playlist.setRepeatMode(mode);
  }
  updateRepeatIndicator(mode);
  final SharedPreferences prefs = getSharedPreferences(
   "net.ixvoro.abuhanzalah.chilat.AudioActivity", Context.MODE_PRIVATE);
  if (prefs != null) {
   final Editor editor = prefs.edit();
   if (editor != null) {
    editor.putString("REPEAT_MODE", mode.name());
    editor.commit();
   }
  }
  if ((message != null) && (message.length() > 0)) {
   showToast(message);
  }
 }

 /**
  * The list is handed over through the static setCurrentPlaylist before the SAVE intent is
  * started; the outcome comes back as a PLAYLIST_SAVED or ERROR broadcast to
  * playlistManagerReceiver.
  */
 final void savePlaylist() {
  final Intent intent = new Intent(
   "net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.action.SAVE", null,
   this, Audio102384_PlaylistManager.class);
  intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME",
   "Audio102384_playlist.json");
  Audio102384_PlaylistManager.setCurrentPlaylist(playlist);
  startService(intent);
 }

 /**
  * maxAge is in milliseconds: onCreate passes one day, or 0 while track-info state is being
  * restored, and onRestart passes one day. The result arrives as PLAYLIST_LOADED or
  * PLAYLIST_NOT_LOADED.
  */
 private void loadPlaylist(long maxAge) {
  final Intent intent = new Intent(
   "net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.action.LOAD", null,
   this, Audio102384_PlaylistManager.class);
  intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME",
   "Audio102384_playlist.json");
  intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
  startService(intent);
 }

 /**
  * Builds an empty list that carries the current play order, repeat mode and owner, and registers
  * it with the manager. The track resources are passed by id in the EXPAND intent, and the manager
  * saves the result when expansion finishes. If the build fails, the current list is redisplayed
  * and a toast is shown.
  */
 final void expandPlaylist() {
  final Intent scanIntent = new Intent(
   "net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.action.EXPAND", null,
   getApplicationContext(), Audio102384_PlaylistManager.class);
  final PlaylistExpander expander = new PlaylistExpander(this)
   .setName("Audio102384/playlist_549214_530269_102384")
   .setLoadMode(PlaylistLoadMode.AUTOMATIC)
   .setPlayOrder(getPlaylistMode())
   .setRepeatMode(getRepeatMode())
   .setOwnerClass(getClass().getName());
  final Playlist newList = expander.build();
  if (newList != null) {
   Audio102384_PlaylistManager.setCurrentPlaylist(newList);
   scanIntent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILES_RES_ID",
    R.array.Audio102384_track_files);
   scanIntent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TITLES_RES_ID",
    R.array.Audio102384_track_titles);
   scanIntent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    R.array.Audio102384_track_descriptions);
   scanIntent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    R.array.Audio102384_track_types);
   scanIntent
    .putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME",
     "Audio102384_playlist.json");
   scanIntent.putExtra(
    "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
   startService(scanIntent);
   // The spinner stays until hideRefreshProgress is called, for example in onStop.
   showRefreshProgress();
  } else {
   Toast.makeText(this, R.string.unable_to_expand_playlist,
    Toast.LENGTH_LONG).show();
   refreshListAdapter(getListView());
  }
 }

 /**
  * Stores what refreshListAdapter restores: the first visible row and its child's top in pixels,
  * which is negative when the row is partly scrolled off. It also stores the playlist's playback
  * state name and current index when a list exists.
  */
 private void savePosition() {
  final ListView view = getListView();
  final int position = view.getFirstVisiblePosition();
  View firstChild = view.getChildAt(0);
  final int offset = firstChild == null ? 0 : firstChild
   .getTop();
  final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
  if (prefs != null) {
   final Editor prefsEditor = prefs.edit();
   if (prefsEditor != null) {
    prefsEditor.putInt("listIndex", position);
    prefsEditor.putInt("listTop", offset);
    if (playlist != null) {
     prefsEditor.putString(
      "playerState", playlist.getPlaybackState()
       .name());
     prefsEditor.putInt("currentTrack",
      playlist.getCurrentIndex());
    }
    prefsEditor.commit();
   }
  }
 }

 /**
  * Share text comes from the first source that yields something: the service's now-playing text
  * plus the item URI when the item allows sharing it, or describeItem for the local current track,
  * or else "listening to" with the app name.
  */
 private Intent createShareIntent() {
  String shareText = "";
  if ((audioService != null) && (audioService.isPrepared())) {
   final String track = audioService.getNowPlayingText();
   // The placeholder no_track text is not shared, so an idle player falls through to the URI or
   // the app-name fallback.
   if ((track != null) && (track.length() > 0)
     && (!track.equals(getString(R.string.no_track)))) {
    shareText = getString(R.string.listening_to, track);
   }
   AudioItem item = audioService.getCurrentItem();
   if ((item != null) && (item.shouldShareUri())) {
    if (shareText.length() > 0) {
     shareText += " ";
    }
    shareText = shareText + item.getUri();
   }
  } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
   shareText = describeItem(playlist.getCurrentItem());
  }
  if (shareText.length() == 0) {
   shareText = getString(R.string.listening_to,
    ActionBarHelper.getAppName(this, themeId));
  }
  Intent shareIntent = new Intent(Intent.ACTION_SEND);
  shareIntent.setType("text/plain");
  shareIntent.putExtra(Intent.EXTRA_TEXT,
   shareText);
  return shareIntent;
 }

 /**
  * Fills the track-info dialog fields. The metadata is compared by identity with
  * TrackMetadata.empty(). For metadata with song title "Song" on item "Item", the title becomes
  * "Item", a blank line, then "Song". A non-zero status reads as online.
  */
 void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
  if ((metadata != null) && (metadata != TrackMetadata.empty())) {
   final String separator = System.getProperty("line.separator");
   if (metadata.getSongTitle().length() > 0) {
    trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
   } else {
    trackInfoTitle = item.getTitle();
   }
   trackInfoShoutcast = new StringBuilder()
    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
     : getString(R.string.metadata_status_offline))
    .append(separator)
    .append(getString(R.string.metadata_current_listeners,
     metadata.getCurrentListeners(), metadata.getUniqueListeners()))
    .append(separator)
    .append(getString(R.string.metadata_peak_listeners,
     metadata.getPeakListeners()))
    .append(separator)
    .append(getString(R.string.metadata_max_listeners,
     metadata.getMaxListeners()))
    .append(separator)
    .append(getString(R.string.metadata_bitrate,
     metadata.getBitrate()))
    .toString();
  } else {
   trackInfoTitle = item.getTitle();
   trackInfoShoutcast = "";
  }
  // Artist, album and year are always cleared, so onPrepareDialog hides those rows for every item.
  trackInfoArtist = "";
  trackInfoAlbum = "";
  trackInfoYear = "";
  trackInfoDescription = item.getDescription();
 }

 /**
  * True only with a bound cache service, a non-empty URI and an existing file at the cache path
  * that service maps the URI to.
  */
 boolean isCached(final String uri) {
  return (cacheService != null) && (uri != null) && (uri.length() > 0)
   && new File(cacheService.getPath(uri)).exists();
 }

 /**
  * Hands a freshly loaded list to the service. If the service holds a different playlist
  * altogether, it returns without touching the service. When the service's list is not equal to
  * the activity's, the current track is carried over by index. The playback state is copied from
  * the service, then the new list is installed.
  */
 void syncServicePlaylist(final Playlist newList) {
  if ((audioService != null) && (newList != null)) {
   final Playlist serviceList = audioService.getPlaylist();
   if (serviceList != null) {
    // Playlist.resetComparison is called right before each isEqualTo comparison.
    Playlist.resetComparison();
    if (!serviceList.isEqualTo(playlist)) {
     if (!serviceList.isSamePlaylist(newList)) {
      return;
     }
     // Select the track the service is on in the new list.
     int index = serviceList.getCurrentIndex();
     // The service's index is trusted only if the new list holds the service's current item there.
     // Otherwise the new list is searched by item, then by URI. An index that is not found is
     // never applied.
     if ((index == -1)
       || !AudioItem.isSame(newList.getItem(index), audioService.getCurrentItem())) {
      final AudioItem current = audioService.getCurrentItem();
      if (current != null) {
       index = newList.indexOf(current);
       if (index == -1) {
        index = newList.indexOfUri(current.getUri());
       }
      } else {
       index = -1;
      }
     }
     if (newList.isValidIndex(index)) {
      newList.setCurrentIndex(index);
     }
    }
    newList.setPlaybackState(audioService.getState());
   }
   // With a null service list, the new list is installed without index or state mapping.
   audioService.setPlaylist(newList);
   audioService.refreshPlaylist();
  }
 }

 @Override
 protected void onActivityResult(final int requestCode,
  final int resultCode,
  final Intent data) {
  super.onActivityResult(requestCode, resultCode, data);
 }

 @Override
 public void onBackPressed() {
  // LifecycleHelper sees the back press before the activity starts finishing.
  LifecycleHelper.onBackPressed(this);
  super.onBackPressed();
 }

 /**
  * Play sends the local current index, or 0 with no playlist, and player type 0. Previous and next
  * go to the service only when it plays this playlist; otherwise they move the local selection and
  * redraw the rows. The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
  */
 public void onClick(final View v) {
  if (v != null) {
   final int id = v.getId();
   if (id == R.id.play) {
    if (audioService != null) {
     audioService.setPlaylist(playlist);
     audioService.refreshPlaylist();
     final Intent playIntent = new Intent(
      audioService.getPlayAction(), null, this,
      audioService.getClass());
     playIntent
      .putExtra(
       "net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX",
       playlist != null ? playlist
        .getCurrentIndex()
        : 0);
     playIntent.putExtra(
      "net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE",
      0);
     startService(playIntent);
    }
   } else if (id == R.id.pause) {
    if (audioService != null) {
     final Intent pauseIntent = new Intent(
      audioService.getPauseAction(), null, this,
      audioService.getClass());
     startService(pauseIntent);
    }
   } else if (id == R.id.stop) {
    if (audioService != null) {
     final Intent stopIntent = new Intent(
      audioService.getStopAction(), null, this,
      audioService.getClass());
     startService(stopIntent);
    }
   } else if (id == R.id.prev) {
    if (isPlayingPlaylist()) {
     final Intent prevIntent = new Intent(
      audioService.getPreviousAction(), null, this,
      audioService.getClass());
     startService(prevIntent);
    } else if (playlist != null) {
     playlist.previous();
     final BaseAdapter adapter = (BaseAdapter) getListAdapter();
     if (adapter != null) {
      adapter.notifyDataSetChanged();
     }
    } else {
     Toast.makeText(this, R.string.error_no_playlist,
      Toast.LENGTH_LONG).show();
    }
   } else if (id == R.id.next) {
    if (isPlayingPlaylist()) {
     final Intent nextIntent = new Intent(
      audioService.getNextAction(), null, this,
      audioService.getClass());
     startService(nextIntent);
    } else if (playlist != null) {
     playlist.next(AdvanceMode.MANUAL);
     final BaseAdapter adapter = (BaseAdapter) getListAdapter();
     if (adapter != null) {
      adapter.notifyDataSetChanged();
     }
    } else {
     Toast.makeText(this, R.string.error_no_playlist,
      Toast.LENGTH_LONG).show();
    }
   } else if (id == R.id.indicator_shuffle_box) {
    if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
     setPlaylistMode(PlayOrder.SHUFFLE,
      getString(R.string.audio_shuffle_is_on));
    } else {
     setPlaylistMode(PlayOrder.SEQUENTIAL,
      getString(R.string.audio_shuffle_is_off));
    }
   } else if (id == R.id.indicator_repeat_box) {
    final RepeatMode mode = getRepeatMode();
    switch (mode) {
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
    }
   }
  }
 }

 /**
  * The item id is the adapter position that onCreateContextMenu stored, so listOffset is added to
  * get the playlist index, and the group id picks the action. An id of -1 and unknown groups go to
  * the superclass.
  */
 @Override
 public boolean onContextItemSelected(android.view.MenuItem item) {
  boolean handled = true;
  final int menuPosition = item.getItemId();
  if (menuPosition != -1) {
   final int position = listOffset + menuPosition;
   switch (item.getGroupId()) {
   case 1: // ringtone
    if (ringtoneEnabled) {
     setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
    }
    break;
   case 2: // notification sound
    if (notificationEnabled) {
     setAsRingtone(position,
      RingtoneManager.TYPE_NOTIFICATION);
    }
    break;
   case 3: // alarm sound
    if (alarmEnabled) {
     setAsRingtone(position, RingtoneManager.TYPE_ALARM);
    }
    break;
   case 4: // share
    if (shareEnabled) {
     Intent shareIntent = null;
     if (playlist != null) {
      final AudioItem source = playlist
       .getItem(position);
      if (source != null) {
       String shareText = describeItem(source);
       if (shareText.length() == 0) {
        shareText = getString(
         R.string.listening_to,
         ActionBarHelper
          .getAppName(this,
           themeId));
       }
       shareIntent = new Intent(Intent.ACTION_SEND);
       shareIntent.setType("text/plain");
       shareIntent.putExtra(
        Intent.EXTRA_TEXT, shareText);
      } else {
       Toast.makeText(
        this,
        R.string.error_could_not_get_selected_item,
        Toast.LENGTH_LONG).show();
      }
     } else {
      Toast.makeText(this, R.string.error_no_playlist,
       Toast.LENGTH_LONG).show();
     }
     if (shareIntent != null) {
      startActivity(shareIntent);
     }
    }
    break;
   // Stores the item and opens progress dialog 3, whose onPrepareDialog starts the lookup.
   case 6: // track info
    if (playlist != null) {
     final AudioItem source = playlist.getItem(position);
     if (source != null) {
      final boolean isLive = source.getType().isLiveStream();
      pendingItem = source;
      showDialog(3);
     }
    }
    break;
   // Groups 14 and 15 both start playback at the chosen row.
   case 14:
    playTrackAt(position);
    break;
   case 15:
    playTrackAt(position);
    break;
   // Pause and stop act only when the row is the current track of the playlist the service is
   // playing; any other row is ignored.
   case 16: // pause
    if (audioService != null) {
     boolean pauseMine = false;
     if ((playlist != null) && (playlist
      .isSamePlaylist(audioService.getPlaylist()))
       && (playlist.isCurrentIndex(position))) {
      pauseMine = true;
     }
     if (pauseMine) {
      audioService.refreshPlaylist();
      audioService.setAutoResume(false);
      final Intent pauseIntent = new Intent(
       audioService.getPauseAction(), null, this,
       audioService.getClass());
      startService(pauseIntent);
     }
    }
    break;
   case 17: // stop
    if (audioService != null) {
     boolean stopMine = false;
     if ((playlist != null) && (playlist
      .isSamePlaylist(audioService.getPlaylist()))
       && (playlist.isCurrentIndex(position))) {
      stopMine = true;
     }
     if (stopMine) {
      audioService.refreshPlaylist();
      audioService.setAutoResume(false);
      final Intent stopIntent = new Intent(
       audioService.getStopAction(), null, this,
       audioService.getClass());
      startService(stopIntent);
     }
    }
    break;
   // For the row now playing, this seeks to 0 and resets the cache progress. For other rows, only
   // the cache progress is reset, and only with a bound cache service. The rows are redrawn
   // whenever a reset happened.
   case 18: // reset download
    if ((audioService != null) && (playlist != null)) {
     boolean done = false;
     if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
      audioService.refreshPlaylist();
      audioService.setAutoResume(false);
      audioService.seekTo(0);
      if (cacheService != null) {
       cacheService.setProgress(playlist.getItemUri(position), 0);
      }
      done = true;
     } else if (cacheService != null) {
      cacheService.setProgress(playlist.getItemUri(position), 0);
      done = true;
     }
     if (done) {
      final BaseAdapter adapter = (BaseAdapter) getListAdapter();
      if (adapter != null) {
       adapter.notifyDataSetChanged();
      }
     }
    }
    break;
   // Only cacheable, non-live items are downloaded. A bound cache service is called directly, and
   // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service.
   case 11: { // download and play
    if (playlist != null) {
     final AudioItem source = playlist.getItem(position);
     if ((source != null) && (source.isCacheable())
       && (!source.getType().isLiveStream())) {
      if (cacheService != null) {
       cacheService.download(source.getUri(),
        false, true);
      } else {
       final Intent downloadIntent = new Intent(
        "net.ixvoro.abuhanzalah.chilat.AudioCache.action.DOWNLOAD",
        null,
        getApplicationContext(),
        AudioCacheService.class);
       downloadIntent.putExtra(
        "net.ixvoro.abuhanzalah.chilat.extra.FROM_URI",
        source.getUri());
       downloadIntent.putExtra(
        "net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", true);
       startService(downloadIntent);
      }
     }
    }
   }
    break;
   // Same as download-and-play, but with autoplay off.
   case 12: { // download
    if (playlist != null) {
     final AudioItem source = playlist.getItem(position);
     if ((source != null) && (source.isCacheable())
       && (!source.getType().isLiveStream())) {
      if (cacheService != null) {
       cacheService.download(source.getUri(),
        false, false);
      } else {
       final Intent downloadIntent = new Intent(
        "net.ixvoro.abuhanzalah.chilat.AudioCache.action.DOWNLOAD",
        null,
        getApplicationContext(),
        AudioCacheService.class);
       downloadIntent.putExtra(
        "net.ixvoro.abuhanzalah.chilat.extra.FROM_URI",
        source.getUri());
       downloadIntent.putExtra(
        "net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", false);
       startService(downloadIntent);
      }
     }
    }
   }
    break;
   // Cancelling needs a bound cache service; there is no intent fallback for it.
   case 13:
    if ((playlist != null) && (cacheService != null)) {
     final AudioItem source = playlist.getItem(position);
     if (source != null) {
      cacheService.cancelDownload(source.getUri());
     }
    }
    break;
   // Deletes the cached copy directly when the cache service is bound, otherwise through a DELETE
   // intent.
   case 19: { // delete
    if (playlist != null) {
     final AudioItem source = playlist.getItem(position);
     if (source != null) {
      if (cacheService != null) {
       cacheService.deleteItem(source.getUri());
      } else {
       final Intent deleteIntent = new Intent(
        "net.ixvoro.abuhanzalah.chilat.AudioCache.action.DELETE",
        null,
        getApplicationContext(),
        AudioCacheService.class);
       deleteIntent.putExtra(
        "net.ixvoro.abuhanzalah.chilat.extra.FROM_URI",
        source.getUri());
       startService(deleteIntent);
      }
     }
    }
   }
    break;
   default:
    handled = super.onContextItemSelected(item);
   }
  } else {
   handled = super.onContextItemSelected(item);
  }

  return handled;
 }

 /**
  * Sets up views, listeners and the action bar, restores saved state, then picks the playlist
  * source. If the manager is busy, it waits for its broadcast. Otherwise an expandable list is
  * loaded through the manager, and any other list is built directly from the track resource arrays
  * and shown at once.
  */
 @Override
 public void onCreate(Bundle savedState) {
  super.onCreate(savedState);
  setContentView(R.layout.audio_list);
  final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
  if (musicControls != null) {
   musicControls
    .setLayoutResource(R.layout.music_controls);
   // NO_ID makes the inflated root keep the id from its own layout.
   musicControls.setInflatedId(View.NO_ID);
   View customControls = musicControls.inflate();
   // If the controls do not inflate, the stub is hidden.
   if (customControls == null) {
    musicControls.setVisibility(View.GONE);
   } else {
    TextView textView = (TextView) customControls
     .findViewById(R.id.track_title);
    if (textView != null) {
     // parseColor throws IllegalArgumentException on a malformed string; the default text color is
     // then kept.
     try {
      textView.setTextColor(
       Color.parseColor("#bebebe"));
     } catch (IllegalArgumentException e) {
     }
    }
   }
  }
  if (playButton == null) {
   playButton = (ImageButton) findViewById(R.id.play);
  }
  if (playButton != null) {
   playButton.setOnClickListener(this);
  }
  if (pauseButton == null) {
   pauseButton = (ImageButton) findViewById(R.id.pause);
  }
  if (pauseButton != null) {
   pauseButton.setOnClickListener(this);
  }
  final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
  if (prevButton != null) {
   prevButton.setOnClickListener(this);
  }
  final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
  if (nextButton != null) {
   nextButton.setOnClickListener(this);
  }
  final View shuffleBox = findViewById(R.id.indicator_shuffle_box);
  if (shuffleBox != null) {
   shuffleBox.setOnClickListener(this);
  }
  final View repeatBox = findViewById(R.id.indicator_repeat_box);
  if (repeatBox != null) {
   repeatBox.setOnClickListener(this);
  }

  if (themeId == -1) {
   themeId = ActionBarHelper
    .getActivityIndex(this);
  }
  final ActionBar actionBar = getSupportActionBar();
  if (actionBar != null) {
   ActionBarHelper.setDisplayOptions(actionBar, false,
    styleHelper.shouldUseHomeAsUp(this,
     "classic"));
   ActionBarHelper.applyTheme(this, actionBar, themeId);
  }

  boolean trackInfoPending = false;
  final ListView listView = getListView();
  registerForContextMenu(listView);

  final View frostingView = findViewById(R.id.background_frosting);
  if (frostingView != null) {
   // ARGB colour with alpha 0x7F, about half opaque.
   frostingView.setBackgroundColor(0x7F333333);
  }
  if (savedState != null) {
   showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
   lastBadHtml = savedState.getString("LastBad7Html");
   pendingItem = savedState.getParcelable("GettingTrackInfo");
   // A dialog that was showing, or a lookup in flight, both count as pending track info; this
   // changes the load max age below.
   trackInfoPending = showingTrackInfo || pendingItem != null;
   trackInfoTitle = savedState.getString("TrackInfoTitle");
   trackInfoAlbum = savedState.getString("TrackInfoAlbum");
   trackInfoArtist = savedState.getString("TrackInfoArtist");
   trackInfoYear = savedState.getString("TrackInfoYear");
   trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
   trackInfoDescription = savedState.getString("TrackInfoDescription");
   trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
   statusText = savedState.getString("StatusText");
   if (statusText != null) {
    setTrackTitle(statusText);
   }
   refreshPending = savedState.getBoolean("StartProgressWhenActionReady");
   needRefreshAction = savedState.getBoolean("NeedRefreshAction");
   playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
  }
  // A recreated activity never auto-starts track 0 from state left over in a previous instance.
  showingRefreshed = false;

  if (Audio102384_PlaylistManager.isLoadingOrExpanding(this)) {
   // The expandable flags are computed only on a fresh start; after recreation they come from the
   // saved state.
   if (savedState == null) {
    playlistExpandable = needRefreshAction = Playlist
     .isExpandable(this,
      R.array.Audio102384_track_types,
      R.array.Audio102384_track_files);
   }
   if (Audio102384_PlaylistManager.isExpanding(this)) {
    showRefreshProgress();
   }
  } else {
   playlistExpandable = Playlist.isExpandable(this, R.array.Audio102384_track_types,
     R.array.Audio102384_track_files);
   if (playlistExpandable) {
    needRefreshAction = true;
    // A max age of 0 is used when track info state is being restored.
    loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
   } else {
    final PlaylistExpander expander = new PlaylistExpander(this)
     .setName("Audio102384/playlist_549214_530269_102384")
     .setTracks(this, R.array.Audio102384_track_files, R.array.Audio102384_track_titles,
       R.array.Audio102384_track_descriptions, R.array.Audio102384_track_types)
     .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
     .setOwnerClass(getClass().getName());
    playlist = expander.build();
    refreshListAdapter(listView);
   }
  }
  // Hardware volume keys control the music stream while this screen is in front.
  setVolumeControlStream(AudioManager.STREAM_MUSIC);
  LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

  WindowHelper.setup(this);
  final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
  if (display != null) {
   // getRotation gives one of the Surface rotation constants.
   lastRotation = display.getRotation();
  }
 }

 /**
  * Builds "Title (album, year, artist) uri" and leaves out empty parts. For example, title "A"
  * with only year "1999" gives "A (1999)". With no title, the URI is used. A non-empty result goes
  * through R.string.listening_to; an empty one stays empty.
  */
 private String describeItem(AudioItem source) {
  String shareText = "";
  if (source != null) {
   shareText = source.getTitle();
   if ((shareText != null) && (shareText.length() > 0)) {
    final String album = source.getAlbum(), year = source.getYear(), artist = source.getArtist();
    boolean albumFound = (album != null) && (album.length() > 0), yearFound = (year != null) && (year
     .length() > 0), artistFound = (artist != null) && (artist
     .length() > 0);
    if (albumFound || yearFound || artistFound) {
     shareText += " (";
     if (albumFound) {
      shareText += album;
      if (yearFound) {
       shareText += ", " + year;
      }
      if (artistFound) {
       shareText += ", " + artist;
      }
     } else if (yearFound) {
      shareText += year;
      if (artistFound) {
       shareText += ", " + artist;
      }
     } else if (artistFound) {
      shareText += artist;
     }
     shareText += ")";
    }
    // The URI goes after the parenthesised details, separated by a space.
    if (source.shouldShareUri()) {
     if (shareText.length() > 0) {
      shareText += " ";
     }
     shareText += source.getUri();
    }
   } else {
    final String uri = source.getUri();
    if ((uri != null) && (uri.length() > 0)) {
     shareText = source.getUri();
    } else {
     shareText = "";
    }
   }
  }
  // For example, "A (1999)" becomes the listening_to string filled with "A (1999)".
  if (shareText.length() > 0) {
   shareText = getString(R.string.listening_to, shareText);
  }
  return shareText;
 }

 /**
  * Binds the audio service at most once per start; the bindRequested guard blocks a second request
  * while the first is pending. Each receiver is registered only while its field is null, and
  * onStop nulls the fields after unregistering, so each start registers a fresh set.
  */
 @Override
 protected void onStart() {
  super.onStart();
  LifecycleHelper.onStart(this);

  ActionBarHelper.updateActionBar(getSupportActionBar(),
   themeId);

  playbackMode = PodcastPreferences.getPlaybackMode(this);
  if (!serviceBound) {
   if (!bindRequested) {
    bindRequested = true;
    final Intent bindIntent = new Intent("net.ixvoro.abuhanzalah.chilat.audio.action.START", null, this,
        AudioService.class);
    bindIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
    bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
   }
  }
  if (audioServiceReceiver == null) {
   final IntentFilter audioItemFilter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED");
   audioItemFilter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED");
   audioItemFilter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED");
   audioItemFilter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.TRACK_CHANGED");
   audioItemFilter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR");
   audioItemFilter.addCategory(Intent.CATEGORY_DEFAULT);
   audioServiceReceiver = new Audio102384_AudioServiceReceiver(this);
   if (audioServiceReceiver != null) {
    registerReceiver(audioServiceReceiver, audioItemFilter);
   }
  }
  if (setRingtoneReceiver == null) {
   final IntentFilter ringtoneFilter = new IntentFilter(
    "net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_SET");
   ringtoneFilter.addAction("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.ERROR");
   ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
   setRingtoneReceiver = new Audio102384_SetRingtoneReceiver(this);
   if (setRingtoneReceiver != null) {
    registerReceiver(setRingtoneReceiver, ringtoneFilter);
   }
  }
  if (playlistManagerReceiver == null) {
   final IntentFilter filter = new IntentFilter(
    "net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.broadcast.PLAYLIST_LOADED");
   filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
   filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.broadcast.PLAYLIST_SAVED");
   filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.broadcast.ERROR");
   filter.addCategory(Intent.CATEGORY_DEFAULT);
   playlistManagerReceiver = new Audio102384_PlaylistManagerReceiver(
    this);
   if (playlistManagerReceiver != null) {
    registerReceiver(playlistManagerReceiver, filter);
   }
  }
  // The controls are refreshed now, and again once the service binds.
  refreshPlayerControls();
 }

 /**
  * Only expandable playlists are refreshed. An EXPANDED status re-expands, a SAVED status reloads
  * with a one-day max age, and any other status leaves the list as it is.
  */
 @Override
 protected void onRestart() {
  super.onRestart();
  if (playlistExpandable) {
   LifecycleHelper.onRestart();
   final PlaylistStatus status = Audio102384_PlaylistManager.readStatus(this);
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
  // Kept until onResume, when the list view is ready to take it.
  savedListState = savedInstanceState.getParcelable("listState");
 }

 @Override
 protected void onResume() {
  super.onResume();
  if (savedListState != null) {
   getListView().onRestoreInstanceState(savedListState);
   savedListState = null;
  }
  LifecycleHelper.onResume(this);
 }

 /**
  * Saves an expandable playlist unless the manager is already saving or expanding. It then cancels
  * the info task, unbinds, unregisters the receivers, and drops the cached title and seek bar so
  * the next start looks them up again.
  */
 @Override
 protected void onStop() {
  super.onStop();
  if (playlistExpandable) {
   if (!Audio102384_PlaylistManager.isSavingOrExpanding(this)) {
    savePlaylist();
   }
  }
  if (infoTask != null) {
   infoTask.cancel(true);
   infoTask = null;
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
  if (setRingtoneReceiver != null) {
   unregisterReceiver(setRingtoneReceiver);
   setRingtoneReceiver = null;
  }
  if (playlistManagerReceiver != null) {
   unregisterReceiver(playlistManagerReceiver);
   playlistManagerReceiver = null;
  }
  trackTitleView = null;
  seekBar = null;
  hideRefreshProgress();
  LifecycleHelper.onStop(this);
 }

 @Override
 protected void onDestroy() {
  // LifecycleHelper runs before super.onDestroy, and the pending lookup is cancelled after it.
  LifecycleHelper.onDestroy(this);
  super.onDestroy();
  if (pendingTask != null) {
   pendingTask.cancel(true);
   pendingTask = null;
  }
  pendingItem = null;
  audioService = null;
  if (artView != null) {
   artView.setImageDrawable(null);
   // Both drawables are cleared so the image view keeps no bitmap references.
   artView.setBackgroundDrawable(null);
   artView = null;
  }
 }

 @Override
 protected void onPause() {
  LifecycleHelper.onPause(this);
  super.onPause();
  // Saves the list position on every pause; refreshListAdapter reads it back.
  savePosition();
  retainingConfig = false;
 }

 @Override
 protected void onUserLeaveHint() {
 }

 @Override
 public Object onRetainNonConfigurationInstance() {
  // onPause sets this flag back to false.
  this.retainingConfig = true;
  return super.onRetainNonConfigurationInstance();
 }

 /**
  * Writes the keys that onCreate and onRestoreInstanceState read back. The track-info scroll
  * offset is captured only while that dialog is showing; otherwise the last stored value is saved.
  */
 @Override
 public void onSaveInstanceState(Bundle savedInstanceState) {
  super.onSaveInstanceState(savedInstanceState);
  savedListState = getListView().onSaveInstanceState();
  savedInstanceState.putParcelable("listState", savedListState);
  if (pendingItem != null) {
   savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
  }
  savedInstanceState.putString("LastBad7Html", lastBadHtml);
  savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
  if (showingTrackInfo) {
   if (trackInfoView != null) {
    final View child = trackInfoView.findViewById(R.id.scrollview);
    if (child != null) {
     trackInfoScrollY = child.getScrollY();
     savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
    }
   }
  }
  savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
  savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
  savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
  savedInstanceState.putString("TrackInfoYear", trackInfoYear);
  savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
  savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
  savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
  savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
  savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
  savedInstanceState.putString("StatusText", statusText);

 }

 /**
  * The share provider gets an intent built from the state at menu creation. The refresh item is
  * kept only when needRefreshAction is set, and any parked refresh progress is shown on it.
  */
 @Override
 public boolean onCreateOptionsMenu(final Menu menu) {
  final MenuInflater inflater = getSupportMenuInflater();
  inflater.inflate(R.menu.audio_list_options_menu, menu);

  if (shareProviderEnabled) {
   MenuItem shareItem = menu.findItem(R.id.share);
   if (shareItem != null) {
    ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
    if (provider != null) {
     provider.setShareHistoryFileName("share_history.xml");
     provider.setShareIntent(createShareIntent());
    }
   }
  } else {
   menu.removeItem(R.id.share);
  }
  inflater.inflate(R.menu.default_options_menu, menu);

  if (needRefreshAction) {
   refreshMenuItem = menu.findItem(R.id.refresh);
   if (refreshPending) {
    showRefreshProgress();
   }
  } else {
   refreshMenuItem = null;
   menu.removeItem(R.id.refresh);
  }
  return super.onCreateOptionsMenu(menu);
 }

 /**
  * Checks the shuffle and repeat submenu entries that match the persisted modes each time the menu
  * opens.
  */
 @Override
 public boolean onPrepareOptionsMenu(final Menu menu) {
  MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
  if (menuItem != null) {
   final SubMenu subMenu = menuItem.getSubMenu();
   if (subMenu != null) {
    final MenuItem item = subMenu
     .findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
      : R.id.shuffle_mode_on);
    if (item != null) {
     item.setChecked(true);
    }
   }
  }
  menuItem = menu.findItem(R.id.repeat_mode);
  if (menuItem != null) {
   final SubMenu subMenu = menuItem.getSubMenu();
   if (subMenu != null) {
    final RepeatMode repeatMode = getRepeatMode();
    int id = R.id.repeat_mode_off;
    switch (repeatMode) {
    case OFF:
     id = R.id.repeat_mode_off;
     break;
    case ONE_TRACK:
     id = R.id.repeat_mode_single;
     break;
    case ALL_TRACKS:
     id = R.id.repeat_mode_all;
     break;
    }
    final MenuItem item = subMenu.findItem(id);
    if (item != null) {
     item.setChecked(true);
    }
   }
  }
  return super.onPrepareOptionsMenu(menu);
 }

 /**
  * changePlaylist marks the item as handled here. Items not handled here go to ActionBarHelper and
  * then the superclass. The repeat items count as handled only when a playlist exists.
  */
 @Override
 public boolean onOptionsItemSelected(final MenuItem item) {
  boolean changePlaylist = false;
  switch (item.getItemId()) {
  case R.id.shuffle_mode_on:
   setPlaylistMode(PlayOrder.SHUFFLE, null);
   break;
  case R.id.shuffle_mode_off:
   setPlaylistMode(PlayOrder.SEQUENTIAL, null);
   break;
  case R.id.repeat_mode_off:
   if (playlist != null) {
    setRepeatMode(RepeatMode.OFF, null);
    changePlaylist = true;
   }
   break;
  case R.id.repeat_mode_single:
   if (playlist != null) {
    setRepeatMode(RepeatMode.ONE_TRACK, null);
    changePlaylist = true;
   }
   break;
  case R.id.repeat_mode_all:
   if (playlist != null) {
    setRepeatMode(RepeatMode.ALL_TRACKS, null);
    changePlaylist = true;
   }
   break;
  case R.id.goto_current_track:
   changePlaylist = true;
   // The playlist index is turned back into a list position by subtracting listOffset; without a
   // current track of the playing list, a toast is shown.
   if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
    break;
   }
   Toast.makeText(this, R.string.no_current_track,
    Toast.LENGTH_LONG).show();
   break;
  case R.id.refresh:
   savePosition();
   expandPlaylist();
   changePlaylist = true;
   break;
  case R.id.share:
   startActivity(createShareIntent());
   changePlaylist = true;
   break;
  case R.id.stop:
   if (audioService != null) {
    final Intent stopIntent = new Intent(audioService
     .getStopAction(), null, this,
     audioService.getClass());
    startService(stopIntent);
   }
   changePlaylist = true;
   break;
  }
  boolean superResult = false;
  if (!changePlaylist) {
   superResult = ActionBarHelper.handleOptionsItem(this, item)
    || super.onOptionsItemSelected(item);
  }
  return changePlaylist || superResult;
 }

 /**
  * Dialog 0 is the about box, 2 is the track-info view and 3 is the indeterminate progress shown
  * while info is fetched. Other ids go to the superclass.
  */
 @Override
 protected Dialog onCreateDialog(final int id) {
  Dialog dialog = null;
  switch (id) {
  case 0:
   dialog = AboutDialogs.create(this);
   break;
  case 2:
   trackInfoView = LayoutInflater.from(this).inflate(
    R.layout.audio_track_info, null);
   dialog = new AlertDialog.Builder(this).setTitle(
    R.string.track_info_dialog_title).setView(trackInfoView)
    .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
    .setOnCancelListener(new TrackInfoCancelListener(this)).create();
   break;
  case 3:
   final ProgressDialog progressDialog = new ProgressDialog(this);
   dialog = progressDialog;
   progressDialog.setMessage(getString(R.string.getting_track_info));
   progressDialog.setIndeterminate(true);
   progressDialog.setOnCancelListener(new TrackLoadCancelListener(this));
   break;
  default:
   dialog = super.onCreateDialog(id);
  }
  return dialog;
 }

 /**
  * For dialog 2, each field's heading, divider and text show only when the field is non-empty. For
  * dialog 3, the lookup for pendingItem starts, using a different task for live streams, assets
  * and remote files.
  */
 @Override
 protected void onPrepareDialog(final int id, final Dialog dialog) {
  super.onPrepareDialog(id, dialog);
  if (id == 2) {
   if (showingTrackInfo) {
    if (trackInfoView != null) {
     TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
     if (textView != null) {
      if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
       textView.setText(trackInfoTitle);
      } else {
       textView.setText(getString(R.string.track_has_no_title));
      }
     }
     View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
     View artistLine = trackInfoView.findViewById(R.id.artist_line);
     textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
     if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
      if (artistHeading != null) {
       artistHeading.setVisibility(View.VISIBLE);
      }
      if (artistLine != null) {
       artistLine.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
       textView.setText(trackInfoArtist);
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
     textView = (TextView) trackInfoView.findViewById(R.id.album_text);
     if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
      if (albumHeading != null) {
       albumHeading.setVisibility(View.VISIBLE);
      }
      if (albumLine != null) {
       albumLine.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
       textView.setText(trackInfoAlbum);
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
     textView = (TextView) trackInfoView.findViewById(R.id.year_text);
     if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
      if (yearHeading != null) {
       yearHeading.setVisibility(View.VISIBLE);
      }
      if (yearLine != null) {
       yearLine.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
       textView.setText(trackInfoYear);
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
     textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
     if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
      if (shoutcastHeading != null) {
       shoutcastHeading.setVisibility(View.VISIBLE);
      }
      if (shoutcastLine != null) {
       shoutcastLine.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
       textView.setText(trackInfoShoutcast);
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
     textView = (TextView) trackInfoView.findViewById(R.id.description_text);
     if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
      if (descriptionHeading != null) {
       descriptionHeading.setVisibility(View.VISIBLE);
      }
      if (descriptionLine != null) {
       descriptionLine.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
       textView.setText(trackInfoDescription);
       textView.setVisibility(View.VISIBLE);
       // The scroll restore is posted to the scroll view's queue instead of running now.
       final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
       if (scrollView != null) {
        scrollView.post(new Audio102384_ScrollToRunnable(this, scrollView));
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
   }
  } else if (id == 3) {
   final AudioItem item = pendingItem;
   if (item != null) {
    final boolean isLive = item.getType().isLiveStream();
    // A live stream is queried only when its URL differs from lastBadHtml; otherwise empty metadata
    // is shown.
    if (isLive) {
     final String url = item.getUri();
     if (isNewHtml(url)) {
      pendingItem = item;
      final LocalTrackInfoTask task = new LocalTrackInfoTask(new Audio102384_MetadataCallback(this, item));
      pendingTask = task;
      task.execute(url);
     } else {
      showTrackInfo(item, TrackMetadata.empty());
     }
    } else {
     pendingItem = item;
     final TrackInfoCallbackAlt callback = new TrackInfoCallbackAlt(
      this, item);
     if (item.isAsset()) {
      final AssetInfoTask task = new AssetInfoTask(callback);
      pendingTask = task;
      try {
       final String fileName = item.getUri();
       // A playlist still loading after a restore is null; its folder is this screen's.
       final String folder = playlist != null ? playlist.getFolder() : "Audio102384";
       // Folder "Audio102384" and file "a.mp3" give "Audio102384/a.mp3"; a null or empty folder
       // leaves just "a.mp3".
       final String path = folder != null && !"".equals(folder) ? folder
        + "/" + fileName
        : fileName;
       final AssetFileDescriptor afd = getAssets().openFd(path);
       task.execute(afd);
      } catch (final IOException e) {
       e.printStackTrace();
       // When the asset cannot be opened, the lookup is dropped and ShowTrackRunnableAlt is posted
       // with the item.
       pendingTask = null;
       pendingItem = null;
       if (handler != null) {
        handler.post(new ShowTrackRunnableAlt(this,
         item));
       }
      }
     } else {
      final RemoteInfoTask task = new RemoteInfoTask(callback);
      pendingTask = task;
      task.execute(item.getUri());
     }
    }
   } else {
    // With no pending item, NoTrackRunnable is posted.
    if (handler != null) {
     handler.post(new NoTrackRunnable(this));
    }
   }

  }
 }

 /**
  * Lookup callbacks end here. The pending state is cleared first so a new dialog can start a fresh
  * lookup, and the display work is posted to the main-thread handler.
  */
 void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
  pendingTask = null;
  pendingItem = null;
  if (handler != null) {
   handler.post(new Audio102384_TrackLoadedRunnable(this, item, meta));
  }
 }

 @Override
 protected void onListItemClick(
  final ListView l,
  final View v,
  final int position,
  final long id) {
  // Playlist indices are adapter positions shifted by listOffset; a negative result is ignored.
  final int listIndex = listOffset + position;
  if (listIndex >= 0) {
   playTrackAt(listIndex);
  }
  super.onListItemClick(l, v, position, id);
 }

 /**
  * Menu item ids hold the adapter position, not the playlist index; onContextItemSelected adds
  * listOffset again. Nothing is added for an invalid index. The ringtone entry also requires phone
  * service.
  */
 @Override
 public void onCreateContextMenu(
  final ContextMenu menu,
  final View v,
  final ContextMenuInfo menuInfo) {
  super.onCreateContextMenu(menu, v, menuInfo);
  AdapterContextMenuInfo mi = (AdapterContextMenuInfo) menuInfo;
  final int position = mi.position + listOffset;
  if ((playlist != null) && (playlist.isValidIndex(position))) {
   final AudioItem source = playlist.getItem(position);
   if (source != null) {
    menu.setHeaderTitle(source.getTitle());
    menu.add(6,
     mi.position, 0,
     R.string.audio_context_menu_track_info);
   } else {
    menu.setHeaderTitle(R.string.audio_context_menu_title);
   }
   if (ringtoneEnabled && hasPhoneService()) {
    menu.add(1,
     mi.position, 0,
     R.string.audio_context_menu_ringtone);
   }
   if (notificationEnabled) {
    menu.add(2,
     mi.position, 0,
     R.string.audio_context_menu_notification_sound);
   }
   if (alarmEnabled) {
    menu.add(3, mi.position,
     0, R.string.audio_context_menu_alarm_sound);
   }
   if (shareEnabled) {
    menu.add(4, mi.position, 0,
     R.string.audio_context_menu_share);
   }
  }
 }
}
