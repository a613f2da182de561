/*
 * Screen that lists a playlist of audio tracks and drives playback through a bound AudioService.
 * The playlist is either built directly from the track arrays or, when it is expandable, obtained
 * through Audio102381_PlaylistManager, which hands it back through a static getter after a
 * broadcast. Two receivers, registered in onStart and removed in onStop, keep the controls, seek
 * bar and title in step with the service and the manager. Shuffle and repeat modes live in shared
 * preferences and are pushed both to this screen's playlist and to the service. Context-menu items
 * set ringtones, share a track, or open a track-info dialog that a background lookup fills.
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

/**
 * Implements OnClickListener itself, so a single onClick handles all six control buttons wired up
 * in onCreate.
 */
public class Audio102381 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Takes the playlist the manager loaded or expanded, or rebuilds it when none was stored.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * The receiver holds the activity strongly, so it has to be unregistered when the activity
         * stops, which onStop does.
         */
        final Audio102381 activity;

        public PlaylistManagerReceiver(Audio102381 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Computed once because LOADED and EXPANDED share the update but differ in saving and
            // in the refresh indicator.
            boolean loaded = (MANAGER_BROADCAST + "PLAYLIST_LOADED").equals(action);

            if (loaded || (MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action))
            {
                // The broadcast only signals that the playlist is ready. The playlist itself is
                // read through the static getter, not from the intent.
                Playlist newPlaylist = Audio102381_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The loaded playlist takes the modes stored in shared preferences, not the
                    // ones it was saved with.
                    newPlaylist.setRepeatMode(activity.getRepeatMode());
                    newPlaylist.setPlayOrder(activity.getPlaylistMode());
                    activity.playlist = newPlaylist;
                    // Copies the service's current track and state into the new playlist before
                    // the list is redrawn from it.
                    activity.setPlaylistTracks(newPlaylist);
                    activity.updateListAdapter();
                    activity.updateShuffleIcon(activity.getPlaylistMode());
                    activity.updateRepeatIcon(activity.getRepeatMode());

                    // A loaded playlist is saved again with the modes it took; the manager has
                    // saved an expanded one already.
                    if (loaded) {
                        activity.savePlaylist();
                        activity.updateSeekBar();
                        // A paused service gets the blinking elapsed time back, as a Paused state
                        // broadcast would give it.
                        if (activity.isPlayingPlaylist() && activity.audioService.isPaused()) {
                            activity.progressHelper.startBlinking();
                        }
                    }
                }
                // After an expand the indicator is cleared whether or not a playlist came back.
                if (!loaded) {
                    activity.hideRefreshIndicator();
                }
            }
            else if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action))
            {
                // With no stored playlist to load, the playlist is rebuilt from the track arrays.
                activity.expandPlaylist();
            }
            else if ((MANAGER_BROADCAST + "ERROR").equals(action))
            {
                // Only ERROR_EXPANDING clears the indicator, which is raised only around expands.
                String status = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS");
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    activity.hideRefreshIndicator();
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the play controls, seek bar and title. Events
     * of a playlist other than this activity's are dropped.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        final Audio102381 activity;

        public AudioServiceReceiver(Audio102381 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This also drops every event that arrives before the service is bound, since
            // audioService is null until then.
            if (!activity.isPlayingPlaylist()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action))
            {
                switch (PlaybackState.valueOf(intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.STATE")))
                {
                    case Preparing:
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        activity.updatePlayPauseVisibility(true);
                        // stopBlinking also forces the elapsed time visible, so a blink caught in
                        // its hidden phase does not leave the view blank.
                        activity.stopBlinking();
                        // A new track starts at zero until position broadcasts arrive.
                        activity.seekBar.setProgress(0);
                        activity.setCurrentTime("0:00");
                        break;
                    case Paused:
                        // The elapsed time blinks while paused.
                        activity.updatePlayPauseVisibility(false);
                        activity.progressHelper.startBlinking();
                        break;
                    case Playing:
                        // updateSeekBar rereads the duration and position from the service, and
                        // posts the position updater again while playing.
                        activity.updateSeekBar();
                        activity.updatePlayPauseVisibility(true);
                        activity.stopBlinking();
                        break;
                    case Stopped:
                        activity.seekBar.setProgress(0);
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseVisibility(false);
                        activity.stopBlinking();
                        // The title is blanked on stop unless it shows the no-track string.
                        if (!activity.getString(R.string.no_track).equals(activity.statusText)) {
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                ((BaseAdapter) activity.getListAdapter()).notifyDataSetChanged();
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action))
            {
                // The position uses the same unit as the seek bar maximum, which comes from
                // getDuration. It is 0 when the extra is absent.
                int seekPosition = intent.getIntExtra("net.ixvoro.abuhanzalah.chilat.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(seekPosition);
                activity.setCurrentTime(TimeFormatter.format(seekPosition));
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                // Empty text shows the no-track string; other text is blanked while stopped, as
                // the Stopped state does to the title.
                String nowPlayingText = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if (activity.audioService.isStopped() && !activity.getString(R.string.no_track).equals(activity.statusText)) {
                    nowPlayingText = "";
                }
                activity.setTrackTitle(nowPlayingText);
            }
            else if (BROADCAST_ERROR.equals(action))
            {
                String errorMessage = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it was.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

    static boolean autoResume = true;
    /**
     * A single helper shared by all instances; onCreate asks it whether to show the home-as-up
     * arrow.
     */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

    /**
     * Load, expand and save requests all pass this same file name, so all three act on one stored
     * playlist.
     */
    public static final String playlistFileName = "Audio102381_playlist.json";
    /**
     * Both onCreate and expandPlaylist build with this name, so the two paths name the playlist
     * alike.
     */
    private static final String playlistName = "Audio102381/playlist_549214_530269_102381";
    /**
     * Preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private static final String MODES = "net.ixvoro.abuhanzalah.chilat.AudioActivity";
    /**
     * These prefixes are joined with LOAD, EXPAND, SAVE and the broadcast names such as
     * PLAYLIST_LOADED. Every request and filter in this class goes through them.
     */
    private static final String MANAGER_ACTION = "net.ixvoro.abuhanzalah.chilat.Audio102381.PlaylistManager.action.";
    private static final String MANAGER_BROADCAST = "net.ixvoro.abuhanzalah.chilat.Audio102381.PlaylistManager.broadcast.";
    private static final String MANAGER_EXTRA = "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.";

    /**
     * Actions of the audio service's broadcasts. onStart registers them, and AudioServiceReceiver
     * matches them.
     */
    private static final String BROADCAST_ERROR = "net.ixvoro.abuhanzalah.chilat.broadcast.ERROR";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_STATE_CHANGED = "net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED";

    /**
     * Dialog ids for showDialog: ABOUT_DIALOG 0, TRACK_INFO_DIALOG 2, GETTING_TRACK_INFO_DIALOG 3.
     * The track-info helpers remove and show 3 and 2 by number.
     */
    private static final int ABOUT_DIALOG = 0;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Every use here checks this for null first, either directly or through isPlayingPlaylist.
     * onDestroy clears it.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    Playlist playlist;
    /**
     * serviceBound and bindPending together keep onStart and playTrackAt from binding twice.
     * onStop clears both, but only after a completed binding.
     */
    boolean serviceBound;
    boolean cacheServiceBound;
    boolean needsRefresh;
    private boolean bindPending;
    private ServiceConnection audioConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looked up again by updateSeekBar and cleared by onStop.
     */
    SeekBar seekBar;
    /**
     * updateSeekBar posts this on the seek bar one second later, and only while the service is
     * playing.
     */
    Runnable positionUpdater;
    /**
     * Drives the elapsed-time blink through the BlinkRunnable given in the constructor.
     */
    ProgressHelper progressHelper;
    /** The blink phase of BlinkRunnable: true shows the elapsed time on its next run. */
    boolean blinkVisible;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /** The last text given to setTrackTitle. */
    String statusText;

    /**
     * Saved and restored across recreation. onPrepareDialog fills the track-info dialog only while
     * this is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved in onSaveInstanceState and restored in
     * onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup. postTrackInfo clears it when a result arrives, and onDestroy cancels it.
     */
    MetadataTask pendingTask;
    /**
     * The item whose info is being fetched. It is saved as a parcelable and restored in onCreate
     * for onPrepareDialog.
     */
    AudioItem pendingItem;
    /** The last live-stream uri whose status page failed; it is not fetched again. */
    volatile String lastBadHtml;

    /**
     * Null until onCreateOptionsMenu runs, and always null for a playlist that is not expandable.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    /**
     * Decided once in onCreate. It chooses between loading through the manager and building
     * directly, and it gates the refresh item, the refresh in onRestart, and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * This screen's index from getActivityIndex, used for the title; it is -1 when the class is
     * not listed.
     */
    int themeId;
    private Toast toast;
    /** Posts to the main thread, so runnables posted here may touch views. */
    private final Handler uiHandler;

    /**
     * The connection and the runnables capture this activity, so they exist before any lifecycle
     * callback can use them.
     */
    public Audio102381()
    {
        uiHandler = new Handler();
        audioConnection = new PlaybackServiceConnection(this);
        progressHelper = new ProgressHelper(new BlinkRunnable(this));
        positionUpdater = new ProgressUpdateRunnable(this);
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts, plus the uri when the item
     * asks for it; with no title the uri alone. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem track)
    {
        String trackTitle = track.getTitle();
        if (trackTitle == null || trackTitle.length() == 0) {
            // Without a title, the artist, album and year are ignored. For example, an untitled
            // item with uri x gives just x.
            trackTitle = (track.getUri() != null ? track.getUri() : "");
        } else {
            String details = "";
            // For example, artist A, no album and year 1999 give "A, 1999", so title T becomes "T
            // (A, 1999)".
            for (String detail : new String[] {track.getArtist(), track.getAlbum(), track.getYear()}) {
                if (detail != null && detail.length() > 0) {
                    details += (details.length() > 0 ? ", " : "") + detail;
                }
            }
            if (details.length() > 0) {
                trackTitle += " (" + details + ")";
            }
            if (track.shouldShareUri()) {
                trackTitle += " " + track.getUri();
            }
        }
        // An item with neither title nor uri yields an empty string rather than the wrapped one.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Checks, in order: external storage mounted, a valid item, not a live stream, and for type 1
     * a phone. Only then is SetRingtoneService started. Each failure shows a long toast.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        // The item is looked up first but checked only after the storage check, so missing storage
        // is reported even for a bad position.
        AudioItem item = (playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.getType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasCellularPhone()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    /**
     * The label of RingtoneManager.TYPE_RINGTONE or TYPE_NOTIFICATION. Any other type gets the TYPE_ALARM label.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        // For example, TYPE_ALARM, or any other value, gives the alarm_sound label.
        return getString(ringtoneType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone : ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
    }

    /**
     * A missing telephony manager counts as having a phone.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as having no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void loadPlaylist(long maxAge)
    {
        // PlaylistManagerReceiver handles the answer, which is either a PLAYLIST_LOADED or a
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent(MANAGER_ACTION + "LOAD", null, this, Audio102381_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFileName);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Registers a fresh playlist with the manager and asks it to fill the playlist from the track
     * arrays. The name must match the one used in onCreate, or the two are not the same playlist.
     */
    final void expandPlaylist()
    {
        // Builds a named playlist that carries the stored modes and has no tracks set here; the
        // EXPAND request supplies the track arrays.
        Playlist newPlaylist = new PlaylistExpander(this).setName(playlistName)
                .setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).build();
        if (newPlaylist != null) {
            // The playlist is handed over through the static setter before startService.
            Audio102381_PlaylistManager.setCurrentPlaylist(newPlaylist);
            Intent intent = new Intent(MANAGER_ACTION + "EXPAND", null, getApplicationContext(), Audio102381_PlaylistManager.class);
            intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio102381_track_files);
            intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio102381_track_titles);
            intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio102381_track_descriptions);
            intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio102381_track_types);
            intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFileName);
            // The expanded playlist is to be saved under the same file name that loadPlaylist
            // reads.
            intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The indicator stays up until PlaylistManagerReceiver sees PLAYLIST_EXPANDED, or an
            // ERROR whose status is ERROR_EXPANDING.
            showRefreshIndicator();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // The adapter keeps showing the previous playlist, which may be none.
            updateListAdapter();
        }
    }

    // Hands the playlist to the playlist manager, which saves it to playlistFileName
    final void savePlaylist()
    {
        Intent intent = new Intent(MANAGER_ACTION + "SAVE", null, this, Audio102381_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFileName);
        // The static handoff happens before startService, so the queued request finds this
        // playlist when it runs.
        Audio102381_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service and carries the service's current track over to it, unless
     * the service holds another playlist, which is left alone.
     */
    final void setPlaylistTracks(Playlist newPlaylist)
    {
        // Without a bound service nothing is handed over. Callers still update the list from the
        // playlist.
        if (audioService == null) {
            return;
        }
        Playlist orig = audioService.getPlaylist();
        if (orig != null) {
            // Identity comes first: the same instance needs no index copying, only the state.
            if (orig != newPlaylist) {
                // While another playlist is playing, the service keeps it and is not given
                // newPlaylist.
                if (!orig.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's current item is looked up in newPlaylist, by item, then by uri.
                AudioItem origTrack = audioService.getCurrentItem();
                // For example, when newPlaylist holds a copy of the playing item that indexOf does
                // not match, indexOfUri still finds it by its uri.
                int newTrack = (origTrack != null ? newPlaylist.indexOf(origTrack) : -1);
                if (newTrack == -1 && origTrack != null) {
                    newTrack = newPlaylist.indexOfUri(origTrack.getUri());
                }
                // If neither lookup finds the track, -1 is not a valid index, and newPlaylist
                // keeps its own current index.
                if (newPlaylist.isValidIndex(newTrack)) {
                    newPlaylist.setCurrentIndex(newTrack);
                }
            }
            // The service's playback state is copied whenever the service had a playlist,
            // including the same instance.
            newPlaylist.setPlaybackState(audioService.getState());
        }
        // A service that had no playlist simply receives newPlaylist.
        audioService.setPlaylist(newPlaylist);
        audioService.refreshPlaylist();
    }

    // Creates the adapter once and afterwards only swaps its playlist
    void updateListAdapter()
    {
        if (getListAdapter() == null) {
            // Created on first use with this screen's row layout.
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio102381));
        } else {
            ((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Makes position current on the activity's playlist, then gives that playlist to the service
     * and starts the track.
     */
    private void playTrackAt(int position)
    {
        // The index is set even when the service is not bound, so a later press of play uses it.
        playlist.setCurrentIndex(position);
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            // Auto-resume is switched off for a track the user picked.
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", position);
            // Started before binding, so it keeps running after onStop unbinds.
            startService(intent);

            // Clearing the cached view makes updateSeekBar read the title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                // bindPending keeps onStart from binding a second time before the connection is
                // up.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound, so the seek bar is refreshed at once for the new track.
                updateSeekBar();
            }
        }
    }

    /**
     * The guard for whether the service's events and controls concern this activity's playlist.
     */
    final boolean isPlayingPlaylist()
    {
        // Compares through isSamePlaylist rather than identity, so a separate instance of this
        // playlist, such as a reloaded one, still counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up again, because onStop clears it. The bar is enabled only while the
     * service plays this playlist; its range is the track's duration.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (!isPlayingPlaylist()) {
            // The bar is disabled, not hidden, while the service is idle or playing another
            // playlist.
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            // The maximum is the duration, so progress can be set in the same units as
            // getCurrentPosition.
            seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null) {
                // Reached after playTrackAt cleared the cached title view, so the title is
                // refilled from the service.
                setTrackTitle(audioService.getNowPlayingText());
            }
            // -1 means no known position or duration.
            int currentPosition = audioService.getCurrentPosition();
            seekBar.setProgress(currentPosition != -1 ? currentPosition : 0);
            setCurrentTime(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
            int totalTime = audioService.getDuration();
            totalTimeView.setText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
            if (audioService.isPlaying()) {
                // Posted only while playing; paused or stopped tracks leave the bar still.
                seekBar.postDelayed(positionUpdater, 1000L);
            }
        } else {
            // Not prepared yet, so the bar sits at 0 and keeps its previous maximum.
            seekBar.setProgress(0);
        }
        // A new listener is set on every call and replaces the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        // Reached only while the service plays this playlist, so audioService is non-null here.
        updatePlayPauseVisibility(audioService.isPlaying());
    }

    final void setCurrentTime(String timeText)
    {
        currentTimeView.setText(timeText);
    }

    // Stops the blink and leaves the elapsed time shown
    final void stopBlinking()
    {
        progressHelper.stopBlinking();
        // The view may be in the hidden blink phase when blinking stops.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    final void setTrackTitle(String text)
    {
        // Stored before the view is touched, so onSaveInstanceState and the no-track checks see
        // the text even while no view is cached.
        statusText = text;
        if (trackTitleView == null) {
            // Looked up lazily, because playTrackAt and onStop clear the cached view.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        trackTitleView.setText(text);
    }

    /**
     * Exactly one of play and pause is shown: pause only while playing this activity's playlist.
     */
    final void updatePlayPauseVisibility(boolean isPlaying)
    {
        // For example, isPlaying true while the service plays another playlist still shows the
        // play button here.
        boolean playing = isPlaying && isPlayingPlaylist();
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    // Shows a short toast, reusing one Toast so quick toggles replace its text
    private void showToast(String text)
    {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.show();
    }

    // The modes are kept in the preferences file the playlist screens share
    final RepeatMode getRepeatMode()
    {
        // Defaults to OFF when no mode was stored.
        return RepeatMode.valueOf(getSharedPreferences(MODES, MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    final PlayOrder getPlaylistMode()
    {
        // Defaults to SEQUENTIAL when no mode was stored.
        return PlayOrder.valueOf(getSharedPreferences(MODES, MODE_PRIVATE).getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
    }

    /**
     * Sets the order on the activity's playlist and on the service's, shuffling each instance
     * once, and keeps it under PLAYLIST_MODE.
     */
    private void setPlaylistMode(PlayOrder playOrder, String toastText)
    {
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                // Shuffles on every switch to SHUFFLE, so choosing shuffle again gives a new
                // order.
                playlist.shuffle();
            }
        }
        Playlist orig = (audioService != null ? audioService.getPlaylist() : null);
        // The service's playlist gets the same order, and its own shuffle, only when hasSameOrder
        // reports that it differs from this playlist.
        if (orig != null && !orig.hasSameOrder(playlist)) {
            orig.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                orig.shuffle();
            }
        }
        updateShuffleIcon(playOrder);
        // commit writes synchronously, so the next getPlaylistMode reads the new value.
        getSharedPreferences(MODES, MODE_PRIVATE).edit().putString("PLAYLIST_MODE", playOrder.name()).commit();
        if (toastText != null) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastText)
    {
        // The repeat mode goes to the service itself as well as to this playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIcon(repeatMode);
        getSharedPreferences(MODES, MODE_PRIVATE).edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        if (toastText != null) {
            showToast(toastText);
        }
    }

    /**
     * Looks the view up on every call. The icon follows the order passed in, not the stored one.
     */
    void updateShuffleIcon(PlayOrder playOrder)
    {
        ((ImageView) findViewById(R.id.indicator_shuffle)).setImageDrawable(getResources().getDrawable(
                playOrder == PlayOrder.SHUFFLE ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off));
    }

    /**
     * ONE_TRACK and ALL_TRACKS have their own icons; OFF and any other value show the off icon.
     */
    void updateRepeatIcon(RepeatMode repeatMode)
    {
        ((ImageView) findViewById(R.id.indicator_repeat)).setImageDrawable(getResources().getDrawable(
                repeatMode == RepeatMode.ONE_TRACK ? R.drawable.ic_indicator_repeat_one
                        : repeatMode == RepeatMode.ALL_TRACKS ? R.drawable.ic_indicator_repeat_all : R.drawable.ic_indicator_repeat_off));
    }

    /**
     * The refresh item may not exist yet; refreshPending records the request, and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshIndicator()
    {
        if (refreshMenuItem != null) {
            // The progress layout replaces the item's icon until hideRefreshIndicator clears it.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    final void hideRefreshIndicator()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clearing refreshPending also drops a request made before the menu existed.
        refreshPending = false;
    }

    /**
     * Text to share: the prepared service's now-playing text, plus the uri when the item asks for
     * it; else the playlist's current item; else the app title.
     */
    private Intent buildShareIntent()
    {
        String nowPlayingText = "";
        if (audioService != null && audioService.isPrepared()) {
            String serviceText = audioService.getNowPlayingText();
            // The no-track placeholder is never shared as if it were a song.
            if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, serviceText);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                // The uri is appended after a space, or stands alone when there is no text.
                nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlayingText.length() == 0) {
            // themeId selects this screen's title, or the app name when it is -1.
            nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
        }
        return shareIntent(nowPlayingText);
    }

    private Intent shareIntent(String text)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;
    }

    // Fills the fields shown by the track info dialog from a stream's status
    void applyTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        // Compared by reference: only the shared empty instance counts as no metadata.
        trackInfoTitle = item.getTitle();
        // Reset first, so a lookup without metadata hides the stream section.
        trackInfoShoutcast = "";
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The song title follows the item title after a blank line.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            // A status of 0 reads as offline, and any other value as online.
            trackInfoShoutcast = getString(metadata.getStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())
                    + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
                    + lineSeparator + getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
                    + lineSeparator + getString(R.string.metadata_bitrate, metadata.getBitrate());
        }
        // Stream metadata has no artist, album or year, so showTrackInfoSection hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the pending lookup, then applies the result on the main thread.
     */
    void postTrackInfo(AudioItem track, TrackMetadata metadata)
    {
        // Cleared before posting, so a finished task is neither cancelled by onDestroy nor saved
        // as pending.
        pendingTask = null;
        pendingItem = null;
        uiHandler.post(new Audio102381_TrackLoadedRunnable(this, track, metadata));
    }

    /**
     * True for a uri other than the last one whose status page failed.
     */
    private boolean hasNewHtml(String url)
    {
        // For example, after a failure on uri u, u is skipped while any other uri is fetched. A
        // null uri is never fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    // True when the given uri has a cached file on disk
    boolean isCached(String uri)
    {
        // Requires the cache service to be bound; without it every uri counts as not cached.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    @Override
    public void onBackPressed()
    {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's playlist to the service first, taking over from
                // any other playlist.
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Index 0 is used when there is no playlist.
                intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // When the service is on another playlist, prev and next only move this list's cursor.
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
            // Toggles against the stored mode, not against the icon.
            if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS.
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
     * Group ids pick the action, and the item id carries the row's position. Groups 1, 2 and 3
     * map to ringtone types 1, 2 and 4.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // onCreateContextMenu set each item id to the row position.
        int listIndex = item.getItemId();
        // Null for an invalid position. The ringtone cases check it again in setAsRingtone, and
        // the others check it here.
        AudioItem audioItem = (playlist != null && playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null);
        switch (item.getGroupId()) {
            case 1:
                setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                return true;
            case 2:
                setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                return true;
            case 3:
                setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                return true;
            case 4:
                if (audioItem != null) {
                    startActivity(shareIntent(buildNowPlayingText(audioItem)));
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                return true;
            case 6:
                // onPrepareDialog starts the lookup of the stored item.
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the inflated layout's own ids, so the controls are found by their ids below.
        stub.setInflatedId(View.NO_ID);
        // Inflated before any lookup of the controls, which exist only after this call.
        stub.inflate();
        ((TextView) findViewById(R.id.track_title)).setTextColor(Color.parseColor("#bebebe"));
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box, R.id.indicator_repeat_box}) {
            findViewById(id).setOnClickListener(this);
        }

        // -1 when this class is not listed, which applyTheme turns into the app name.
        themeId = ActionBarHelper.getActivityIndex(this);
        ActionBar actionBar = getSupportActionBar();
        // Title display is switched off here and switched on again by applyTheme, which also sets
        // the text.
        ActionBarHelper.setDisplayOptions(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
        ActionBarHelper.applyTheme(this, actionBar, themeId);

        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        findViewById(R.id.background_frosting).setBackgroundColor(0x7f333333);

        // Restores the keys that onSaveInstanceState wrote; the status text also goes back into
        // the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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

        // An expandable playlist comes from the manager: when it is busy, its broadcast delivers
        // the playlist; else the stored file is loaded, at most 24 hours old unless track info is
        // being restored. Any other playlist is built from the track arrays at once.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio102381_track_types, R.array.Audio102381_track_files);
        if (Audio102381_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only an expand in progress raises the refresh indicator; a load in progress does
            // not.
            if (Audio102381_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        } else if (playlistExpandable) {
            loadPlaylist(showingTrackInfo || pendingItem != null ? 0L : DateUtils.DAY_IN_MILLIS);
        } else {
            // Built synchronously with the tracks set directly, so the list shows at once without
            // the manager.
            playlist = new PlaylistExpander(this).setName(playlistName)
                    .setTracks(this, R.array.Audio102381_track_files, R.array.Audio102381_track_titles,
                            R.array.Audio102381_track_descriptions, R.array.Audio102381_track_types)
                    .setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).build();
            updateListAdapter();
        }

        // Volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.setup(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is registered only for the list view, so menuInfo is an AdapterContextMenuInfo.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // An invalid position gets a menu with no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).getTitle());
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // The ringtone entry is offered only on devices with a phone.
            if (hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case ABOUT_DIALOG:
                return AboutDialogs.create(this);
            case TRACK_INFO_DIALOG:
                // Kept in a field because onPrepareDialog and onSaveInstanceState read its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new OkFlagListenerV2(this))
                        .setOnCancelListener(new CancelFlagListenerV2(this))
                        .create();
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListenerV2(this));
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        provider.setShareHistoryFileName("share_history.xml");
        // The provider gets the text as it is when the menu is created.
        provider.setShareIntent(buildShareIntent());
        inflater.inflate(R.menu.default_options_menu, menu);

        // Only an expandable playlist has a refresh action; a refresh requested earlier shows now.
        if (playlistExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running lookup, so its callbacks have nothing pending to act on.
     */
    @Override
    protected void onDestroy()
    {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        // The pending lookup is cancelled and forgotten, and the service reference is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id)
    {
        playTrackAt(position);
        super.onListItemClick(listView, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case R.id.refresh:
                // Refresh always rebuilds the playlist from the track arrays instead of reading
                // the stored file.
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
                // Requires this playlist to be the one playing; otherwise a toast reports that
                // there is no current track.
                if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    getListView().setSelection(playlist.getCurrentIndex());
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            default:
                // About and home are handled by ActionBarHelper, like on the other screens.
                return ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        LifecycleHelper.onPause(this);
        super.onPause();
    }

    /**
     * Dialog 2 shows each track-info section only when its text is non-empty; dialog 3 starts the
     * lookup of the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set.
        if (id == TRACK_INFO_DIALOG && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                // Posted so the saved scroll offset is applied after the dialog's layout.
                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new ScrollToRunnableV2(this, scrollView));
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            AudioItem track = pendingItem;
            if (track == null) {
                // With no item stored, an error runnable is posted to the main thread.
                uiHandler.post(new TrackInfoErrorRunnableV2(this));
            } else if (track.getType().isLiveStream()) {
                // A live stream is fetched again only when its uri differs from lastBadHtml.
                if (hasNewHtml(track.getUri())) {
                    LocalTrackInfoTask task = new LocalTrackInfoTask(new Audio102381_MetadataCallback(this, track));
                    pendingTask = task;
                    // The result returns through Audio102381_MetadataCallback for this track.
                    task.execute(track.getUri());
                } else {
                    // A skipped stream still gets a result: TrackMetadata.empty(), which
                    // applyTrackInfo treats as no metadata.
                    postTrackInfo(track, TrackMetadata.empty());
                }
            } else if (track.isAsset()) {
                AudioTrackInfoListenerV2 listener = new AudioTrackInfoListenerV2(this, track);
                try {
                    // The playlist's folder prefixes the asset's uri when it is set.
                    String folder = playlist.getFolder();
                    // For example, folder f and uri a.mp3 open "f/a.mp3", while an empty folder
                    // opens "a.mp3".
                    String path = (folder != null && folder.length() > 0 ? folder + "/" : "") + track.getUri();
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    // If openFd throws, the catch posts ShowTrackRunnableV2 for the track instead.
                    task.execute(getAssets().openFd(path));
                } catch (IOException e) {
                    e.printStackTrace();
                    uiHandler.post(new ShowTrackRunnableV2(this, track));
                }
            } else {
                // Any other item is looked up remotely by its uri.
                RemoteInfoTask task = new RemoteInfoTask(new AudioTrackInfoListenerV2(this, track));
                pendingTask = task;
                task.execute(track.getUri());
            }
        }
    }

    // Shows a section of the track info dialog with its heading and divider, or hides all three
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text)
    {
        // Null and empty text both hide the section. The return value tells the caller whether the
        // section is shown.
        boolean shown = text != null && text.length() > 0;
        int visibility = (shown ? View.VISIBLE : View.GONE);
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
     * Checks the submenu entries that match the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Exactly one entry in each group is checked.
        menu.findItem(getPlaylistMode() == PlayOrder.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        RepeatMode repeatMode = getRepeatMode();
        menu.findItem(repeatMode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An expandable playlist is refreshed: expanded again when the manager last expanded it,
     * reloaded (at most 24 hours old) when it last saved it.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            // Only EXPANDED and SAVED trigger a refresh. Any other status, such as LOADING, leaves
            // the playlist as it is.
            PlaylistStatus status = Audio102381_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LifecycleHelper.onResume(this);
    }

    /**
     * The keys written here are those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Read from the live view, so the latest scroll position is kept rather than the one
            // restored earlier.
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
     * Binds the service and registers the receivers; onStop undoes each.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        // Bind only, without startService: playTrackAt is what starts the service.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter serviceFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
        serviceFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        serviceFilter.addAction(BROADCAST_POSITION_CHANGED);
        serviceFilter.addAction(BROADCAST_ERROR);
        serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver(this);
        // Registered on every start and unregistered on every stop, so each receiver is registered
        // exactly once while the screen is started.
        registerReceiver(audioServiceReceiver, serviceFilter);

        IntentFilter managerFilter = new IntentFilter(MANAGER_BROADCAST + "PLAYLIST_LOADED");
        managerFilter.addAction(MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED");
        managerFilter.addAction(MANAGER_BROADCAST + "PLAYLIST_EXPANDED");
        managerFilter.addAction(MANAGER_BROADCAST + "ERROR");
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver(this);
        registerReceiver(playlistReceiver, managerFilter);

        // Last, so the seek bar shows the current service state.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist the manager is not saving, unbinds, and unregisters the
     * receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipped while the manager is saving or expanding, because expandPlaylist always asks for
        // a save after expanding.
        if (playlistExpandable && !Audio102381_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (serviceBound) {
            // Only a completed binding is undone here. A binding that is still pending keeps
            // bindPending set.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        unregisterReceiver(audioServiceReceiver);
        unregisterReceiver(playlistReceiver);
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshPending, so no indicator is replayed the next time the menu is
        // created.
        hideRefreshIndicator();
        LifecycleHelper.onStop(this);
    }
}
