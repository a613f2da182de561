/*
 * Drives one fixed playlist's screen: it plays tracks through a bound AudioService and loads,
 * expands and saves the list through Audio102398_PlaylistManager. onCreate builds the views and
 * then starts a load, waits for a running load or expansion, or builds the list straight from
 * resource arrays. onStart binds the service and registers two receivers that onStop removes. The
 * receivers turn service and manager broadcasts into seek bar, button, title and row updates,
 * gated on isPlayingPlaylist so that playback of another list leaves these controls alone. Track
 * info goes through dialogs: a context menu item shows dialog 3, onPrepareDialog starts a fetch
 * task, and the result fills the trackInfo fields and opens dialog 2, while repeat and play order
 * live in shared preferences and are reapplied to every new list.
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
import android.widget.ImageView;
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
 * List screen for one fixed playlist. It drives playback through the bound AudioService, and
 * loads or expands the playlist through Audio102398_PlaylistManager.
 */
public class Audio102398 extends SherlockListActivity implements View.OnClickListener {
    static boolean autoResume = true;
    /**
     * Shared by every instance; onCreate asks it whether the home-as-up option applies.
     */
    private static HomeAsUpHelper styleHelper = new HomeAsUpHelper();
    /**
     * The last title passed to setTrackTitle. It is compared with no_track to decide whether a
     * stop blanks the title, and it is restored after recreation.
     */
    private String statusText;
    /**
     * Activity index from ActionBarHelper, used for the action bar theme and for the app name in
     * the fallback share text.
     */
    private int themeId;

    /**
     * Looked up by updateSeekBar and cleared by onStop after the receivers are unregistered.
     */
    SeekBar seekBar;
    boolean cacheServiceBound;
    boolean pendingTrackScroll;
    /**
     * The screen's list. It is replaced whenever the manager delivers a new one and may be null
     * until then.
     */
    Playlist playlist;
    /**
     * A stream URL whose status page failed. Saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Saved across recreation. onPrepareDialog fills dialog 2 only while this is true, and
     * onCreate loads with a max age of 0 when it is set.
     */
    boolean showingTrackInfo;
    boolean blinkVisible;
    /**
     * Whether the resource arrays describe a list that is expanded and stored in the JSON file. It
     * is fixed in onCreate and gates loading, saving, the refresh item and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * These six strings feed dialog 2 through onPrepareDialog and survive recreation through
     * onSaveInstanceState; an empty or null value hides its section, apart from the title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, so a non-null value means a request is pending. It is
     * saved under GettingTrackInfo so a recreated screen still knows which item dialog 3 was for.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of dialog 2's scroll view, captured in onSaveInstanceState and read back in
     * onCreate.
     */
    int scrollPosition;
    /**
     * Inflated in onCreateDialog(2); onPrepareDialog and onSaveInstanceState read it, and it is
     * null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * The running info task, kept so onDestroy can cancel it; postTrackInfo clears it when results
     * arrive.
     */
    MetadataTask fetchTask;

    /**
     * Null until bound, so most methods test it before use.
     */
    AudioService audioService;
    /**
     * Null until bound, in which case isCached returns false.
     */
    AudioCacheService cacheService;

    /**
     * The refresh action, or null when the menu has not been built yet or the list is not
     * expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can show it later. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Found once in onCreate; the receiver and setTimeCurrent use it without a null check.
     */
    TextView timeCurrentView;
    private Toast toast;
    /**
     * True while connected; onStop unbinds only when it is set.
     */
    boolean serviceBound;
    /**
     * Set before bindService so that onStart and playTrack don't bind a second time while the
     * connection is still pending. It is cleared together with serviceBound in onStop.
     */
    private boolean bindRequested;
    /**
     * Created while the activity is being constructed, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Both receivers are inner classes, so they read and write this activity's fields directly.
     */
    private final BroadcastReceiver audioServiceReceiver = new AudioServiceReceiver();
    private final BroadcastReceiver playlistManagerReceiver = new PlaylistManagerReceiver();
    private ServiceConnection audioConnection = new SecondaryServiceConnection(this);
    /**
     * Blinking is driven by a SecondaryBlinkRunnable for this activity; a Paused state starts it
     * and every other state stops it.
     */
    ProgressHelper progressHelper = new ProgressHelper(new SecondaryBlinkRunnable(this));
    /**
     * Posted by updateSeekBar one second ahead while the service is playing.
     */
    Runnable progressUpdater = new SecondaryProgressUpdateRunnable(this);

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist, so another
     * list's events never touch these controls.
     */
    final class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingPlaylist()) {
                return;
            }
            if("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws for a missing or unknown state name.
                PlaybackState state = PlaybackState.valueOf(intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.STATE"));

                // Preparing counts as playing here, so the pause button shows while a track loads;
                // updatePlayPauseButtons also requires isPlayingPlaylist.
                updatePlayPauseButtons(state == PlaybackState.Preparing || state == PlaybackState.Playing);
                // Paused playback is shown by blinking the elapsed time.
                if(state == PlaybackState.Paused) {
                    progressHelper.startBlinking();
                } else {
                    progressHelper.stopBlinking();
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                // Example: Playing pulls position and duration through updateSeekBar, Paused keeps
                // the bar where it is, and Preparing and Stopped reset it to 0 and the time to
                // "0:00".
                if(state == PlaybackState.Playing) {
                    updateSeekBar();
                } else if(state != PlaybackState.Paused) {
                    // Relies on seekBar being set: onStart calls updateSeekBar right after
                    // registering this receiver, and onStop clears seekBar only after
                    // unregistering it.
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                // A new track takes its title from the service; a real title is blanked on stop.
                if(state == PlaybackState.Preparing) {
                    // audioService is non-null here because isPlayingPlaylist passed at the top.
                    setTrackTitle(audioService.getNowPlayingText());
                } else if(state == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle("");
                }
                // The rows mark the current track with the service's state.
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            } else if("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra reads as 0, and the same number drives both the bar and the time
                // text.
                int position = intent.getIntExtra("net.ixvoro.abuhanzalah.chilat.extra.SEEK_POSITION", 0);

                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.format(position));
            } else if("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.NOW_PLAYING_TEXT");

                // Example: null or "" shows no_track. If "Song B" arrives while the service is
                // stopped and the title is "Song A", the title becomes "", but if no_track is
                // already showing, "Song B" appears.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if(audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.ERROR_MESSAGE");

                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A loaded or expanded list replaces the current one, a failed load starts an expansion, and
     * an expansion error clears the progress indicator.
     */
    final class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any action other than these two, including both success actions, takes the final
            // branch.
            if(Audio102398_PlaylistManager.broadcast_failure_load_pattern.equals(action)) {
                expandPlaylist();
            } else if(Audio102398_PlaylistManager.broadcast_error_pattern.equals(action)) {
                // Comparing names instead of calling valueOf means a missing or unknown status is
                // simply ignored.
                if(PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(Audio102398_PlaylistManager.EXTRA_PLAYLIST_STATUS))) {
                    hideRefreshProgress();
                }
            } else {
                // Handles PLAYLIST_LOADED and PLAYLIST_EXPANDED alike: the list comes from the
                // manager's static accessor, and progress is hidden even when it is null.
                Playlist newList = Audio102398_PlaylistManager.getPlaylist();

                if(newList != null) {
                    // The user's stored modes override whatever the loaded list carried.
                    playlist = newList;
                    playlist.setRepeatMode(getRepeatMode());
                    playlist.setPlayOrder(getPlaylistMode());
                    // No separate decision is made about the service list first;
                    // syncServicePlaylist itself leaves a service playing another list alone.
                    syncServicePlaylist();
                    refreshList();
                    updateModeIcons();
                    updateSeekBar();
                }
                hideRefreshProgress();
            }
        }
    }

    /**
     * "Listening to" the title, with year, album and artist in brackets where known, and the URL
     * when the item allows its sharing; without a title, the URL alone; with neither, "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = item.getTitle();

        if(text != null && text.length() > 0) {
            String details = "";

            // Example: title "Intro", year "1999", empty album and artist "Band" give "Intro
            // (1999, Band)". Empty parts are skipped, and commas go only between the parts that
            // are kept.
            for(String detail : new String[] {item.getYear(), item.getAlbum(), item.getArtist()}) {
                if(detail != null && detail.length() > 0) {
                    details += (details.length() > 0 ? ", " : "") + detail;
                }
            }
            if(details.length() > 0) {
                text += " (" + details + ")";
            }
            if(item.shouldShareUri()) {
                text += " " + item.getUri();
            }
        } else {
            // Without a title, the URL stands alone; a null URL leaves "", and the method then
            // returns "" instead of a listening_to message.
            text = item.getUri() != null ? item.getUri() : "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Checks run in order: external storage is mounted, the item is not a live stream, and for
     * ringtones hasTelephony holds. Each failure shows its own toast and starts nothing.
     */
    private void setRingtone(int index, int ringtoneType) {
        // index comes from the context menu item id, which onCreateContextMenu sets only for valid
        // rows.
        AudioItem item = playlist.getItem(index);
        // The label names the chosen kind in the error toasts; any type other than ringtone or
        // notification is labelled as an alarm.
        String typeLabel = getString(ringtoneType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);

        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        } else if(item.getType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
        } else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // The file work happens in SetRingtoneService.
            Intent svc = new Intent(this, SetRingtoneService.class);

            // The item, the playlist folder and the ringtone type all travel as extras, and
            // nothing here waits for a result.
            svc.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_ITEM", item);
            svc.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            svc.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(svc);
        }
    }

    /**
     * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver,
     * and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        // The file name matches the one used for expanding and saving, so all three operations
        // work on the same JSON file.
        Intent svc = new Intent(Audio102398_PlaylistManager.ACTION_LOAD, null, this, Audio102398_PlaylistManager.class);

        svc.putExtra(Audio102398_PlaylistManager.EXTRA_PLAYLIST_FILE, "Audio102398_playlist.json");
        svc.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svc);
    }

    /**
     * The playlist descriptor, with the stored play order and repeat mode.
     */
    private PlaylistExpander newPlaylist() {
        // Each call builds a fresh expander. expandPlaylist builds it as it is, while the
        // non-expandable path in onCreate adds the track arrays before build.
        return new PlaylistExpander(this)
                .setName("Audio102398/playlist_549214_530269_102398")
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode());
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, so the ListView
     * keeps a single adapter.
     */
    void refreshList() {
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

        if(adapter == null) {
            // The first call creates the adapter with this screen's row layout; the cast above
            // assumes any adapter already set is a PlaylistAdapter.
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio102398));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * Fills the track info fields for a stream. When metadata exists, the title gets two line
     * separators and then the current song, and the status block lists online state, listeners,
     * peak, maximum and bitrate.
     */
    void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
        trackInfoTitle = item.getTitle();
        trackInfoShoutcast = "";
        // TrackMetadata.empty() is compared by identity as the "no metadata" marker.
        if(metadata != null && metadata != TrackMetadata.empty()) {
            // Example: title "Radio" and song "Track 5" give "Radio", two line separators, then
            // "Track 5"; an empty song title leaves "Radio" alone.
            String lineSeparator = System.getProperty("line.separator");

            if(metadata.getSongTitle().length() > 0) {
                trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            // A status of 0 reads as offline and any other value as online. The listeners line
            // shows the current and unique counts.
            trackInfoShoutcast = (metadata.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + lineSeparator + getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())
                    + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
                    + lineSeparator + getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
                    + lineSeparator + getString(R.string.metadata_bitrate, metadata.getBitrate());
        }
        // Stream metadata carries no artist, album or year.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the pending task and item first, so a later onSaveInstanceState no longer stores
     * "GettingTrackInfo". The dialog work is posted to the handler.
     */
    void postTrackInfo(AudioItem item, TrackMetadata md) {
        fetchTask = null;
        trackInfoItem = null;
        // Also called directly from onPrepareDialog with TrackMetadata.empty() for a URL already
        // known to be bad. Posting defers the dialog change until the current callback has
        // returned.
        handler.post(new TrackLoadedRunnable(this, item, md));
    }

    /**
     * Private shared preferences file holding PLAYLIST_MODE and REPEAT_MODE for this screen.
     */
    private SharedPreferences modePreferences() {
        return getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, stores it and
     * redraws the indicator. A null message skips the toast.
     */
    private void setPlaylistMode(PlayOrder mode, String message) {
        if(playlist != null) {
            playlist.setPlayOrder(mode);
            // The list is shuffled each time SHUFFLE is applied, even when shuffle was already on.
            if(mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playing = audioService != null ? audioService.getPlaylist() : null;

        if(playing != null) {
            playing.setPlayOrder(mode);
            // The service list is shuffled on its own only when it is not the list just shuffled.
            if(mode == PlayOrder.SHUFFLE && (playlist == null || !playing.hasSameOrder(playlist))) {
                playing.shuffle();
            }
        }
        // The stored value is what getPlaylistMode, the icons and every later list read.
        modePreferences().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updateModeIcons();
        if(message != null) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode: the service, the screen's list and the preference all get
     * the mode, then the icons redraw, and a null message skips the toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.setRepeatMode(mode);
        }
        modePreferences().edit().putString("REPEAT_MODE", mode.name()).commit();
        updateModeIcons();
        if(message != null) {
            showToast(message);
        }
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; valueOf throws if a stored name is not a
     * constant.
     */
    final PlayOrder getPlaylistMode() {
        return PlayOrder.valueOf(modePreferences().getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
    }

    /**
     * Defaults to OFF when nothing is stored.
     */
    final RepeatMode getRepeatMode() {
        return RepeatMode.valueOf(modePreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * The icons follow the stored preferences, not the playlist objects.
     */
    void updateModeIcons() {
        RepeatMode repeat = getRepeatMode();

        ((ImageView) findViewById(R.id.indicator_shuffle)).setImageResource(getPlaylistMode() == PlayOrder.SHUFFLE
                ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off);
        ((ImageView) findViewById(R.id.indicator_repeat)).setImageResource(repeat == RepeatMode.ONE_TRACK ? R.drawable.ic_indicator_repeat_one
                : repeat == RepeatMode.ALL_TRACKS ? R.drawable.ic_indicator_repeat_all : R.drawable.ic_indicator_repeat_off);
    }

    /**
     * The pause button shows only when playback runs and the service is playing this screen's
     * playlist. In every other case the play button shows.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();

        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * False for a null URL or for the URL held in lastBadHtml, and true for any other URL.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the cache file already
     * exists on disk.
     */
    boolean isCached(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * The service gets the playlist and a play intent carrying TRACK_INDEX, with auto-resume
     * turned off.
     */
    void playTrack(int index) {
        // The index is set on the screen's list first, so the selection moves even when no service
        // is bound yet.
        playlist.setCurrentIndex(index);
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoResume(false);

            // The service supplies its own play action, and TRACK_INDEX picks the row to play.
            Intent svc = new Intent(audioService.getPlayAction(), null, this, AudioService.class);

            svc.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", index);
            startService(svc);
            // When not yet bound, the play intent is reused for bindService and the seek bar
            // update waits for the connection.
            if(!serviceBound) {
                bindRequested = true;
                // The play intent doubles as the bind intent.
                bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reuses one Toast so quick messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        if(toast == null) {
            // Created once with empty text; setText replaces the text for each later message.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track when it plays
     * the same list; a service playing another list keeps its own.
     */
    private void syncServicePlaylist() {
        if(audioService == null) {
            return;
        }
        Playlist audioList = audioService.getPlaylist();

        // When the service has no list, the new list is handed over without any index or state
        // being copied.
        if(audioList != null) {
            // When isEqualTo holds, the index search is skipped, but the state is still copied
            // below.
            if(!audioList.isEqualTo(playlist)) {
                if(!audioList.isSamePlaylist(playlist)) {
                    return;
                }
                // Example: the service is at index 4, but its item is row 6 of the new list, so
                // indexOf gives 6. Failing that, indexOfUri matches by URL, and -1 leaves the
                // list's own index.
                int trackIndex = audioList.getCurrentIndex();
                AudioItem serviceItem = audioService.getCurrentItem();

                // The current item is looked up in the new list, first as an item and then by URL.
                if((trackIndex == -1 || !AudioItem.isSame(playlist.getItem(trackIndex), serviceItem)) && serviceItem != null) {
                    trackIndex = playlist.indexOf(serviceItem);
                    if(trackIndex == -1) {
                        trackIndex = playlist.indexOfUri(serviceItem.getUri());
                    }
                }
                // An index of -1 or one beyond the new list is dropped, so the list keeps its
                // current index.
                if(playlist.isValidIndex(trackIndex)) {
                    playlist.setCurrentIndex(trackIndex);
                }
            }
            // The state is copied whenever the service has a list, equal or not.
            playlist.setPlaybackState(audioService.getState());
        }
        // Also reached when the service had no list, so a fresh service starts with this one.
        audioService.setPlaylist(playlist);
        audioService.refreshPlaylist();
    }

    /**
     * timeCurrentView is set in onCreate, so this must not run before that.
     */
    final void setTimeCurrent(String time) {
        timeCurrentView.setText(time);
    }

    /**
     * Gives the playlist descriptor to the manager, then sends the track resource arrays so the
     * manager can expand and save the list. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    final void expandPlaylist() {
        Intent svc = new Intent(Audio102398_PlaylistManager.ACTION_EXPAND, null, this, Audio102398_PlaylistManager.class);

        // The descriptor goes through a static setter on the manager rather than in the intent, so
        // it has to be set before startService.
        Audio102398_PlaylistManager.setPlaylist(newPlaylist().build());
        // Four parallel resource arrays describe the tracks: files, titles, descriptions and
        // types.
        svc.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102398_track_files);
        svc.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102398_track_titles);
        svc.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102398_track_descriptions);
        svc.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102398_track_types);
        svc.putExtra(Audio102398_PlaylistManager.EXTRA_PLAYLIST_FILE, "Audio102398_playlist.json");
        svc.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        // Progress shows now, and PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again.
        showRefreshProgress();
    }

    /**
     * The text is also kept in statusText so onSaveInstanceState can restore it after recreation.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        ((TextView) findViewById(R.id.track_title)).setText(title);
    }

    /**
     * True only when both the service and the playlist exist and the service is playing the same
     * playlist. Most controls and receivers act on the service only when this holds.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns false only when TelephonyManager reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        // A null TelephonyManager counts as having telephony, so the ringtone option stays
        // available.
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Prefers the service's now-playing text, then the playlist's current item, and finally the
     * screen's title.
     */
    private Intent createShareIntent() {
        String shareContent = "";

        // Only a prepared service supplies the text; otherwise the list's current item is
        // described with buildNowPlayingText.
        if(audioService != null && audioService.isPrepared()) {
            String track = audioService.getNowPlayingText();
            // The item is read separately because its URI is appended only when that item allows
            // sharing it.
            AudioItem current = audioService.getCurrentItem();

            // The no_track placeholder is not shared as if it were a title.
            if(track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                shareContent = getString(R.string.listening_to, track);
            }
            if(current != null && current.shouldShareUri()) {
                shareContent += (shareContent.length() > 0 ? " " : "") + current.getUri();
            }
        } else if(playlist != null && playlist.getCurrentIndex() != -1) {
            shareContent = buildNowPlayingText(playlist.getCurrentItem());
        }
        // Example: with no prepared service and no current index the text is still "", so it
        // becomes listening_to with the app name.
        if(shareContent.length() == 0) {
            shareContent = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
        }
        return createShareIntent(shareContent);
    }

    /**
     * A plain-text ACTION_SEND intent carrying the message as EXTRA_TEXT.
     */
    private static Intent createShareIntent(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * When the refresh menu item is not there yet, only the flag is set, and onCreateOptionsMenu
     * calls this method again once the item exists.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            // The progress layout takes the place of the refresh icon while the work runs.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
        // Example: a call from onCreate before the menu exists sets refreshPending to true;
        // onCreateOptionsMenu then calls again, and the flag turns false.
        refreshPending = refreshMenuItem == null;
    }

    /**
     * Clears the pending flag as well, so a later menu build shows no progress.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            // Null removes the progress view and brings back the item's normal icon.
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * The seek bar is active only while the service plays this playlist. Its maximum is the track
     * duration, and a position or duration of -1 shows as "0:00".
     */
    final void updateSeekBar() {
        // Looked up again on every call because onStop clears the seekBar reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if(audioService.isPrepared()) {
                // Max and progress use the same units as the POSITION_CHANGED extra, which also
                // goes straight into setProgress.
                seekBar.setMax(audioService.getDuration());
                seekBar.setProgress(audioService.getCurrentPosition());
                // The title is also taken from the service, overwriting any earlier text.
                setTrackTitle(audioService.getNowPlayingText());
                setTimeCurrent(TimeFormatter.format(audioService.getCurrentPosition()));
                ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(audioService.getDuration()));
                // Progress polling runs only during playback.
                if(audioService.isPlaying()) {
                    // A paused service posts nothing here, so polling stops until the next Playing
                    // state calls this method again.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not prepared: the bar shows 0, while the title and time texts keep their values.
                seekBar.setProgress(0);
            }
            // The buttons follow the service even when it is not prepared.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // When there is no service or it plays another list, the bar stays visible but cannot
            // be dragged.
            seekBar.setEnabled(false);
        }
    }

    private void savePlaylist() {
        // The list goes through the manager's static setter, and the intent names the same JSON
        // file that loading reads.
        Audio102398_PlaylistManager.setPlaylist(playlist);
        startService(new Intent(Audio102398_PlaylistManager.ACTION_SAVE, null, this, Audio102398_PlaylistManager.class)
                .putExtra(Audio102398_PlaylistManager.EXTRA_PLAYLIST_FILE, "Audio102398_playlist.json"));
    }

    /**
     * Shows a section of the track info dialog (heading, divider and text) only when its value
     * is non-empty.
     */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        // Example: a null or "" value hides the heading, divider and text, and the method returns
        // false.
        boolean shown = value != null && value.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        TextView textView = (TextView) trackInfoView.findViewById(textId);

        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        textView.setText(value);
        textView.setVisibility(visibility);
        return shown;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if(id == R.id.play) {
            // Plays the playlist's current index; the service gets this playlist first.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                // With a null playlist, the service is told to play index 0.
                startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                        .putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0));
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
            }
        } else if(id == R.id.prev || id == R.id.next) {
            // When the service plays another list, previous and next only move the selection in
            // this list and redraw the rows.
            if(isPlayingPlaylist()) {
                // The service steps through its own list, which here is this screen's list.
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), null, this, AudioService.class));
            } else if(playlist != null) {
                if(id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(AdvanceMode.MANUAL);
                }
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle_box) {
            // Toggles between the two orders, and the toast confirms the new state.
            if(getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat_box) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch(getRepeatMode()) {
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

    /**
     * The item id holds the row position. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 track info.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int index = item.getItemId();

        switch(item.getGroupId()) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                return true;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                return true;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                return true;
            case 4:
                // The shared text describes the chosen row, not the track that is playing.
                startActivity(createShareIntent(buildNowPlayingText(playlist.getItem(index))));
                return true;
            case 6:
                // Shows the waiting dialog; the fetch itself starts in onPrepareDialog.
                trackInfoItem = playlist.getItem(index);
                showDialog(3);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the click listeners, restores saved state, and then loads,
     * builds or waits for the playlist depending on whether the playlist manager is already
     * running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The controls come from a ViewStub, so their views exist only after inflate.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The layout must be set before inflate, because inflate is the only point at which a
        // ViewStub uses it.
        stub.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the inflated layout's own root id.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        ((TextView) findViewById(R.id.track_title)).setTextColor(Color.parseColor("#bebebe"));
        timeCurrentView = (TextView) findViewById(R.id.time_current);
        // All six controls share this activity as their click listener, and onClick tells them
        // apart by id.
        for(int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box, R.id.indicator_repeat_box}) {
            findViewById(id).setOnClickListener(this);
        }
        ((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBarListener2(this));
        themeId = ActionBarHelper.getActivityIndex(this);
        ActionBar ab = getSupportActionBar();
        ActionBarHelper.setDisplayOptions(ab, false, styleHelper.shouldUseHomeAsUp(this, "classic"));
        ActionBarHelper.applyTheme(this, ab, themeId);
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        // ARGB value: alpha 0x7F, roughly 50%, over grey 0x333333.
        findViewById(R.id.background_frosting).setBackgroundColor(0x7F333333);

        // Restored before the playlist decision below, because showingTrackInfo and trackInfoItem
        // choose the load age.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track info request was in progress.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes the view as well as the field.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        }

        // Decided from the track type and file arrays before the load choice below.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio102398_track_types, R.array.Audio102398_track_files);
        // A running load or expansion delivers its result to the receiver registered in onStart,
        // so nothing new starts here; only a running expansion needs the progress shown.
        if(Audio102398_PlaylistManager.isLoadingOrExpanding(this)) {
            if(Audio102398_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else if(playlistExpandable) {
            // The max age is 0 when track info is involved, otherwise one day.
            loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0 : DateUtils.DAY_IN_MILLIS);
        } else {
            // Not expandable: the list is built from the resource arrays at once and is never
            // loaded, saved or refreshed.
            playlist = newPlaylist()
                    .setTracks(this, R.array.Audio102398_track_files, R.array.Audio102398_track_titles, R.array.Audio102398_track_descriptions, R.array.Audio102398_track_types)
                    .build();
            refreshList();
        }
        // Hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Rows beyond the playlist get no menu. The ringtone entry appears only when hasTelephony
     * holds.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast assumes the menu came from the ListView registered in onCreate.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

        if(playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).getTitle());
            // The group id selects the action and the item id carries the row, as
            // onContextItemSelected expects.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if(hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dialog ids: 0 about, 2 track info, 3 waiting for track info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 0:
                return AboutDialogs.create(this);
            case 2:
                // Inflated each time the dialog is created, so trackInfoView always points at the
                // current dialog's layout.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                        .setOnCancelListener(new DialogCancelListener(this))
                        .create();
            case 3:
                ProgressDialog waitDialog = new ProgressDialog(this);

                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new TaskCancelListener(this));
                return waitDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Keeps the refresh item only for an expandable playlist, and shows progress on it if that
     * was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();

        provider.setShareHistoryFileName("share_history.xml");
        // The share intent is fixed when the menu is created, so it reflects the track at that
        // moment.
        provider.setShareIntent(createShareIntent());
        inflater.inflate(R.menu.default_options_menu, menu);
        if(playlistExpandable) {
            // Keeping the item lets showRefreshProgress attach the spinner later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshPending) {
                showRefreshProgress();
            }
        } else {
            // A non-expandable list has nothing to refresh, so the item is removed and
            // refreshMenuItem stays null.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(fetchTask != null) {
            fetchTask.cancel(true);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        playTrack(position);
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.stop:
                if(audioService != null) {
                    // Stop is sent even when the service is playing another list.
                    startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
                }
                return true;
            case R.id.refresh:
                // Refresh always expands again from the resources instead of loading the saved
                // file.
                expandPlaylist();
                return true;
            case R.id.share:
                startActivity(createShareIntent());
                return true;
            case R.id.shuffle_mode_on:
                // Menu choices set the mode without a toast, unlike the indicator boxes.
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
                // Scrolls only when the service is on this list and its current index is a real
                // row; otherwise a toast says there is no current track.
                if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    getListView().setSelection(playlist.getCurrentIndex());
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
        }
        // Remaining items go to ActionBarHelper first and then to the framework.
        return ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Id 2 fills the info dialog from the trackInfo fields. Id 3 starts the matching fetch for the
     * selected item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == 2 && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            // Each section hides itself when its value is empty, while the title is always shown
            // and falls back to track_has_no_title.
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            if(showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                // The scroll position is restored after layout, because scrolling before layout
                // has no effect.
                scrollView.post(new ScrollToLastRunnable(this, scrollView));
            }
        } else if(id == 3) {
            AudioItem item = trackInfoItem;

            // No recorded item means there is nothing to fetch, so the error runnable runs
            // instead.
            if(item == null) {
                handler.post(new TrackInfoErrorRunnable2(this));
            } else if(item.getType().isLiveStream()) {
                // Streams: metadata is fetched only for a URL different from lastBadHtml.
                if(hasNewHtml(item.getUri())) {
                    LocalTrackInfoTask task = new LocalTrackInfoTask(new Audio102398_MetadataCallback(this, item));

                    fetchTask = task;
                    task.execute(item.getUri());
                } else {
                    // A URL already known to be bad skips the fetch and shows the dialog with
                    // empty metadata.
                    postTrackInfo(item, TrackMetadata.empty());
                }
            } else if(item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new SecondaryTrackInfoCallback(this, item));
                String folder = playlist.getFolder();

                fetchTask = task;
                try {
                    // Example: folder "music" and URI "a.mp3" open "music/a.mp3", while an empty
                    // or null folder opens "a.mp3" directly.
                    task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri()));
                } catch(IOException e) {
                    e.printStackTrace();
                    // If the asset cannot be opened, the dialog still shows the item's own title
                    // and description.
                    handler.post(new Audio102398_ShowTrackRunnable(this, item));
                }
            } else {
                // Any other item is fetched remotely by its URI.
                RemoteInfoTask task = new RemoteInfoTask(new SecondaryTrackInfoCallback(this, item));

                fetchTask = task;
                task.execute(item.getUri());
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored order and repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        RepeatMode repeat = getRepeatMode();

        menu.findItem(getPlaylistMode() == PlayOrder.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        menu.findItem(repeat == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeat == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for an expandable playlist: an EXPANDED status expands again, and a SAVED status
     * reloads with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            PlaylistStatus status = Audio102398_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Everything here is read back in onCreate under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A non-null item tells onCreate that a fetch was pending, which also forces a load with
        // max age 0.
        outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            // The description reopens at the same place.
            scrollPosition = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", scrollPosition);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService only when it is neither bound nor being bound, and registers the
     * receivers that onStop unregisters.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind uses the service's START action, and BIND_AUTO_CREATE creates the service
            // if it is not running.
            bindService(new Intent("net.ixvoro.abuhanzalah.chilat.audio.action.START", null, this, AudioService.class), audioConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter iFilter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED");

        iFilter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED");
        iFilter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED");
        iFilter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR");
        iFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(audioServiceReceiver, iFilter);
        // Only load success, load failure, expand success and error are registered, so save
        // results are not delivered to this screen.
        iFilter = new IntentFilter(Audio102398_PlaylistManager.broadcast_success_load_pattern);
        iFilter.addAction(Audio102398_PlaylistManager.broadcast_failure_load_pattern);
        iFilter.addAction(Audio102398_PlaylistManager.broadcast_success_expand_pattern);
        iFilter.addAction(Audio102398_PlaylistManager.broadcast_error_pattern);
        iFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(playlistManagerReceiver, iFilter);
        // Also sets seekBar, which the service receiver needs, even before the service connects.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, unbinds, unregisters the
     * receivers, and clears the seek bar so progress polling stops until the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio102398_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Both flags are cleared so the next onStart binds again.
        if(serviceBound) {
            // Unbinding does not stop a service that was also started with startService.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregistering comes before seekBar is cleared, so no broadcast can see it as null.
        unregisterReceiver(audioServiceReceiver);
        unregisterReceiver(playlistManagerReceiver);
        seekBar = null;
        // A pending progress request is dropped together with its flag.
        hideRefreshProgress();
    }
}
