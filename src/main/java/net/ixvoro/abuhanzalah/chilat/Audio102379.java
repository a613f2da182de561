/*
 * Runs a list screen for one fixed audio playlist, built from resource arrays, and controls its
 * playback through a bound AudioService. Loading, expanding and saving the playlist are sent as
 * started-service intents to Audio102379_PlaylistManager, and the results return as broadcasts
 * that PlaylistManagerReceiver handles. That receiver swaps in the new playlist and brings the
 * service in step when the service was following this list. AudioServiceReceiver turns the
 * service's state, position, text and error broadcasts into changes to the seek bar, time labels,
 * title and play/pause buttons. Shuffle and repeat modes are stored in a named shared-preferences
 * file and applied to both the activity's playlist and the service's copy. Receivers and the
 * service binding are set up in onStart and released in onStop, so broadcasts reach the screen
 * only while it is started.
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

/**
 * Acts as its own View.OnClickListener, so the transport buttons and both indicator boxes all
 * reach onClick, which tells them apart by view id.
 */
public class Audio102379 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Keeps a reference to the activity it was built for and changes that activity's fields
     * directly. It is registered in onStart and unregistered in onStop. An action matching none of
     * the strings below passes through every branch without effect.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver
    {
        final Audio102379 activity;

        public PlaylistManagerReceiver(Audio102379 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.ixvoro.abuhanzalah.chilat.Audio102379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                AudioService svc = activity.audioService;
                // Worked out before activity.playlist is replaced, so it compares against the old
                // list. A null service gives false. A service with no playlist gives true. A
                // service holding this screen's list gives true. A service playing some other list
                // gives false, and that playback is left alone.
                boolean syncPlayer = !(svc == null || svc.getPlaylist() != null && !svc.getPlaylist().isSamePlaylist(activity.playlist));

                // The modes are read before the swap because getRepeatMode and getPlaylistMode
                // read the stored preference first. They are then forced onto the incoming
                // playlist, so a loaded file cannot override the user's current choice.
                RepeatMode saveRepeatMode = activity.getRepeatMode();
                PlayOrder savePlaylistMode = activity.getPlaylistMode();
                // Reads the manager's static current-playlist slot, which expandPlaylist and
                // savePlaylist also write. A null result leaves the screen and the service
                // untouched.
                Playlist newPlaylist = Audio102379_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null)
                {
                    activity.playlist = newPlaylist;

                    activity.playlist.setRepeatMode(saveRepeatMode);
                    activity.playlist.setPlayOrder(savePlaylistMode);
                
                    // Runs after activity.playlist already points at the new list, so the
                    // comparison inside setPlaylistTracks is between the service's list and the
                    // new one. That method may move the new list's current index onto the item the
                    // service is playing.
                    activity.setPlaylistTracks(activity.playlist);
                    
                    activity.updateListAdapter(activity.getListView());
                    activity.updateShuffleIcon(activity.getPlaylistMode());
                    activity.updateRepeatIcon(activity.getRepeatMode());

                    // Let's save it - we may have set shuffle mode, repeating mode, etc. on it
                    activity.savePlaylist();

                    // When the service had no list or was on this one, it is handed the new
                    // object. This uses the same setPlaylist-then-refreshPlaylist pair that
                    // playTrackAt and onClick use.
                    if (syncPlayer)
                    {
                        svc.setPlaylist(activity.playlist);
                        svc.refreshPlaylist();
                    }

                    // Re-reads duration and position from the service, because the seek bar may
                    // still be showing values from before the swap.
                    activity.refreshSeekBar();
                    
                    // With the service paused on this playlist, the elapsed time blinks, as in the Paused
                    // branch of AudioServiceReceiver.
                    if (activity.audioService != null && activity.isServicePlayingPlaylist()) {
                        PlaybackState state = svc.getState();
                        switch (state) {
                            case Paused:
                                if (activity.progressHelper != null) {
                                    activity.progressHelper.startBlinking();
                                }
                                break;
                            default:
                                break;
                        }
                    
                    }
                }
            }
            else 
            if ("net.ixvoro.abuhanzalah.chilat.Audio102379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded from the saved file, so the playlist is rebuilt from
                // the resource arrays. expandPlaylist also turns on the refresh spinner.
                activity.expandPlaylist();
            }
            else
            if ("net.ixvoro.abuhanzalah.chilat.Audio102379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Does the same swap as the loaded branch, but it does not save the playlist or
                // restart the paused-time blink.
                AudioService svc = activity.audioService;
                boolean syncPlayer = !(svc == null || svc.getPlaylist() != null && !svc.getPlaylist().isSamePlaylist(activity.playlist));

                RepeatMode saveRepeatMode = activity.getRepeatMode();
                PlayOrder savePlaylistMode = activity.getPlaylistMode();
                Playlist newPlaylist = Audio102379_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    activity.playlist = newPlaylist;

                    activity.playlist.setRepeatMode(saveRepeatMode);
                    activity.playlist.setPlayOrder(savePlaylistMode);

                    activity.setPlaylistTracks(activity.playlist);
                
                    activity.updateListAdapter(activity.getListView());
                    activity.updateShuffleIcon(activity.getPlaylistMode());
                    activity.updateRepeatIcon(activity.getRepeatMode());

                    if (syncPlayer)
                    {
                        svc.setPlaylist(activity.playlist);
                        svc.refreshPlaylist();
                    }
                }
                
                // Runs whether or not a playlist came back, so the spinner started by
                // expandPlaylist stops in both cases.
                activity.hideRefreshIndicator();
            }
            else if ("net.ixvoro.abuhanzalah.chilat.Audio102379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("net.ixvoro.abuhanzalah.chilat.Audio102379.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the extra does not name a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the screen: it stops
                    // the spinner that expandPlaylist turned on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public static class SetRingtoneReceiver extends BroadcastReceiver
    {

        final Audio102379 activity;

        public SetRingtoneReceiver(Audio102379 activity)
        {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else
            if ("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.ERROR".equals(action))
            {
            }
        }

    }

    /**
     * Ignores every broadcast unless the service is playing this activity's own playlist. This
     * keeps playback started from another screen from moving this seek bar or title.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        final Audio102379 activity;

        public AudioServiceReceiver(Audio102379 activity)
        {
            this.activity = activity;
        }


        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (activity.isServicePlayingPlaylist())
            {
                if (BROADCAST_STATE_CHANGED.equals(action))
                {
                    String state = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.STATE");

                    // The state extra must name a PlaybackState constant. valueOf throws on null
                    // or on an unknown name.
                    PlaybackState pbState = PlaybackState.valueOf(state);

                    switch (pbState)
                    {
                        // A new track is starting. The title is taken from the service, the
                        // elapsed time stops blinking and stays visible, and both the bar and the
                        // label go back to zero.
                        case Preparing:
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }
                            activity.updatePlayPauseVisibility(true);
                            if (activity.progressHelper != null && activity.currentTimeView != null) {
                                activity.progressHelper.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setCurrentTimeText("0:00");

                            break;
                        // The play button comes back, and the elapsed-time label starts blinking
                        // through progressHelper until a Preparing, Playing or Stopped state
                        // arrives.
                        case Paused:
                            activity.updatePlayPauseVisibility(false);
                            if (activity.progressHelper != null) {
                                activity.progressHelper.startBlinking();
                            }
                            break;
                        case Playing:
                            // refreshSeekBar sets the bar's maximum from the track duration and,
                            // while the service is playing, posts the progress ticker.
                            activity.refreshSeekBar();
                            activity.updatePlayPauseVisibility(true);
                            if (activity.progressHelper != null && activity.currentTimeView != null) {
                                activity.progressHelper.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // onStop clears the seekBar field, so it may need to be found again
                            // here before it is reset.
                            if (activity.seekBar == null) {
                                activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setCurrentTimeText("0:00");
                            activity.updatePlayPauseVisibility(false);
                            if (activity.progressHelper != null && activity.currentTimeView != null) {
                                activity.progressHelper.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Blanks the title after a stop unless it already shows the no_track
                            // text, so that message stays on screen.
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
                    if (listAdapter != null) {
                        // Redraws the rows so the current-track marking in the adapter follows the
                        // new state.
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else
                if (BROADCAST_POSITION_CHANGED.equals(action))
                {
                    if (activity.seekBar != null) {
                        // A missing extra gives 0. The value uses the same units as the bar's
                        // maximum, which refreshSeekBar takes from getDuration.
                        int seekPosition = intent.getIntExtra("net.ixvoro.abuhanzalah.chilat.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(seekPosition);
                        activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else
                if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A real text is blanked while the
                    // service is stopped, unless no_track is already shown. For example, "Song"
                    // arriving while Stopped with title "Old" gives "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = activity.getString(R.string.no_track);
                    }
                    else {
                        if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    activity.setTrackTitle(nowPlayingText);
                }
                else
                if (BROADCAST_TRACK_CHANGED.equals(action))
                {
                    // Nothing to do
                }
                else
                if (BROADCAST_ERROR.equals(action))
                {
                    String errorMessage = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.ERROR_MESSAGE");
                    // The service's error message replaces the track title. A broadcast without a
                    // message leaves the title as it is.
                    if (errorMessage != null) {
                        activity.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService svc = audioService;
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        Audio102379 activity;

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

        public AudioCacheServiceReceiver()
        {
        }
    }

    static boolean autoResume = true;
    /**
     * One helper is shared by every instance. onCreate asks it whether the action bar should show
     * the home-as-up affordance.
     */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

    /**
     * Sent as the FILENAME extra in the LOAD, EXPAND and SAVE requests, so all three refer to the
     * same stored playlist file.
     */
    public static final String playlistFileName = "Audio102379_playlist.json";

	/**
	 * Set by the service connection and cleared in onDestroy. Nearly every method checks it for
	 * null before use, because broadcasts and clicks can arrive before the binding completes.
	 */
	AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    
    private TextView trackTitleView;
    private TextView totalTimeView;
    TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView backgroundView;
    
    /**
     * Saved and restored with the instance state. onPrepareDialog fills the track-info dialog only
     * while this is true.
     */
    boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The description scroll offset, captured in onSaveInstanceState while the info dialog is open
	 * and read back in onCreate.
	 */
	int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The list shown on this screen. The service may hold the same list or another one, and
     * isServicePlayingPlaylist tells which.
     */
    Playlist playlist;
    /**
     * The running metadata fetch and the item it is for. postTrackInfo clears both when a result
     * arrives. onDestroy cancels the task. pendingItem is saved so a rotation during the fetch can
     * restart it.
     */
    MetadataTask pendingTask;
    AudioItem pendingItem;
    private CacheRefreshTask cacheRefreshTask;
    AudioCache audioCache;
    SeekBar seekBar;
    
    private boolean retainingConfig;

    private MenuItem refreshMenuItem;
    /**
     * Cleared in onCreate and cleared again once acted on. While it is true, updateListAdapter
     * starts track 0 if the service is free.
     */
    boolean needsSync;
    /**
     * Decides in onCreateOptionsMenu whether the refresh menu item is kept or removed. It is saved
     * across recreation.
     */
    private boolean needRefreshAction;

    Runnable progressRunnable;

    private int rotation = -1;

    
    private ServiceConnection audioConnection;
    /**
     * The two flags together stop a second bindService call. onStart binds only when both are
     * false, playTrackAt binds only when not connected, and onStop clears both after unbinding.
     */
    boolean serviceConnected;
    private boolean bindPending;
    /**
     * Dialog ids for showDialog: ABOUT_DIALOG 0, TRACK_INFO_DIALOG 2, GETTING_TRACK_INFO_DIALOG 3.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    int themeId;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The four feature flags are all set to true in the constructor. They decide which
     * context-menu entries are added and whether chosen entries act.
     */
    private boolean ringtoneEnabled;

    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of setting up its provider.
     */
    private boolean shareMenuEnabled;
    /**
     * True when the track arrays must be expanded through the playlist manager instead of being
     * built directly in onCreate. It is saved across recreation and controls saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    private ServiceConnection cacheConnection;
    ProgressHelper progressHelper;
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Added to each list position to get a playlist index, and subtracted again when scrolling the
     * list to a playlist index.
     */
    private int listOffset;
	/**
	 * The list's own saved state. onRestoreInstanceState stores it here, and onResume applies it
	 * once and then clears it.
	 */
	private Parcelable listState;
    /**
     * Set when the spinner is asked for before the refresh menu item exists. onCreateOptionsMenu
     * shows the spinner once it has the item, and the value is saved across recreation.
     */
    private boolean refreshPending;
    private Toast toast;
    boolean blinkVisible;
    private static final int ABOUT_DIALOG = 0;
    /**
     * Marked volatile so hasNewHtml always reads the latest value written from any thread. A live
     * stream whose uri equals this value skips the metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * Holds the last text passed to setTrackTitle. Receivers compare it with the no_track string,
     * and it is saved and restored so the title survives recreation.
     */
    String statusText;
    /**
     * Created in the constructor on the thread that builds the activity. Metadata results and
     * error runnables are posted through it.
     */
    private final Handler uiHandler;

	private static final String BROADCAST_ERROR = "net.ixvoro.abuhanzalah.chilat.broadcast.ERROR";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "net.ixvoro.abuhanzalah.chilat.broadcast.TRACK_CHANGED";
	/**
	 * These five actions make up the filter that onStart registers for AudioServiceReceiver.
	 */
	private static final String BROADCAST_STATE_CHANGED = "net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED";


    public Audio102379()
    {
        // -1 marks the theme as not yet chosen. onCreate replaces it with
        // ActionBarHelper.getActivityIndex.
        themeId = -1;
        playbackMode = PlaybackMode.STREAM;
        toast = null;
        serviceConnected = false;
        bindPending = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        uiHandler = new Handler();
        rotation = -1;
        // The connection objects are built once per activity and reused for every bind and unbind,
        // because unbindService must get the same instance that bindService got.
        audioConnection = new AudioServiceConnection(this);
        cacheConnection = new CacheServiceConnection(this);
        // The blink runnable is handed the activity so it can toggle the elapsed-time label while
        // playback is paused.
        progressHelper = new ProgressHelper(new Audio102379_BlinkRunnable(this));
        progressRunnable = new ProgressTicker(this);
    }

    /**
     * Builds "title (artist, album, year)" and leaves out missing parts. For example, title "A",
     * artist "B" and year "Y" give "A (B, Y)". With no title the uri is used alone, without the
     * bracket. When the item asks for it, the uri is appended after a space. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem track)
    {
        String trackTitle;
        String trackArtist;
        String trackAlbum;
        String trackYear;

        trackTitle = "";
        if (track != null) {
            // The title wins. Without a title the uri is used. With neither, the empty string
            // makes the method return "", and callers then fall back on the app name.
            trackTitle = track.getTitle();
            if (trackTitle == null || trackTitle.length() <= 0) {
                // No title, so fall back on the file name
                trackTitle = track.getUri();
                if (trackTitle == null || trackTitle.length() <= 0) {
                    // Hmm, we have nothing
                    trackTitle = "";
                }
                else {
                    trackTitle = track.getUri();
                }
            }
            else {
                trackArtist = track.getArtist();
                trackAlbum = track.getAlbum();
                trackYear = track.getYear();
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0? true : false);
                boolean hasAlbum  = (trackAlbum  != null && trackAlbum.length()  > 0? true : false);
                boolean hasYear   = (trackYear   != null && trackYear.length()   > 0? true : false);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";

                    // Builds "title (artist, album, year)", leaving out whatever is missing
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }
                // Only reached when the item has a title. An item without a title already shows
                // its uri alone, so the uri is not added a second time.
                if (track.shouldShareUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.getUri();
                }
            }
        }

        // Example: title "A" with artist "B" gives "A (B)", which is then placed into the
        // listening_to string.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * The checks run in this order: storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone radio for ringtones. Each failure shows its own long toast. Work that
     * passes all checks goes to SetRingtoneService as an intent.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        // getRingtoneTypeLabel throws for any type other than ringtone,
                        // notification or alarm, so a toast that includes the label is only safe
                        // with one of those three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, net.ixvoro.abuhanzalah.chilat.SetRingtoneService.class);
                        intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder travels with the item and the ringtone type, so the
                        // service gets everything it needs from the intent alone.
                        intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * maxAge is in milliseconds and is passed to the manager with the file name. onCreate sends
     * one day, or 0 while a track-info dialog is being restored, and onRestart sends one day.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102379.PlaylistManager.action.LOAD", null, this, Audio102379_PlaylistManager.class);
        intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and later only swaps in the current playlist. It then
     * restores the scroll position that savePlayerState stored. A null list view skips all of
     * this, including the sync step.
     */
    void updateListAdapter(ListView listView)
    {
        if (listView != null) {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio102379));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity, unlike the named file that holds the
            // modes. listIndex and listTop are written by savePlayerState.
            SharedPreferences playerState = getPreferences(MODE_PRIVATE);
            if (playerState != null) {
                int listIndex = playerState.getInt("listIndex", 0);
                int listTop = playerState.getInt("listTop", 0);
                // Applies the position to getListView rather than to the listView argument.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

    		if (needsSync && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts track 0 when the service is idle, or when it is stopped on a different
                // list. Example: the service is stopped on this same playlist, so nothing is
                // started and the user's stopped track is kept.
                if (audioService.isIdle() || (audioService.isStopped() && !samePlaylist)) {
                    playTrackAt(0);
                }
                // Cleared once checked, so only the first adapter update after the flag is set can
                // start playback.
                needsSync = false;
    		}
        }
    }

    // Fills the fields shown by the track info dialog
    void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        // Compares by reference, so only the shared TrackMetadata.empty() instance counts as
        // having no metadata. The status line reads online for any nonzero status. The listener
        // lines fill the listener, peak, max and bitrate formats in order.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate()))).toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // rows for any track whose info arrives through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    void postTrackInfo(AudioItem track, TrackMetadata metadata)
    {
        // The pending fields are cleared before posting, so a state save after this point no
        // longer records a fetch in progress.
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            // MetadataRunnable runs on the handler's thread, so the result that may come from a
            // background task is applied on the thread that created the activity.
            uiHandler.post(new MetadataRunnable(this, track, metadata));
        }
    }

    void updateShuffleIcon(PlayOrder playOrder)
    {
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Switching on a null PlayOrder throws NullPointerException. Any value other than
            // SHUFFLE shows the shuffle-off icon.
            switch (playOrder) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    private void setPlaylistMode(PlayOrder playOrder, String toastText)
    {
        if (playlist != null) {
            // The activity's list is reshuffled every time shuffle is chosen. Choosing sequential
            // only changes the order setting.
            playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist orig = (audioService != null ? audioService.getPlaylist() : null);
        if (orig != null) {
            orig.setPlayOrder(playOrder);
            // The service's list is shuffled separately, unless its order already matches the
            // activity's list. For example, when both refer to one object that was just shuffled
            // above, it is not shuffled a second time.
            if (playOrder == PlayOrder.SHUFFLE && (playlist != null ? !orig.hasSameOrder(playlist) : true)) {
                orig.shuffle();
            }
        }
        updateShuffleIcon(playOrder);
        // Stored in the named preferences file that getPlaylistMode reads first. commit writes
        // synchronously, so the very next getPlaylistMode call sees the new value.
        SharedPreferences playerState = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", MODE_PRIVATE);
        if (playerState != null) {
            SharedPreferences.Editor editor = playerState.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        // Menu choices pass null and stay silent. Only the indicator-box taps in onClick show a
        // toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the screen's playlist separately, because they may
     * hold different objects. It then stores the mode for getRepeatMode. Unlike shuffle, nothing
     * is reordered.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);
        updateRepeatIcon(repeatMode);

        SharedPreferences playerState = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", MODE_PRIVATE);
        if (playerState != null) {
            SharedPreferences.Editor editor = playerState.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Exactly one of play and pause is shown. Pause shows only while playing this activity's
     * playlist.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        // Even when the caller says playing, the play button stays shown if the service is busy
        // with another list.
        boolean vis = isPlaying && isServicePlayingPlaylist();

        // Views are looked up lazily and cached. The buttons can be missing if the controls stub
        // did not inflate, so each one is null-checked.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (vis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (vis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewHtml(String url)
    {
        boolean result = false;
        // True for any non-null uri that differs from the last bad one. Example: with lastBadHtml
        // null, every non-null uri counts as new, and a null uri never does.
        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    // True when the given uri has a cached file on disk
    boolean isCached(String uri)
    {
        // The checks short-circuit, so getPath is only reached with a bound cache service and a
        // non-empty uri.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Uses the position both as the playlist index and as the adapter position. Callers pass a
     * list position plus listOffset. The item must exist in the adapter and a service must be
     * bound, or nothing is sent after the index is set.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem clickedItem = (AudioItem)getListAdapter().getItem(position);
        if (clickedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();

            // Auto-resume is turned off before the explicit play request, so the service acts on
            // this request instead of restoring an earlier track.
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing the cached view makes the next refreshSeekBar call setTrackTitle with the
            // service's now-playing text, because it only does so while this field is null.
            trackTitleView = null;
            // Binding with the same play intent keeps the service alive and connects it. Once
            // connected, the seek bar is refreshed right away instead.
            if (!serviceConnected) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshSeekBar();
    		}
        }
    }

    // Shows a short toast, reusing the same Toast instance
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick repeated toggles replace the text instead of queueing
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Brings a freshly loaded or expanded list in line with what the service is doing, then hands
     * it to the service. With no service or no new list, nothing happens.
     */
    private void setPlaylistTracks(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist orig = audioService.getPlaylist();
            if (orig != null)
            {
                // The comparison state is reset before isEqualTo and isSamePlaylist are used
                // below.
                Playlist.resetComparison();
                if (!orig.isEqualTo(playlist)) {
                    if (!orig.isSamePlaylist(newPlaylist)) {
                        // The service is playing an unrelated list, so it keeps that list and the
                        // new one is not pushed.
                        return;
                    }
                    // Use the service playlist's own index when newPlaylist holds the service's
                    // current item there. Otherwise search newPlaylist, first by item and then by uri.
                    // For example, the service is playing item X at index 3 of the old list, and X
                    // sits at index 5 in newPlaylist: index 5 becomes current.
                    int newTrack = orig.getCurrentIndex();
                    if (newTrack == -1 || !AudioItem.isSame(newPlaylist.getItem(newTrack), audioService.getCurrentItem())) {
                        AudioItem origTrack = audioService.getCurrentItem();
                        if (origTrack != null) {
                            newTrack = newPlaylist.indexOf(origTrack);
                            if (newTrack == -1)
                            {
                                newTrack = newPlaylist.indexOfUri(origTrack.getUri());
                            }
                        }
                        else {
                            newTrack = -1;
                        }
                    }
                    // A result of -1, or any out-of-range index, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newTrack))
                        newPlaylist.setCurrentIndex(newTrack);
                }
                // Copies the service's playback state onto the new list so rows can show it as
                // playing or paused.
                newPlaylist.setPlaybackState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Labels RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        String ringtoneLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneLabel;
    }

    private void setTotalTimeText(String timeText)
    {
        // The view is looked up once and cached. A layout without the label makes the call do
        // nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    final void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Builds a playlist shell carrying the name and the current modes, stores it in the manager's
     * static slot, and sends the resource array ids so the manager can fill in the tracks. It also
     * asks the manager to save the file afterwards.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102379.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102379_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistExpander(this).
            setName("Audio102379/playlist_549214_530269_102379").
            setLoadMode(PlaylistLoadMode.AUTOMATIC).
            setPlayOrder(getPlaylistMode()).
            setRepeatMode(getRepeatMode()).
            setOwnerClass(getClass().getName()).
            build();
        if (newPlaylist != null) {
            Audio102379_PlaylistManager.setCurrentPlaylist(newPlaylist);

            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102379_track_files);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102379_track_titles);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102379_track_descriptions);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102379_track_types);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", playlistFileName);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            // The spinner is hidden again by the EXPANDED and ERROR_EXPANDING branches of
            // PlaylistManagerReceiver, and by onStop.
            showRefreshIndicator();
        }
        else {
            // If the shell could not be built, the old playlist stays in place and the adapter is
            // refreshed with it.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    final void setTrackTitle(String text)
    {
        // The text is stored even when the view is missing, so onSaveInstanceState and the
        // receivers still see it.
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Repeat mode comes from the stored preference, else from the playlist or the service
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences playerState = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", MODE_PRIVATE);
        if (playerState != null) {
            // getString falls back to OFF, so the preference normally decides. A stored name that
            // is not a RepeatMode constant makes valueOf throw. The playlist and service are
            // consulted only when no preferences object is returned.
            repeatMode = RepeatMode.valueOf(playerState.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Playlist mode comes from the stored preference, else from the playlist or the service
    final PlayOrder getPlaylistMode()
    {
        PlayOrder playOrder = null;
        SharedPreferences playerState = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", MODE_PRIVATE);
        if (playerState != null) {
            // Works like getRepeatMode: the stored name is used, SEQUENTIAL is the default, and a
            // name that is not a PlayOrder constant makes valueOf throw.
            playOrder = PlayOrder.valueOf(playerState.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            }
            else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    // Saves the list position and the playlist's playback state
    private void savePlayerState()
    {
        int listIndex = getListView().getFirstVisiblePosition();
        View listItem = getListView().getChildAt(0);
        // listTop is the first visible row's pixel offset. Example: row 4 is at the top with 12 px
        // scrolled out of view, so the stored values are listIndex 4 and listTop -12, and
        // setSelectionFromTop later restores exactly that view.
        int listTop = (listItem == null ? 0 : listItem.getTop());

        // getPreferences is private to this activity, which keeps these keys apart from the shared
        // mode file.
        SharedPreferences playerState = getPreferences(MODE_PRIVATE);
        if (playerState != null) {
            SharedPreferences.Editor editor = playerState.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    final boolean isServicePlayingPlaylist()
    {
        // The same test gates AudioServiceReceiver, the play/pause visibility and the enabled
        // state of the seek bar.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing manager counts as having a phone.
     */
    private boolean hasCellularPhone()
    {
        // "phone" is the value of Context.TELEPHONY_SERVICE. A device that reports PHONE_TYPE_NONE
        // counts as having no cellular phone.
        TelephonyManager tm = (TelephonyManager)getSystemService("phone");
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private Intent buildShareIntent()
    {
        String nowPlayingText = "";
        // A prepared service's text is preferred, whichever list it is playing. The no_track
        // placeholder is skipped, and the item's uri is added if it asks to be shared.
        if (audioService != null && audioService.isPrepared()) {
            String serviceText = audioService.getNowPlayingText();
            if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, serviceText);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.shouldShareUri())
                {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.getUri();
                }
            }
        }
        else if (playlist != null) {
            // Without a prepared service, the text comes from the current item of this screen's
            // list through buildNowPlayingText.
            if (playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                nowPlayingText = buildNowPlayingText(item);
            }
        }

        if (nowPlayingText.length() == 0)
        {
            // If both sources give nothing, the share text falls back to the listening_to string
            // with the app name, so a share always has some text.
            nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);

        return shareIntent;
    }

    private void showRefreshIndicator()
    {
        // If the menu item exists yet, the spinner is shown at once. Otherwise the request is
        // remembered in refreshPending until onCreateOptionsMenu finds the item.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    final void hideRefreshIndicator()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Always clears refreshPending, so a request remembered before the menu existed is also
        // dropped.
        refreshPending = false;
    }

	final void refreshSeekBar()
    {
    	// Looks the bar up again on every call, because onStop clears the cached field.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar can only be dragged while the service plays this screen's list. Otherwise it
            // is disabled and keeps its last values.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
            		seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as "0:00" instead of being formatted.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The progress ticker is posted once, a second later, and only while audio
                        // is actually playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new SeekListener is attached on each refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekListener(this));
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
            

    }

    // Hands the playlist to the playlist manager, which saves it to playlistFileName
    final void savePlaylist() {
        Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102379.PlaylistManager.action.SAVE", null, this, Audio102379_PlaylistManager.class);
        intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", playlistFileName);
        // The intent carries only the file name. The playlist itself goes through the manager's
        // static slot, which is set here before the service is started.
        Audio102379_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

    }

    @Override
    public void onBackPressed()
    {
        // The shared lifecycle helper is given the back press before the default handling finishes
        // the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) 
        {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is first given this screen's list, then asked to play its
                    // current index. Without a playlist, index 0 is sent. PLAYER_TYPE 0 is the
                    // same value that onStart sends.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);

                }
            } else if (id == R.id.prev) {
                // When the service is on this list, it is asked to step. Otherwise only the
                // screen's own cursor moves and the rows are redrawn, and nothing starts playing.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as on, so a tap switches to sequential.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode currentMode = getRepeatMode();
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and
                // shows a toast naming the new mode.
                switch (currentMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean itemHandled = false;
        // onCreateContextMenu stores the row's list position as the item id and the action as the
        // group id, so listOffset is added here to get the playlist index.
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            listIndex = item.getItemId();
            listIndex = listIndex + listOffset;
            switch (item.getGroupId()) 
            {
            case 1:
                if (ringtoneEnabled) {
                    setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                }
                itemHandled = true;
                break;

            case 2:
                if (notificationEnabled) {
                    setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                itemHandled = true;
                break;

            case 3:
                if (alarmEnabled) {
                    setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                }
                itemHandled = true;
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                itemHandled = true;
                break;

            case 6:
                if (playlist != null) {
                    AudioItem trackItem = null;
                    trackItem = playlist.getItem(listIndex);
                    if (trackItem != null) {
                        trackItem.getType().isLiveStream();
                        pendingItem = trackItem;
                        // Showing the dialog triggers onPrepareDialog, which starts the metadata
                        // fetch for pendingItem.
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                itemHandled = true;
                break;

            case 14:
                playTrackAt(listIndex);
                itemHandled = true;
                break;

            case 15:
                playTrackAt(listIndex);
                itemHandled = true;
                break;

            case 17:
                if (audioService != null) {
                    // Stop and pause act only when the chosen row is the current track of the list
                    // the service holds. Long presses on any other row are consumed without
                    // effect.
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                itemHandled = true;
                break;

            case 16:
                if (audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                itemHandled = true;
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex));
                    boolean progressReset = false;
                    // For the current track, the service seeks to 0 and the cached progress is
                    // cleared. For other rows, only the cached progress is cleared, and only while
                    // the cache service is bound. Rows are redrawn only when something was reset.
                    if (isCurrentTrack) {
                        audioService.refreshPlaylist();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(listIndex), 0);
                        }
                        progressReset = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(listIndex), 0);
                            progressReset = true;
                        }
                    }

                    if (progressReset) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                itemHandled = true;
                break;
                
            case 19:
                AudioItem item_dc = null;
                if (playlist != null) {
                    item_dc = playlist.getItem(listIndex);
                    if (item_dc != null) {
                        // With a bound cache service the delete call is made directly. Otherwise
                        // the uri goes to AudioCacheService as a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item_dc.getUri());
                        }
                        else {
                            Intent cacheServiceIntent = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", item_dc.getUri());
                            startService(cacheServiceIntent);
                        }
                    }
                }
                itemHandled = true;
                break;

            case 11:
                Playlist sq = playlist;
                if (sq != null) {
                    AudioItem item_sq = sq.getItem(listIndex);
                    if (item_sq != null && item_sq.isCacheable())
                    {
                        // Only cacheable items that are not live streams are downloaded. The last
                        // argument of the bound call matches the AUTOPLAY extra sent on the intent
                        // path: true here and false in the next case.
                        if (!item_sq.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item_sq.getUri(), false, true);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", item_sq.getUri());
                                cacheServiceIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", true);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                }
                itemHandled = true;
                break;

            case 12:
                Playlist dl = playlist;
                if (dl != null) {
                    AudioItem item_dl = dl.getItem(listIndex);
                    if (item_dl != null && item_dl.isCacheable())
                    {
                        if (!item_dl.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item_dl.getUri(), false, false);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", item_dl.getUri());
                                cacheServiceIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                }
                itemHandled = true;
                break;

            case 13:
                Playlist delq = playlist;
                // Cancelling needs the bound cache service. Without it, the choice is consumed
                // with no effect.
                if (delq != null && audioCacheService != null) {
                    AudioItem item_delq = delq.getItem(listIndex);
                    if (item_delq != null) {
                        audioCacheService.cancelDownload(item_delq.getUri());
                    }
                }
                itemHandled = true;
                break;

            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                // Groups with no action here are passed to the superclass.
                itemHandled = super.onContextItemSelected(item);
                break;
            }
        } else {
            // A menu item whose id is -1 is not one of the row items and goes straight to the
            // superclass.
            itemHandled = super.onContextItemSelected(item);
        }
        return itemHandled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The controls come from a ViewStub. If inflation returns no view, the stub is hidden, and
        // each later lookup of a control is null-checked.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView statusView = (TextView) view.findViewById(R.id.track_title);
                if (statusView != null) {
                    try {
                        // The title text is recoloured. Any IllegalArgumentException from
                        // parseColor is swallowed, which leaves the layout's own colour.
                        statusView.setTextColor(Color.parseColor("#bebebe"));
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
        ImageButton prevBtn = (ImageButton)findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton)findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        // -1 is the constructor's marker for no theme chosen yet.
        if (themeId == -1)
        {
            themeId = ActionBarHelper.getActivityIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setDisplayOptions(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // The colour is ARGB: an alpha of 0x7f makes the frosting about half transparent over
            // the background.
            frostingView.setBackgroundColor(0x7f333333);
        }
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key matches the one written in onSaveInstanceState, including its spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");


            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                haveTrackInfo = true;
            } else {
                // A saved pending item, or an info dialog that was open, means track info must be
                // restored. That changes the maxAge used when loading below.
                haveTrackInfo = showingTrackInfo;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        needsSync = false;

        // Get the default playlist ready to go
        if (!Audio102379_PlaylistManager.isLoadingOrExpanding(this)) {
            // A plain list is built at once from the resource arrays and shown. An expandable list
            // is loaded from the saved file through the manager, and the refresh action is kept
            // for it.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio102379_track_types,
                    R.array.Audio102379_track_files);
            if (!playlistExpandable) {
                playlist = new PlaylistExpander(this)
                        .setName("Audio102379/playlist_549214_530269_102379")
                        .setTracks(this
                                , R.array.Audio102379_track_files
                                , R.array.Audio102379_track_titles
                                , R.array.Audio102379_track_descriptions
                                , R.array.Audio102379_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
                        .setOwnerClass(getClass().getName()).build();
                updateListAdapter(listView);
            } else {
                needRefreshAction = true;
                long maxAge = 0L;
                if (!showingTrackInfo && !haveTrackInfo) {
                    // The maximum age is one day. While a track-info dialog is
                    // restored, 0 is passed instead.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent. Its result
            // arrives through PlaylistManagerReceiver. On a fresh start the expandable flag is
            // worked out again, and the spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio102379_track_types,
                        R.array.Audio102379_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio102379_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this,
                (LinearLayout) findViewById(R.id.contentLayout));

        WindowManager wm;
        Display display;
        WindowHelper.setup(this);
        wm = (WindowManager) getSystemService("window");
        // getSystemService is not null-checked. Only the display can be null here, in which case
        // rotation keeps -1.
        display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The item id is the raw list position, without the offset, because onContextItemSelected
        // adds listOffset itself.
        int listIndex = info.position;
    	listIndex = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem trackItem = playlist.getItem(listIndex);
            
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone radio. setAsRingtone checks the
            // radio again when the entry is chosen.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id. After that, onPrepareDialog runs on every
        // showDialog call, and that is where the content and the fetches are set up.
        Dialog dialog = null;
        switch(id)
        {
        case ABOUT_DIALOG: 
            dialog = AboutDialogs.create(this);
            break;

        case TRACK_INFO_DIALOG: 
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill its fields and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder msgBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new OkFlagListener(this))
                .setOnCancelListener(new CancelFlagListener(this));
            dialog = msgBuilder.create();
            break;

    	case GETTING_TRACK_INFO_DIALOG: 
    		ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog is handled by CancelTaskListener, which is given the
            // activity.
            progressDialog.setOnCancelListener(new CancelTaskListener(this));
            dialog = progressDialog;
            break;

    	default:
    		dialog = super.onCreateDialog(id);
    		break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share intent is built at the moment the menu is created, so the provider
                // holds a snapshot of the now-playing text from that moment.
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = buildShareIntent();
                    provider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is applied now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // The pending metadata task is cancelled with interruption allowed, and the background
        // image is cleared after the superclass has finished.
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id)
    {
    	int listIndex = position + listOffset;
        // A negative index is never played, but the superclass is still told about the click.
        if (listIndex >= 0)
        {
            playTrackAt(listIndex);
        }
        super.onListItemClick(listView, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean menuHandled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so updateListAdapter can restore it
                // when the expanded list arrives.
                savePlayerState();
                expandPlaylist();
                break;

            case R.id.share:
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_on:
                // menuHandled stays false after the mode is set, so the same item is also offered
                // to ActionBarHelper and then to the superclass.
                menuHandled = false;
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                menuHandled = false;
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only when there is a playlist. Otherwise the item goes on
                // to the helpers.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    menuHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    menuHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    menuHandled = false;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Scrolls to the current track only when the service is playing this list and
                    // the index is valid. In every other case it falls through to the
                    // no_current_track toast.
                    if (isServicePlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                menuHandled = false;
                break;
        }

        if (!menuHandled) {
            menuHandled = ActionBarHelper.handleOptionsItem(this, item);
        }

        if (!menuHandled) {
            menuHandled = super.onOptionsItemSelected(item);
        }

        return menuHandled;
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();

        // The list position and the playback state are saved on every pause, so they survive even
        // if the process ends while the screen is in the background.
        savePlayerState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its field is non-empty. Otherwise all three are hidden. A
            // missing title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after the description text set just
                            // above has been applied.
                            scrollView.post(new ScrollToRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            if (pendingItem != null) {
                AudioItem track = pendingItem;

                // A live stream is fetched only when hasNewHtml allows it. Otherwise the dialog is
                // filled at once with empty metadata.
                if (track.getType().isLiveStream()) {
                    if (hasNewHtml(track.getUri())) {
                        pendingItem = track;

                        MetadataCallback callback = new MetadataCallback(this, track);
                        LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{track.getUri()});
                    } else {
                        postTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = track;

                    AudioTrackInfoListener trackInfoListener = new AudioTrackInfoListener(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        pendingTask = assetTask;
                        try {
                            String fileUri = track.getUri();
                            String assetFolder = playlist.getFolder();
                            String fullAssetPath = fileUri;
                            // Asset paths are joined with the playlist folder. Example: folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3". An empty or null folder
                            // uses the uri alone.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fullAssetPath = assetFolder + "/" + fileUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullAssetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending fetch is dropped and
                            // ShowTrackRunnable is posted with the bare track.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackRunnable(this, track));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read remotely from
                        // their uri.
                        RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                        pendingTask = task;
                        task.execute(new String[]{track.getUri()});
                    }
                }
            } else if (uiHandler != null) {
                // The progress dialog was shown without a pending item, so an error runnable is
                // posted instead of a fetch.
                uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeSubmenu = shuffleMode.getSubMenu();
            if (shuffleModeSubmenu != null) {
                MenuItem selectedItem;
                int itemId;
                // Any order other than SEQUENTIAL checks the shuffle-on item.
                PlayOrder playOrder = getPlaylistMode();
                if (playOrder == PlayOrder.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                selectedItem = shuffleModeSubmenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeSubmenu = repeatMode.getSubMenu();
            if (repeatModeSubmenu != null) {
	        	int itemId;
	            MenuItem selectedItem;
                RepeatMode currentRepeatMode = getRepeatMode();
                // The radio item that gets checked follows the stored repeat mode, read through
                // getRepeatMode.
                switch (currentRepeatMode) {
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

                selectedItem = repeatModeSubmenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart. An EXPANDED status expands again, and
        // a SAVED status loads the file with a one-day maximum age.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio102379_PlaylistManager.readStatus(this);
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
        // Only stored here. onResume applies it, because the list must exist before it is
        // restored.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            // Applied once and cleared, so later resumes keep the scroll position the user has set
            // since.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        LifecycleHelper.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Reset to false by the next onPause.
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

    	// The list state is also kept in the field, and onRestoreInstanceState reads it back from
    	// the bundle.
    	listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is captured only while the info dialog is open. Otherwise the
                // field keeps its earlier value.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Binds with a START intent only when no connection exists or is pending. The flag is
        // raised first so playTrackAt does not bind a second time.
        if (!serviceConnected && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // This literal is the same action as BROADCAST_STATE_CHANGED. Each receiver is created
            // and registered only when its field is null, and onStop clears the fields again.
            IntentFilter receiverFilter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED");
            receiverFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            receiverFilter.addAction(BROADCAST_POSITION_CHANGED);
            receiverFilter.addAction(BROADCAST_TRACK_CHANGED);
            receiverFilter.addAction(BROADCAST_ERROR);
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.ERROR");
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.Audio102379.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102379.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102379.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        // Runs last, so the seek bar reflects any service that is already bound. A connection that
        // is still pending can show it again later.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio102379_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds only after a completed connection. Both flags are then cleared so the next
        // onStart binds again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindPending = false;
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

        // The cached views are dropped so the next start looks them up again, and any spinner is
        // turned off because the receiver that would clear it is now unregistered.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();

        LifecycleHelper.onStop(this);
    }

}
