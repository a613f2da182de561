/*
 * Presents one fixed playlist with transport controls and keeps those controls in step with a
 * shared AudioService. The playlist is either built at once from the Audio102403 resource arrays
 * or loaded, expanded and saved by Audio102403_PlaylistManager. The manager hands the playlist
 * over through a static slot and reports by broadcast to PlaylistManagerReceiver.
 * AudioServiceReceiver and updateSeekBar copy the service's state, position and title into the
 * views. Repeat and shuffle modes are read from shared preferences on every use and pushed into
 * each new playlist. Track info is fetched by tasks started in onPrepareDialog, whose callbacks
 * come back through postTrackInfo.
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

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List screen for one fixed playlist, like Audio102401. The playlist comes straight from the
 * resource arrays or, when it is expandable, from Audio102403_PlaylistManager by broadcast.
 * Playback runs in AudioService, bound from onStart to onStop; the controls act on the service
 * only while it plays this activity's playlist (see isPlayingPlaylist).
 */
public class Audio102403 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Takes the playlist the manager loaded or expanded; with none stored, expands it afresh.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio102403 activity;

        public PlaylistManagerReceiver(Audio102403 activity) {
            this.activity = activity;
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED share this path; the loaded flag marks the steps that only a
            // load takes.
            boolean loaded = (MANAGER_BROADCAST + "PLAYLIST_LOADED").equals(action);
            if (loaded || (MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                // The playlist comes from the manager's static slot, not the intent; when the slot
                // is null the screen keeps its old playlist.
                Playlist newPlaylist = Audio102403_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored repeat and shuffle preferences override what the playlist carried.
                    newPlaylist.setRepeatMode(activity.getRepeatMode());
                    newPlaylist.setPlayOrder(activity.getPlaylistMode());
                    // The modes are applied before the playlist reaches the activity, the service
                    // and the list.
                    activity.playlist = newPlaylist;
                    // syncPlaylist runs before the list is rebound, so a service holding the same
                    // playlist is switched to this instance with its current track carried over.
                    activity.syncPlaylist(newPlaylist);
                    activity.bindListAdapter(activity.getListView());
                    activity.updateShuffleIndicator(activity.getPlaylistMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    // The manager has saved an expanded playlist already.
                    if (loaded) {
                        activity.savePlaylist();
                        activity.updateSeekBar();
                        // isPlayingPlaylist is tested first, so audioService is non-null by the
                        // time isPaused is called.
                        if (activity.isPlayingPlaylist() && activity.audioService.isPaused()) {
                            activity.progressHelper.startBlinking();
                        }
                    }
                }
                // An expansion always ends the spinner here, even when no playlist came back;
                // loadPlaylist never starts one.
                if (!loaded) {
                    activity.hideRefreshProgress();
                }
            } else if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                // With nothing saved to load, the playlist is expanded from the resource arrays
                // instead, which also starts the spinner.
                activity.expandPlaylist();
            } else if ((MANAGER_BROADCAST + "ERROR").equals(action)) {
                // A missing STATUS extra is ignored; a name that is not a PlaylistStatus constant
                // makes valueOf throw IllegalArgumentException.
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    activity.hideRefreshProgress();
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls; ignored unless the service plays this
     * activity's playlist.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        final Audio102403 activity;

        public AudioServiceReceiver(Audio102403 activity) {
            this.activity = activity;
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service plays another playlist or none; passing
            // this check also guarantees that audioService is non-null below.
            if (!activity.isPlayingPlaylist()) {
                return;
            }
            if ((BROADCAST + "STATE_CHANGED").equals(action)) {
                // The STATE extra must name a PlaybackState constant, and a missing or unknown
                // name makes valueOf throw. After any state, handled or not, the list adapter is
                // told that its data changed.
                switch (PlaybackState.valueOf(intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.STATE"))) {
                    // A new track is starting: the title comes from the service, pause is shown
                    // and progress restarts at 0:00.
                    case Preparing:
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        activity.updatePlayPauseButtons(true);
                        activity.stopBlinking();
                        activity.seekBar.setProgress(0);
                        activity.setTimeCurrent("0:00");
                        break;
                    case Paused:
                        // The elapsed time blinks while paused.
                        activity.updatePlayPauseButtons(false);
                        activity.progressHelper.startBlinking();
                        break;
                    // updateSeekBar reloads the duration and position and, because the service is
                    // playing, posts positionUpdater again.
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.stopBlinking();
                        break;
                    // Resets the seek bar, the elapsed time, the buttons and the blink.
                    case Stopped:
                        activity.seekBar.setProgress(0);
                        activity.setTimeCurrent("0:00");
                        activity.updatePlayPauseButtons(false);
                        activity.stopBlinking();
                        // The title is blanked unless it shows the no_track placeholder.
                        if (!activity.getString(R.string.no_track).equals(activity.statusText)) {
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                ((BaseAdapter) activity.getListAdapter()).notifyDataSetChanged();
            } else if ((BROADCAST + "POSITION_CHANGED").equals(action)) {
                // A missing position reads as 0; the same value drives both the seek bar and the
                // elapsed-time text.
                int pos = intent.getIntExtra("net.ixvoro.abuhanzalah.chilat.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(pos);
                activity.setTimeCurrent(TimeFormatter.format(pos));
            } else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                // Empty text shows no_track; after a stop other text is blanked, as in Stopped.
                String nowPlayingText = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if (activity.audioService.isStopped() && !activity.getString(R.string.no_track).equals(activity.statusText)) {
                    nowPlayingText = "";
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ((BROADCAST + "ERROR").equals(action)) {
                // Without a message the current title stays as it is.
                String errorMessage = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Each prefix is completed with a verb, e.g. MANAGER_BROADCAST + "PLAYLIST_LOADED"; the
     * filters in onStart and the tests in the receivers must build the same strings.
     */
    private static final String MANAGER_ACTION = "net.ixvoro.abuhanzalah.chilat.Audio102403.PlaylistManager.action.";
    private static final String MANAGER_BROADCAST = "net.ixvoro.abuhanzalah.chilat.Audio102403.PlaylistManager.broadcast.";
    /**
     * Unlike the action and broadcast prefixes, the extra prefix carries no activity name.
     */
    private static final String MANAGER_EXTRA = "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.";
    private static final String BROADCAST = "net.ixvoro.abuhanzalah.chilat.broadcast.";
    /**
     * Preferences file name; the keys inside it are REPEAT_MODE and PLAYLIST_MODE, both read and
     * written in private mode.
     */
    private static final String MODES = "net.ixvoro.abuhanzalah.chilat.AudioActivity";
    /**
     * The file the manager is told to load from, save to and write after expanding.
     */
    private static final String PLAYLIST_FILE = "Audio102403_playlist.json";
    /**
     * The name given to every playlist built here, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Audio102403/playlist_549214_530269_102403";

    /**
     * Shared by all instances; onCreate asks it whether the classic theme shows home-as-up.
     */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
    static boolean autoResume = true;

    /**
     * Set in onCreate from ActionBarHelper.getActivityIndex; it picks the action bar theme and the
     * app name used in share text.
     */
    int themeIndex;
    /**
     * Null until built in onCreate or delivered by the manager receiver.
     */
    Playlist playlist;
    /**
     * Fixed in onCreate. It chooses between loading and building the playlist, decides whether the
     * refresh item exists, and enables the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The menu's refresh item; null before the menu exists, and always null for a fixed playlist.
     */
    private MenuItem refreshItem;
    /** True when the refresh spinner should start as soon as the refresh item exists. */
    private boolean refreshPending;
    /** Never set: the list is bound again on connect only if it is. */
    boolean needsTrackRefresh;
    /**
     * One Toast reused by showToast, so each new mode message replaces the last one.
     */
    private Toast toast;

    /**
     * Null whenever no service is available and after onDestroy; every use here checks it directly
     * or through isPlayingPlaylist.
     */
    AudioService audioService;
    /**
     * Only isCached reads it; while it is null, no URI counts as cached.
     */
    AudioCacheService cacheService;
    /**
     * Cleared together with bindRequested in onStop after unbinding; while either flag is true,
     * onStart does not bind again.
     */
    boolean serviceBound;
    /**
     * Set whenever onStart or playTrack calls bindService, so onStart does not request a second
     * bind while one is pending.
     */
    private boolean bindRequested;
    boolean cacheServiceBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop null it so that the next
     * updateSeekBar takes the title from the service.
     */
    private TextView trackTitleView;
    TextView timeCurrentView;
    private TextView timeTotalView;
    SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    String statusText;

    /**
     * Created during construction on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Inflated once by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * The running info fetch; onDestroy cancels it and postTrackInfo clears it.
     */
    MetadataTask infoTask;
    /** Item whose info is being fetched; saved as "GettingTrackInfo" so recreation fetches it again. */
    AudioItem pendingTrackInfoItem;
    /** The last live-stream URI whose status page failed; it is not fetched again. */
    volatile String lastBadHtml;
    /**
     * Saved across recreation; dialog 2 is filled only while it is true, and it makes onCreate
     * pass a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    boolean blinkVisible;
    /**
     * The trackInfo strings feed dialog 2 and survive recreation through the saved state; a null
     * or empty string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private ServiceConnection audioServiceConnection = new AltPlayerServiceConnection(this);
    /** Blinks the elapsed time while paused. */
    ProgressHelper progressHelper = new ProgressHelper(new AltBlinkRunnable(this));
    /** Posted one second ahead by updateSeekBar, and only while the service is playing. */
    Runnable positionUpdater = new AltProgressUpdateRunnable(this);

    /**
     * "Listening to title (album, artist, year)", leaving out empty parts, plus the URI when the
     * item asks for it; with no title, the URI alone; with neither, "".
     */
    private String nowPlaying(AudioItem item) {
        String text = item.getTitle();
        if (text == null || text.length() == 0) {
            text = item.getUri() != null ? item.getUri() : "";
        } else {
            String details = "";
            // Album, artist and year are comma-joined in that order, skipping null or empty ones.
            // For title Song, no album, artist Band and year 1999, the text becomes Song (Band,
            // 1999).
            for (String detail : new String[] { item.getAlbum(), item.getArtist(), item.getYear() }) {
                if (detail != null && detail.length() > 0) {
                    details += (details.length() > 0 ? ", " : "") + detail;
                }
            }
            if (details.length() > 0) {
                text += " (" + details + ")";
            }
            if (item.shouldShareUri()) {
                text += " " + item.getUri();
            }
        }
        // An item with neither title nor URI yields "", which lets buildShareIntent fall back to
        // the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Hands the track at index i to SetRingtoneService as a RingtoneManager sound type. Every
     * rejection shows a long toast and starts nothing.
     */
    private void setAsSound(int i, int ringtoneType) {
        // The item is looked up first but checked after storage, so without mounted storage the
        // storage message wins even for a bad index.
        AudioItem item = playlist != null && playlist.isValidIndex(i) ? playlist.getItem(i) : null;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.getType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The service receives the item itself, the playlist's folder and the sound type.
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    /**
     * Any type other than ringtone and notification, alarm included, gets the alarm name.
     */
    private String getSoundTypeName(int ringtoneType) {
        return getString(ringtoneType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The replies, PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, reach PlaylistManagerReceiver;
     * maxAgeMillis travels as the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(MANAGER_ACTION + "LOAD", null, this, Audio102403_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to build the full playlist from the resource arrays and save it; the result
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    final void expandPlaylist() {
        // Unlike the playlist in onCreate, this one gets a name and modes but no tracks; the
        // manager is given the four resource array IDs instead.
        Playlist newPlaylist = new PlaylistExpander(this).setName(PLAYLIST_NAME)
                .setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).build();
        // When the build returns null nothing is sent, and the list is rebound to the current
        // playlist, which may itself be null.
        if (newPlaylist == null) {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
            return;
        }
        // The trackless playlist goes into the static slot before the service starts; the receiver
        // later reads the same slot for the result.
        Audio102403_PlaylistManager.setCurrentPlaylist(newPlaylist);
        Intent intent = new Intent(MANAGER_ACTION + "EXPAND", null, getApplicationContext(), Audio102403_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio102403_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio102403_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio102403_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio102403_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        // Asks the manager to write PLAYLIST_FILE as well, so an expansion needs no separate save.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    final void savePlaylist() {
        Intent intent = new Intent(MANAGER_ACTION + "SAVE", null, this, Audio102403_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
        // The manager reads the playlist from its static slot, so the slot is filled before
        // startService; a null playlist is stored as it is.
        Audio102403_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands thisPlaylist to the service, carrying over the service's current track, unless the
     * service holds another playlist, which is left alone.
     */
    void syncPlaylist(Playlist thisPlaylist) {
        if (audioService == null) {
            return;
        }
        Playlist otherPlaylist = audioService.getPlaylist();
        if (otherPlaylist != null) {
            // The same instance needs no index sync but still takes the service's playback state.
            if (otherPlaylist != thisPlaylist) {
                // A different playlist in the service keeps playing, and this one is not handed
                // over.
                if (!otherPlaylist.isSamePlaylist(thisPlaylist)) {
                    return;
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                // The index is found from the item first and then, when indexOf gives -1, from its
                // URI; an unmatched track leaves thisPlaylist's own index in place.
                int syncPosition = currentTrack != null ? thisPlaylist.indexOf(currentTrack) : -1;
                if (syncPosition == -1 && currentTrack != null) {
                    syncPosition = thisPlaylist.indexOfUri(currentTrack.getUri());
                }
                if (thisPlaylist.isValidIndex(syncPosition)) {
                    thisPlaylist.setCurrentIndex(syncPosition);
                }
            }
            thisPlaylist.setPlaybackState(audioService.getState());
        }
        // When the service had no playlist, this one is handed over without copying any state.
        audioService.setPlaylist(thisPlaylist);
        audioService.refreshPlaylist();
    }

    /**
     * The first call creates the adapter; later calls swap the playlist into it.
     */
    void bindListAdapter(ListView listView) {
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio102403));
        } else {
            ((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Makes playlistPosition current and asks the service to play it, binding first if needed.
     */
    void playTrack(int playlistPosition) {
        // The playlist must be non-null. The index is set even without a service, so the selection
        // still moves.
        playlist.setCurrentIndex(playlistPosition);
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            // Every play started from here first switches autoresume off in the service.
            audioService.setAutoResume(false);
            // The intent that starts playback is reused for the bind below.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", playlistPosition);
            startService(intent);
            // Cleared so updateSeekBar takes the title from the service.
            trackTitleView = null;
            // When already bound, the views are refreshed at once; otherwise only the bind is
            // requested and no view refresh happens here.
            if (serviceBound) {
                updateSeekBar();
                return;
            }
            bindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * True only when the service is bound and plays the same playlist as this activity.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. Looks the seek bar
     * up again, because onStop clears it; it is enabled only while this playlist plays.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (!isPlayingPlaylist()) {
            // While another playlist or none plays, the bar is only disabled; the listener and the
            // buttons are left untouched.
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        // Before the player is prepared, only the progress is reset, and the duration and time
        // texts keep their old values.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // A null trackTitleView, as after playTrack or onStop, pulls the title from the
            // service.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // -1 means the position or duration is unknown and is shown as 0:00.
            int pos = audioService.getCurrentPosition();
            seekBar.setProgress(pos != -1 ? pos : 0);
            setTimeCurrent(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            int dur = audioService.getDuration();
            // A duration of -1 shows 0:00 rather than a negative time.
            timeTotalView.setText(dur != -1 ? TimeFormatter.format(dur) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(positionUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A fresh listener is attached on every call that gets past the guard.
        seekBar.setOnSeekBarChangeListener(new AltProgressSeekListener(this));
        updatePlayPauseButtons(audioService.isPlaying());
    }

    final void setTimeCurrent(String timeString) {
        timeCurrentView.setText(timeString);
    }

    // Stops the blink and leaves the elapsed time shown
    final void stopBlinking() {
        progressHelper.stopBlinking();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    /**
     * statusText mirrors the title for saved state and for the receiver's no_track comparisons.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        trackTitleView.setText(title);
    }

    /**
     * Pause shows only while playing this activity's playlist; otherwise play shows.
     */
    void updatePlayPauseButtons(boolean playing) {
        // For example, a playing service that holds another playlist still leaves the play button
        // showing here.
        playing = playing && isPlayingPlaylist();
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void showToast(String message) {
        if (toast == null) {
            // Created once with empty text and reused, so a new message replaces the visible one
            // instead of stacking a second toast.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    // The modes are kept in the preferences file the playlist screens share
    final RepeatMode getRepeatMode() {
        // A missing value means OFF; a stored name that is not a RepeatMode constant makes valueOf
        // throw.
        return RepeatMode.valueOf(getSharedPreferences(MODES, MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    final PlayOrder getPlaylistMode() {
        // A missing value means SEQUENTIAL; an unknown stored name makes valueOf throw.
        return PlayOrder.valueOf(getSharedPreferences(MODES, MODE_PRIVATE).getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
    }

    /**
     * Applies playOrder to the activity's playlist and to the service's, shuffling each instance
     * once, persists it, and toasts message when given.
     */
    private void setPlaylistMode(PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            // Every call with SHUFFLE reshuffles, even when shuffle was already on.
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist takes the new order even when it is a different playlist from
        // this one.
        Playlist other = audioService != null ? audioService.getPlaylist() : null;
        if (other != null) {
            other.setPlayOrder(playOrder);
            // The service's playlist is shuffled on its own only when its order differs from the
            // activity's playlist.
            if (playOrder == PlayOrder.SHUFFLE && !other.hasSameOrder(playlist)) {
                other.shuffle();
            }
        }
        updateShuffleIndicator(playOrder);
        // commit writes synchronously, so the next getPlaylistMode already sees the new value.
        getSharedPreferences(MODES, MODE_PRIVATE).edit().putString("PLAYLIST_MODE", playOrder.name()).commit();
        if (message != null) {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service itself takes the repeat mode; its playlist is not changed here, unlike
            // with the play order.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        getSharedPreferences(MODES, MODE_PRIVATE).edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        if (message != null) {
            showToast(message);
        }
    }

    void updateShuffleIndicator(PlayOrder playOrder) {
        ((ImageView) findViewById(R.id.indicator_shuffle)).setImageDrawable(getResources().getDrawable(
                playOrder == PlayOrder.SHUFFLE ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off));
    }

    /**
     * Any mode other than ONE_TRACK and ALL_TRACKS shows the off icon.
     */
    void updateRepeatIndicator(RepeatMode repeatMode) {
        ((ImageView) findViewById(R.id.indicator_repeat)).setImageDrawable(getResources().getDrawable(
                repeatMode == RepeatMode.ONE_TRACK ? R.drawable.ic_indicator_repeat_one
                        : repeatMode == RepeatMode.ALL_TRACKS ? R.drawable.ic_indicator_repeat_all : R.drawable.ic_indicator_repeat_off));
    }

    /**
     * Without the menu item this only records the request; onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Clearing the pending flag keeps a later onCreateOptionsMenu from starting the spinner
        // again.
        refreshPending = false;
    }

    /**
     * Share text in order of preference: the service's now-playing text plus the URI when
     * shouldShareUri allows it, then the playlist's current item, then the app name.
     */
    private Intent buildShareIntent() {
        String sharedText = "";
        // While the player is prepared, now-playing text Song on an item that shares its URI gives
        // listening_to(Song), a space, then the URI; the no_track text is never quoted.
        if (audioService != null && audioService.isPrepared()) {
            String currentTitle = audioService.getNowPlayingText();
            if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                sharedText = getString(R.string.listening_to, currentTitle);
            }
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null && currentTrack.shouldShareUri()) {
                sharedText += (sharedText.length() > 0 ? " " : "") + currentTrack.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            sharedText = nowPlaying(playlist.getCurrentItem());
        }
        // When nothing was found, the share names the app instead.
        if (sharedText.length() == 0) {
            sharedText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
        }
        return shareIntent(sharedText);
    }

    private Intent shareIntent(String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        return sendIntent;
    }

    /**
     * Fills the track info fields from item and optional stream metadata. Artist, album and year
     * are blanked, so onPrepareDialog hides those sections.
     */
    void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Only the shared empty() instance, compared by reference, counts as no metadata.
        trackInfoTitle = item.getTitle();
        trackInfoShoutcast = "";
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Title Station and song Tune give Station, a blank line, then Tune.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            // Any nonzero status reads as online.
            trackInfoShoutcast = getString(metadata.getStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())
                    + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
                    + lineSeparator + getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
                    + lineSeparator + getString(R.string.metadata_bitrate, metadata.getBitrate());
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Called when a stream lookup finishes: clears the pending lookup, then shows the result on
     * the main thread.
     */
    void postTrackInfo(AudioItem item, TrackMetadata metadata) {
        infoTask = null;
        pendingTrackInfoItem = null;
        mainHandler.post(new AltTrackLoadedRunnable(this, item, metadata));
    }

    /**
     * True only for a non-null value that differs from lastBadHtml.
     */
    boolean isNewTrack(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True when a cache service is bound and the URI's cache file exists on disk.
     */
    boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    public void onBackPressed() {
        // LifecycleHelper sees the back press before the activity handles it.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * The music controls and the shuffle and repeat indicators.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands over this playlist every time, so it also takes over a service that was
            // playing another playlist; without a playlist the index sent is 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                // PLAYER_TYPE 0 matches the bind intent in onStart.
                intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // While this playlist plays the service changes track; otherwise only the selection moves.
            if (isPlayingPlaylist()) {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(AdvanceMode.MANUAL);
                }
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // Any order other than SEQUENTIAL counts as on, so a tap turns shuffle off.
            if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS.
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
     * Item IDs are list positions and group IDs choose the action: groups 1 to 3 set the track as
     * RingtoneManager type 1, 2 or 4, 4 shares it, 6 shows its info.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int trackIndex = item.getItemId();
        // The item may be null for a stale position; the sound actions check the index again in
        // setAsSound.
        AudioItem audioItem = playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        switch (item.getGroupId()) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                return true;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                return true;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                return true;
            case 4:
                if (audioItem != null) {
                    // Shares the same text that nowPlaying builds, even when that text is empty.
                    startActivity(shareIntent(nowPlaying(audioItem)));
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                return true;
            case 6:
                // The fetch itself starts in onPrepareDialog.
                if (audioItem != null) {
                    // showDialog(3) ends in onPrepareDialog, which reads this field to choose the
                    // fetch; a null item shows nothing.
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls, wires the listeners and the action bar, restores saved fields, then
     * loads, builds or waits for the playlist.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        musicControlsStub.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the IDs defined in music_controls, so the lookups below find play, pause and
        // the other controls.
        musicControlsStub.setInflatedId(View.NO_ID);
        musicControlsStub.inflate();
        ((TextView) findViewById(R.id.track_title)).setTextColor(Color.parseColor("#bebebe"));
        // These views must exist before updateSeekBar, setTimeCurrent or the receivers use them.
        timeCurrentView = (TextView) findViewById(R.id.time_current);
        timeTotalView = (TextView) findViewById(R.id.time_total);
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box, R.id.indicator_repeat_box }) {
            findViewById(id).setOnClickListener(this);
        }
        themeIndex = ActionBarHelper.getActivityIndex(this);
        ActionBarHelper.setDisplayOptions(getSupportActionBar(), false, themeHelper.shouldUseHomeAsUp(this, "classic"));
        ActionBarHelper.applyTheme(this, getSupportActionBar(), themeIndex);
        registerForContextMenu(getListView());
        findViewById(R.id.background_frosting).setBackgroundColor(2134061875);
        // Restored before the playlist choice below, which depends on showingTrackInfo and
        // pendingTrackInfoItem; the keys must match those in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            if (savedInstanceState.getString("StatusText") != null) {
                setTrackTitle(savedInstanceState.getString("StatusText"));
            }
        }
        // While the manager is loading or expanding, its broadcast brings the playlist. Else an
        // expandable playlist is loaded, at most 24 hours old (any age while track info is shown
        // or pending), and any other is built from the resource arrays at once.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio102403_track_types, R.array.Audio102403_track_files);
        if (Audio102403_PlaylistManager.isLoadingOrExpanding(this)) {
            if (Audio102403_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else if (playlistExpandable) {
            loadPlaylist(showingTrackInfo || pendingTrackInfoItem != null ? 0 : DateUtils.DAY_IN_MILLIS);
        } else {
            playlist = new PlaylistExpander(this).setName(PLAYLIST_NAME)
                    .setTracks(this, R.array.Audio102403_track_files, R.array.Audio102403_track_titles,
                            R.array.Audio102403_track_descriptions, R.array.Audio102403_track_types)
                    .setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).build();
            bindListAdapter(getListView());
        }
        // The volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.setup(this);
    }

    /**
     * Each item's ID is the list position and its group the action. The ringtone entry is
     * offered only on devices with a phone.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // A position outside the playlist adds no items, so no menu is shown.
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).getTitle());
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * 0 is the about box, 2 the track info dialog and 3 the progress shown while info is fetched.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                return AboutDialogs.create(this);
            case 2:
                // Inflated here once and kept in trackInfoView, which onPrepareDialog fills each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogOkListener3(this))
                        .setOnCancelListener(new Audio102403_TrackInfoCancelListener(this))
                        .create();
            case 3:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new LoadCancelListener(this));
                return gettingTrackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The provider's share intent reflects the track at the time the menu is created.
        ShareActionProvider shareProvider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        shareProvider.setShareHistoryFileName("share_history.xml");
        shareProvider.setShareIntent(buildShareIntent());
        inflater.inflate(R.menu.default_options_menu, menu);
        // Only an expandable playlist keeps the refresh item; a spinner requested earlier starts here.
        if (playlistExpandable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        // The fetch is cancelled with interruption allowed, and the pending item is dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A tap plays the tapped row at once.
        playTrack(position);
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items left unhandled here go on to ActionBarHelper (about, home) and then to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case R.id.refresh:
                expandPlaylist();
                return true;
            case R.id.share:
                startActivity(buildShareIntent());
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
                // The current row is selected only while the service plays this playlist and the
                // index is valid; otherwise a toast is shown.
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

    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch for
     * pendingTrackInfoItem: a live stream's status page, an asset's file or a remote file.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo holds; otherwise it keeps its previous
        // content.
        if (id == 2 && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                // Posted so the scroll is applied after the dialog is laid out.
                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new ScrollToLastRunnable2(this, scrollView));
            }
        } else if (id == 3) {
            AudioItem requestedItem = pendingTrackInfoItem;
            // With no pending item, an error runnable is posted instead of starting a fetch.
            if (requestedItem == null) {
                mainHandler.post(new TrackInfoErrorRunnable3(this));
            } else if (requestedItem.getType().isLiveStream()) {
                // A live stream whose URI was the last to fail is not fetched again; it gets empty
                // metadata at once through postTrackInfo.
                if (isNewTrack(requestedItem.getUri())) {
                    LocalTrackInfoTask task = new LocalTrackInfoTask(new Audio102403_MetadataCallback(this, requestedItem));
                    infoTask = task;
                    task.execute(requestedItem.getUri());
                } else {
                    postTrackInfo(requestedItem, TrackMetadata.empty());
                }
            } else if (requestedItem.isAsset()) {
                // The playlist folder prefixes the asset's URI unless it is empty.
                try {
                    String folder = playlist.getFolder();
                    // Folder tracks and URI a.mp3 give tracks/a.mp3; an empty or null folder
                    // leaves a.mp3.
                    String path = (folder != null && folder.length() > 0 ? folder + "/" : "") + requestedItem.getUri();
                    AssetInfoTask task = new AssetInfoTask(new Audio102403_TrackInfoCallback(this, requestedItem));
                    infoTask = task;
                    task.execute(getAssets().openFd(path));
                } catch (IOException e) {
                    e.printStackTrace();
                    mainHandler.post(new Audio102403_ShowTrackRunnable(this, requestedItem));
                }
            } else {
                // Anything that is neither live nor an asset is fetched from its URI by
                // RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(new Audio102403_TrackInfoCallback(this, requestedItem));
                infoTask = task;
                task.execute(requestedItem.getUri());
            }
        }
    }

    // Shows a section of the track info dialog with its heading and divider, or hides all three
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // Returns whether the section is visible, e.g. false for null or empty text.
        boolean shown = text != null && text.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setVisibility(visibility);
        if (shown) {
            textView.setText(text);
        }
        return shown;
    }

    /**
     * Checks the radio items that match the saved shuffle and repeat modes.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // One radio item per group is checked; any repeat mode other than ONE_TRACK or ALL_TRACKS
        // checks the off item.
        menu.findItem(getPlaylistMode() == PlayOrder.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        RepeatMode repeatMode = getRepeatMode();
        menu.findItem(repeatMode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, a restart repeats the last manager step: expand again after
     * EXPANDED, or reload after SAVED.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            // Every other status leaves the playlist as it is.
            PlaylistStatus playlistStatus = Audio102403_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onResume() {
        super.onResume();
        LifecycleHelper.onResume(this);
    }

    /**
     * Saves the dialog fields read back in onCreate.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null pending item is written; otherwise the recreated activity reads null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is taken from the live view only while the dialog is showing; otherwise none
        // is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service and registers the two receivers that onStop releases.
     */
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
        // Bind only: playTrack is what starts the service.
        if (!(serviceBound || bindRequested)) {
            bindRequested = true;
            // The START action and PLAYER_TYPE 0 go with the bind, and BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Both receivers are created anew on each start and unregistered in onStop.
        IntentFilter intentFilter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        intentFilter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction(BROADCAST + "POSITION_CHANGED");
        intentFilter.addAction(BROADCAST + "ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver(this);
        registerReceiver(audioServiceReceiver, intentFilter);
        // PLAYLIST_SAVED is not in this filter, so this screen never hears of finished saves.
        IntentFilter managerFilter = new IntentFilter(MANAGER_BROADCAST + "PLAYLIST_LOADED");
        managerFilter.addAction(MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED");
        managerFilter.addAction(MANAGER_BROADCAST + "PLAYLIST_EXPANDED");
        managerFilter.addAction(MANAGER_BROADCAST + "ERROR");
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver(this);
        registerReceiver(playlistManagerReceiver, managerFilter);
        // Brings the seek bar, times and buttons in line with whatever service is already known.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist the manager is not saving, unbinds, unregisters the receivers
     * and drops cached views.
     */
    protected void onStop() {
        super.onStop();
        // A fixed playlist is never saved; an expandable one is saved unless the manager is
        // already saving or expanding it.
        if (playlistExpandable && !Audio102403_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // audioService keeps its reference after unbinding; only onDestroy clears it.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unregisterReceiver(audioServiceReceiver);
        unregisterReceiver(playlistManagerReceiver);
        // The views are dropped so that the next updateSeekBar and setTrackTitle look them up
        // again.
        trackTitleView = null;
        seekBar = null;
        // This also clears refreshPending, so a spinner queued before the menu existed is dropped.
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }
}
