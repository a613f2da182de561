/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService.
 * Audio102401_PlaylistManager loads, expands and saves the playlist as one JSON file and reports
 * back by broadcast. The activity keeps its own Playlist in the playlist field and compares it
 * with the service's playlist (isPlayingPlaylist, syncPlaylist) to decide whether a control
 * commands the service or only moves the local cursor. Commands go out as startService intents
 * built from the service's action names. onStart binds the service and registers three receivers,
 * and onStop undoes both, so the two must stay paired. Track details come from asynchronous tasks
 * started by dialog 3 and are shown in dialog 2.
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

public class Audio102401 extends SherlockListActivity implements View.OnClickListener {
    
    /**
     * Static, so every instance shares one helper; onCreate asks it whether the action bar shows
     * home-as-up for the "classic" style.
     */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
    /**
     * Rotation of the default display, captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * -1 means not resolved yet. onCreate fills it from ActionBarHelper.getActivityIndex, and it
     * then picks the action bar theme and the app name used in the share fallback text.
     */
    int themeIndex = -1;
    
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null.
     */
    private Audio102401_PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels it, allowing interruption, and clears it when it is set.
     */
    private CacheSyncTaskAlt pendingLoadTask;
    /**
     * The activity's own playlist. onCreate builds it from the resource arrays when the playlist
     * is not expandable; otherwise it stays null until set elsewhere. Controls compare it with the
     * service's playlist to decide where a command goes.
     */
    Playlist playlist;
    /**
     * Compared with incoming strings by isNewTrack and kept across recreation under the
     * "LastBad7Html" state key. Being volatile, a write from another thread becomes visible to the
     * UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Chooses how the playlist is obtained. When true it is loaded or expanded through the
     * manager, saved in onStop and reloaded in onRestart. When false it is built straight from the
     * track arrays. Saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next bindListAdapter with a bound service may start track 0 and then resets
     * it to false; onCreate also resets it.
     */
    boolean needsTrackRefresh;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of that one
     * Toast instead of queuing another.
     */
    private Toast toast = null;
    /**
     * List scroll state captured in onSaveInstanceState and picked up in onRestoreInstanceState.
     * onResume applies it once and then clears it.
     */
    private Parcelable savedListState;
    /**
     * The refresh action item, or null before the menu exists or when the menu has no refresh
     * action. showRefreshProgress puts a spinner into it.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was requested before refreshItem existed; onCreateOptionsMenu replays it.
     * Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item. onCreate derives it from playlist
     * expandability, and it is saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    static boolean autoResume = true;
    
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * These views and buttons are looked up by id on first use and cached. onStop clears
     * trackTitleView and seekBar so the next lookup uses the current view tree.
     */
    TextView timeCurrentView;
    private TextView timeTotalView;
    SeekBar seekBar;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and written back to the title
     * view in onCreate.
     */
    String statusText;
    boolean cacheServiceBound;
    /**
     * Bound AudioService, or null. onDestroy clears it, and the code here checks it before use.
     */
    AudioService audioService;
    private Audio102401_AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service, or null. When it is null, the context actions send intents to
     * AudioCacheService instead.
     */
    AudioCacheService cacheService;
    /**
     * These flags gate the ringtone, notification-sound, alarm-sound and share entries of the
     * context menu and the share action of the options menu; all start true.
     */
    private boolean ringtoneEnabled = true;
    private Audio102401_SetRingtoneReceiver ringtoneReceiver;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * serviceBound decides whether onStop unbinds and whether playTrack binds. bindRequested
     * records that bindService was already called, so onStart does not call it again; onStop
     * clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    boolean finishing = false;
    
    /**
     * Bound to the Looper of the thread that constructs the activity. Track-info results are
     * posted through it onto that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The running metadata task and the item it was started for. pendingTrackInfoItem is saved as
     * "GettingTrackInfo" while non-null.
     */
    MetadataTask trackInfoTask;
    AudioItem pendingTrackInfoItem;
    /**
     * Saved as "ShowingTrackInfo". onPrepareDialog fills dialog 2 only while this is true.
     */
    boolean showingTrackInfo;
    boolean blinkVisible;
    /**
     * Texts for the sections of dialog 2; a null or empty value hides its section. Each one is
     * saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Added to list positions to get playlist indices, and subtracted when a playlist index is
     * selected in the list.
     */
    private int listOffset;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and read back in onCreate
     * with a default of 0.
     */
    int trackInfoScrollY;
    
    /**
     * The same audioServiceConnection instance has to go to both bindService and unbindService for
     * the unbind in onStop to match the binding.
     */
    private ServiceConnection audioServiceConnection  = new PlayerServiceConnection(this);
    private ServiceConnection cacheServiceConnection  = new CacheServiceConnection6(this);
    ProgressHelper progressHelper = new ProgressHelper(new BlinkRunnable5(this));
    /**
     * updateSeekBar posts this on the seek bar one second ahead each time it finds the service
     * playing.
     */
    Runnable positionUpdater = new ProgressUpdateRunnable4(this);
    AudioCache audioCache;
    
    /**
     * Builds the "listening to" text for an item. Example: title "Intro", album "Live", artist
     * "Band" gives "Intro (Live, Band)". With shouldShareUri the URI follows after a space. A null
     * item gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String str = "";
        if (item != null) {
            str = item.getTitle();
            if (str != null && str.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket holds whichever of album, artist and year are present, in that
                // order, joined by ", ". Example: no album, artist "Band" and year "1999" give
                // "Intro (Band, 1999)"; a year alone gives "Intro (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    str = str + " (";
                    if (hasAlbum) {
                        str = str + album;
                        if (hasArtist) {
                            str = str + ", " + artist;
                        }
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasArtist) {
                        str = str + artist;
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasYear) {
                        str = str + year;
                    }
                    str = str + ")";
                }
                if (item.shouldShareUri()) {
                    if (str.length() > 0) {
                        str = str + " ";
                    }
                    str = str + item.getUri();
                }
            } else {
                // With no title the URI alone is used, and shouldShareUri is not consulted. With
                // neither title nor URI the text stays empty.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    str = item.getUri();
                } else {
                    str = "";
                }
            }
        }
        // An empty str stays empty, so the callers fall back on the app name.
        return str.length() > 0 ? getString(R.string.listening_to, str) : "";
    }

    /**
     * Checks run in a fixed order: storage mounted, playlist present, a valid index with an item,
     * the item not a live stream and, for ringtones, a phone radio. The first check that fails
     * shows a long toast. When all pass, SetRingtoneService receives the item, the playlist folder
     * and the type. The RINGTONE_SET and ERROR broadcasts it can send are what ringtoneReceiver
     * listens for. getSoundTypeName, used in two of the toasts, throws for any type other than the
     * three RingtoneManager types.
     */
    private void setAsSound(int i, int ringtoneType) {
        AudioItem item = null;
        // The sound is handed over only while external storage reports MEDIA_MOUNTED; any other
        // state stops here with a toast naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(i)) {
                    item = playlist.getItem(i);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.action.LOAD", null, this, Audio102401_PlaylistManager.class);
        // expandPlaylist and savePlaylist use the same file name, so load, expansion and save all
        // work on one JSON file.
        intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", "Audio102401_playlist.json");
        intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    /**
     * Attaches the playlist to the list, restores the saved scroll position and, when a track
     * refresh is pending, may start playback. A null listView skips everything.
     */
    void bindListAdapter(ListView listView) {
        if (listView != null) {
            // The first call creates the adapter over the current playlist; later calls keep the
            // adapter and only swap in the playlist.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio102401));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            int position;
            int top;
            // The scroll position comes from this activity's own preferences, written by
            // saveListPosition. With nothing saved it is row 0 at offset 0, the top of the list.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                position = preferences.getInt("listIndex", 0);
                top = preferences.getInt("listTop", 0);
                // Uses getListView() rather than the listView argument.
                getListView().setSelectionFromTop(position, top);
            }
            // Track 0 starts when the service is idle, or when it is stopped and holds a different
            // playlist. A stopped service already on this playlist is left alone. The flag is
            // cleared either way.
            if (needsTrackRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isStopped() && !samePlaylist)) {
                    playTrack(0);
                }
                needsTrackRefresh = false;
            }
        }
    }

    /**
     * Fills the dialog-2 fields for item from optional stream metadata; item must be non-null.
     */
    void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata counts only when non-null and not the shared empty instance, compared by
        // reference. A song title is appended after a blank line: item "Radio One" with song "Song
        // A" gives "Radio One", two line separators, then "Song A". Any non-zero status reads as
        // online.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.getBitrate())).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared here in every case, so onPrepareDialog hides those
        // three sections for data set through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the running task and pending item before posting, so a state save after this point no
     * longer records an open request. The result is handed to TrackLoadedRunnable2 on the
     * handler's thread.
     */
    void postTrackInfo(AudioItem item, TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new TrackLoadedRunnable2(this, item, metadata));
        }
    }
    
    /**
     * Any order other than SHUFFLE shows the "off" icon. Without an indicator view nothing
     * happens.
     */
    void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies playOrder to the activity's playlist and to the service's playlist, updates the
     * indicator, persists the mode, and toasts message when it is non-empty.
     */
    private void setPlaylistMode(PlayOrder playOrder, String message) {
        // The activity's copy is updated first, because the service's copy below is compared
        // against it.
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field; this.playlist below still means the activity's copy.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                boolean samePlaylist = false;
                if (this.playlist != null) {
                    // The service copy is shuffled again only when hasSameOrder reports false
                    // against the activity's copy; otherwise its order is kept.
                    samePlaylist = playlist.hasSameOrder(this.playlist);
                }
                if (!samePlaylist) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playOrder);
        // Stored in the preferences file that getPlaylistMode reads, so the choice survives
        // restarts and drives the shuffle toggle in onClick. commit writes synchronously.
        SharedPreferences preferences = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playOrder.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Maps each repeat mode to its icon; any other value falls back to the "off" icon.
     */
    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    
    /**
     * Sends the mode to the service and to the activity's playlist when present, then updates the
     * indicator. The name is stored under REPEAT_MODE, which getRepeatMode reads back. A non-empty
     * message is toasted.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Pause shows only when isPlaying is true and the service plays this activity's
     * playlist; otherwise play shows. Exactly one of the two buttons is visible.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * True only for a non-null value that differs from lastBadHtml; null always gives false.
     */
    boolean isNewTrack(String metadataHtml) {
        return metadataHtml != null && !metadataHtml.equals(lastBadHtml);
    }

    /**
     * True only when a bound cache service maps a non-empty URI to a path whose file exists.
     */
    boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }
    
    /**
     * Makes the chosen index current, hands the activity's playlist to the service and sends a
     * play intent carrying that index. If the service is already bound the seek bar is refreshed;
     * otherwise the activity binds with the same intent.
     */
    void playTrack(int playlistPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistPosition);
        }
        // Precondition: the list adapter must already be set, because it is dereferenced directly
        // and indexed with the playlist position.
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(playlistPosition);
        if (audioItem != null && audioService != null) {
            // The service takes this playlist before the play intent, so TRACK_INDEX refers to an
            // index in it.
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", playlistPosition);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar call rewrite the title
            // from the service's now-playing text.
            trackTitleView = null;
            if (serviceBound) {
                updateSeekBar();
                return;
            }
            // bindRequested is set before binding so that onStart does not bind a second time.
            bindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }
    
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Makes the service adopt thisPlaylist, lining up positions first. If the service's playlist
     * isEqualTo the activity's field, only the playback state is copied. If it is not the same
     * playlist at all, the method returns and nothing is handed over. Otherwise thisPlaylist's
     * current index is moved to the service's current track. Without a bound service or with a
     * null argument nothing happens.
     */
    void syncPlaylist(Playlist thisPlaylist) {
        if (audioService != null && thisPlaylist != null) {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null) {
                Playlist.resetComparison();
                if (!otherPlaylist.isEqualTo(playlist)) {
                    if (!otherPlaylist.isSamePlaylist(thisPlaylist)) {
                        return;
                    }
                    // The service playlist's index is used only if thisPlaylist holds the track the
                    // service actually has there. Otherwise thisPlaylist is searched by item, then by
                    // URI.
                    int syncPosition = otherPlaylist.getCurrentIndex();
                    if (syncPosition == -1 || !AudioItem.isSame(thisPlaylist.getItem(syncPosition), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        syncPosition = -1;
                        if (currentTrack != null) {
                            syncPosition = thisPlaylist.indexOf(currentTrack);
                            if (syncPosition == -1) {
                                syncPosition = thisPlaylist.indexOfUri(currentTrack.getUri());
                            }
                        }
                    }
                    // A result of -1, or any index outside thisPlaylist, leaves its current index
                    // unchanged.
                    if (thisPlaylist.isValidIndex(syncPosition)) {
                        thisPlaylist.setCurrentIndex(syncPosition);
                    }
                }
                // The playback state is copied whether or not the index was moved.
                thisPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(thisPlaylist);
            audioService.refreshPlaylist();
        }
    }
    
    /**
     * Gives the label used in the setAsSound toasts.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void setTimeTotal(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    final void setTimeCurrent(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Asks the manager to expand the playlist from the track resource arrays and save the result,
     * then shows the refresh spinner. The builder gets the name, the stored order and repeat mode,
     * and this class as owner.
     */
    final void expandPlaylist() {
        PlaylistExpander expander;
        Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102401_PlaylistManager.class);
        expander = new PlaylistExpander(this);
        // Unlike onCreate, no tracks are set on this builder; the four track arrays go to the
        // manager as resource ids below. The local playlist shadows the field, which stays
        // unchanged here.
        Playlist playlist = expander.setName("Audio102401/playlist_549214_530269_102401").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
        if (playlist != null) {
            // The playlist is handed over through a static setter on the manager rather than
            // inside the intent.
            Audio102401_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102401_track_files);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102401_track_titles);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102401_track_descriptions);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102401_track_types);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", "Audio102401_playlist.json");
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until hideRefreshProgress runs, which onStop also calls.
            showRefreshProgress();
            return;
        }
        // When the builder returns null a toast is shown and the list is rebound to the existing
        // playlist.
        Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        bindListAdapter(getListView());
    }
    
    /**
     * statusText keeps the text so onSaveInstanceState can store it even after the view reference
     * is cleared.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * A stored name wins. An absent key yields OFF, so the fallbacks to the playlist and the
     * service run only when the preferences object itself is null. Example: a stored "ALL_TRACKS"
     * returns ALL_TRACKS whatever the playlist holds.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Follows the rules of getRepeatMode: a stored PLAYLIST_MODE wins, and an absent key gives
     * SEQUENTIAL.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playOrder = null;
        SharedPreferences preferences = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            playOrder = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }
    
    /**
     * Stores the first visible row and its pixel offset, which bindListAdapter feeds back to
     * setSelectionFromTop. Example: row 12 scrolled 30 pixels above the top gives listIndex 12 and
     * listTop -30. The playback state name and current index are stored too when a playlist
     * exists.
     */
    private void saveListPosition() {
        int topItemIndex = getListView().getFirstVisiblePosition();
        View topItemView = getListView().getChildAt(0);
        // With no child views the offset is taken as 0.
        int topItemTop = topItemView == null ? 0 : topItemView.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", topItemIndex);
                edit.putInt("listTop", topItemTop);
                if (playlist != null) {
                    edit.putString("playerState", playlist.getPlaybackState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }
    
    /**
     * Controls use this to choose between commanding the service and only moving the local cursor.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
     * counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a plain-text ACTION_SEND intent from the first source that yields text. With a
     * prepared service, that is its now-playing text (skipping the "no track" placeholder) plus
     * the track URI when shareable. Without one, it is the activity's current item through
     * buildNowPlayingText. Last comes "listening to" with the app name. Example: no prepared
     * service and a current item titled "Intro" with no other fields gives the listening_to string
     * around "Intro".
     */
    private Intent buildShareIntent() {
        String sharedText = "";
        if (audioService != null && audioService.isPrepared()) {
            String currentTitle = audioService.getNowPlayingText();
            if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                sharedText = getString(R.string.listening_to, currentTitle);
            }
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null && currentTrack.shouldShareUri()) {
                // When the placeholder was skipped, sharedText is still empty, so the URI stands
                // alone without a leading space.
                if (sharedText.length() > 0) {
                    sharedText = sharedText + " ";
                }
                sharedText = sharedText + currentTrack.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            sharedText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (sharedText.length() == 0) {
            sharedText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
        return sendIntent;
    }
    
    /**
     * Without the menu item yet, the request is kept in refreshPending for onCreateOptionsMenu to
     * replay. With the item, the spinner appears at once and the flag is cleared.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
            return;
        }
        refreshPending = true;
    }

    /**
     * Clears the flag even without a menu item, so an earlier request is not replayed later.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshPending = false;
    }
    
    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service.
     */
    final void updateSeekBar() {
        int pos;
        int dur;
        // Looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled when no service is bound or when the service plays another
            // playlist, and nothing else is updated then.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            // The maximum is the service's duration. A position or duration of -1 is shown as
            // "0:00", with the bar at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten only when the cached view was cleared, as playTrack and
                // onStop do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                dur = audioService.getDuration();
                if (dur != -1) {
                    setTimeTotal(TimeFormatter.format(dur));
                }else {
                    setTimeTotal("0:00");
                }
                // While playing, positionUpdater is posted one second ahead, so the display keeps
                // refreshing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A fresh listener is installed on each refresh, and the play/pause pair is updated
            // last.
            seekBar.setOnSeekBarChangeListener(new ProgressSeekListener2(this));
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
    }
    
    /**
     * As in expandPlaylist, the playlist goes through the manager's static setter before
     * startService, and it is written to the shared JSON file name.
     */
    final void savePlaylist() {
        Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.action.SAVE", null, this, Audio102401_PlaylistManager.class);
        intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", "Audio102401_playlist.json");
        Audio102401_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat boxes; a null view is ignored.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist is handed to the service before play, and its
                    // current index goes along, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to it. Otherwise only
                // the activity's cursor moves and the list is redrawn so the highlight follows; no
                // playback starts.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // The toggle reads the stored mode, so it flips from whatever was last saved.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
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
     * Item ids carry the adapter position and group ids pick the action; listOffset turns the
     * position into a playlist index. Groups 1 to 3 set sounds and 4 shares, each only when its
     * flag allows. 6 fetches track info, 11 and 12 download with and without autoplay, and 13
     * cancels a download. 14 and 15 play, 16 and 17 pause and stop, 18 resets saved progress and
     * 19 deletes the cached copy. Id -1 and other groups go to the superclass.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int menuId = item.getItemId();
        if (menuId != -1) {
            handled = true;
            AudioItem audioItem;
            boolean viable;
            int trackIndex = listOffset + menuId;
            boolean isChanged;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        audioItem = null;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // The same app-name fallback as buildShareIntent applies when the
                                // item yields no text.
                                String sharedText = buildNowPlayingText(audioItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // The item is kept for onPrepareDialog, which starts the fetch when
                            // dialog 3 appears.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        // Only cacheable, non-live items are downloaded. The bound cache service
                        // is called directly; otherwise a DOWNLOAD intent with AUTOPLAY true
                        // starts AudioCacheService. Group 12 differs only in passing false.
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.getType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.getUri(), false, true);
                                    break;
                                }
                                Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", true);
                                startService(intent);
                                break;
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.getType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.getUri(), false, false);
                                    break;
                                }
                                Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", false);
                                startService(intent);
                                break;
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                            break;
                        }
                    }
                    break;
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                case 16:
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track; otherwise they do nothing.
                    if (!(audioService == null || playlist == null)) {
                        viable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (viable) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (!(audioService == null || playlist == null)) {
                        viable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (viable) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (!(audioService == null || playlist == null)) {
                        viable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (viable) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            // For the current track the service seeks to 0 and the stored progress
                            // is zeroed. For another track only the stored progress is zeroed, and
                            // without a cache service nothing changes. Any change redraws the
                            // list.
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            isChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            isChanged = true;
                        } else {
                            isChanged = false;
                        }
                        if (isChanged) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // With the cache service bound the item is deleted directly; otherwise
                            // a DELETE intent carries its URI.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.getUri());
                                break;
                            }
                            Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the controls and wires the listeners, applies the theme, restores saved state, and
     * then either asks the manager for the playlist or builds it from the resource arrays.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The controls layout is inflated into the stub; if inflation returns null the stub is
        // hidden instead.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            } else {
                TextView trackTitleView = (TextView) musicControls.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        trackTitleView.setTextColor(Color.parseColor("#bebebe"));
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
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
        // Resolved only once per instance, while it is still -1.
        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getActivityIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setDisplayOptions(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }
        ListView listView = getListView();
        // Long presses on rows open the menu built by onCreateContextMenu.
        registerForContextMenu(listView);
        View background = findViewById(R.id.background_frosting);
        if (background != null) {
            background.setBackgroundColor(2134061875);
        }
        boolean restoredShowingInfo = false;
        // The keys read here are the ones onSaveInstanceState writes. A restored pending item
        // marks an info request as still open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoredShowingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsTrackRefresh = false;
        // While the manager is still loading or expanding, no new request is sent and the playlist
        // is not set here.
        if (!Audio102401_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102401_track_types, R.array.Audio102401_track_files);
            PlaylistExpander expander;
            // An expandable playlist is read back from the JSON file. A fixed one is built at once
            // from the four resource arrays and bound to the list.
            if (playlistExpandable) {
                needRefreshAction = true;
                // At most a day old. With the info dialog showing or pending, 0 is passed
                // instead.
                long maxAgeMillis = (showingTrackInfo || restoredShowingInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                expander = new PlaylistExpander(this);
                // Built with the stored order and repeat mode and this class as owner.
                playlist = expander.setName("Audio102401/playlist_549214_530269_102401").setTracks(this, R.array.Audio102401_track_files, R.array.Audio102401_track_titles,
                                                        R.array.Audio102401_track_descriptions, R.array.Audio102401_track_types)
                                                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
                                                        .setOwnerClass(getClass().getName()).build();
                bindListAdapter(listView);
            }
        } else {
            // On a fresh start no saved state supplies expandability, so it is worked out here,
            // and an expansion already under way shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102401_track_types, R.array.Audio102401_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio102401_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.setup(this);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    
    /**
     * Entries use the adapter position as item id and a group id matched by onContextItemSelected.
     * The header and info entry need a non-null item. Sound and share entries depend on their
     * flags, and ringtones also need telephony. Rows outside the playlist get no entries.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int i = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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
    
    /**
     * Dialog 0 is the about box. Dialog 2 shows a freshly inflated track-info view, kept in
     * trackInfoView for onPrepareDialog. Dialog 3 is an indeterminate progress dialog with a
     * cancel listener built on this activity. Other ids go to the superclass.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case 0:
                d = AboutDialogs.create(this);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogOkListener2(this))
                        .setOnCancelListener(new DismissCancelListener(this))
                        .create();
                break;
            case 3:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                d = gettingTrackInfoDialog;
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new CancelTaskListener2(this));
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created, so it reflects the track
                    // at that moment.
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier shows now. Otherwise refreshItem becomes null and later progress requests only
        // set the flag.
        if (needRefreshAction) {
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

    /**
     * Cancels the info task, allowing interruption, and drops references; the album art view loses
     * its drawables before being released.
     */
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }
    
    /**
     * Turns the tapped row into a playlist index and plays it; negative indices are ignored.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int trackIndex = listOffset + position;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        super.onListItemClick(l, v, position, id);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so bindListAdapter can restore it once the
                // playlist is rebound.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled =  true;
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
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            // Scrolls to the current track only while the service plays this playlist and the
            // index is valid; otherwise a toast is shown. Example: current index 7 with listOffset
            // 0 selects row 7.
            case R.id.goto_current_track:
                handled = true;
                if (playlist != null) {
                    if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }
        // Items not marked handled are offered to ActionBarHelper, then to the superclass.
        return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // The list position and playback state are saved on each pause.
        saveListPosition();
        retainingInstance = false;
    }
    
    /**
     * Dialog 2 is filled from the trackInfo fields while showingTrackInfo is set and its view
     * exists. Dialog 3 starts the metadata fetch for pendingTrackInfoItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = null;
                TextView tv2 = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv2 != null) {
                    // A null or empty title shows a placeholder text instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        tv2.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv2.setText(trackInfoTitle);
                    }
                }
                // Each later section has a heading, a divider line and a text view, hidden or
                // shown together depending on whether the text is null or empty. The same pattern
                // repeats for album, year, Shoutcast and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (trackInfoScrollView != null) {
                        // The scroll runnable is posted so it runs after the dialog has laid out
                        // the text.
                        trackInfoScrollView.post(new ScrollToRunnable2(this, trackInfoScrollView));
                        return;
                    }
                    return;
                }
            }
            return;
        }
        if (id == 3) {
            // A missing item posts TrackInfoFailedRunnable. A live stream is queried with
            // LocalTrackInfoTask unless isNewTrack rejects its URI, in which case empty metadata
            // is posted at once. Other items use AssetInfoTask for assets and RemoteInfoTask
            // otherwise.
            AudioItem requestedItem = pendingTrackInfoItem;
            if (requestedItem == null) {
                if (mainHandler != null) {
                    mainHandler.post(new TrackInfoFailedRunnable(this));
                }
            } else if (requestedItem.getType().isLiveStream()) {
                if (isNewTrack(requestedItem.getUri())) {
                    pendingTrackInfoItem = requestedItem;
                    LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(new Audio102401_MetadataCallback(this, requestedItem));
                    trackInfoTask = localTrackInfoTask;
                    localTrackInfoTask.execute(new String[] { requestedItem.getUri() });
                    return;
                }
                postTrackInfo(requestedItem, TrackMetadata.empty());
            } else {
                pendingTrackInfoItem = requestedItem;
                TrackInfoCallback3 taskCallback = new TrackInfoCallback3(this, requestedItem);
                if (requestedItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(taskCallback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String resPath = requestedItem.getUri();
                        String resFolder = playlist.getFolder();
                        // A non-empty playlist folder is prefixed: folder "audio" and URI
                        // "intro.mp3" open "audio/intro.mp3" from the assets.
                        if (!(resFolder == null || "".equals(resFolder))) {
                            resPath = resFolder + "/" + resPath;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(resPath) });
                        return;
                    } catch (IOException fnf) {
                        fnf.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new TrackInfoRunnable(this, requestedItem));
                            return;
                        }
                        return;
                    }
                }
                // Non-asset, non-live items are queried by URI in the background.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskCallback);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { requestedItem.getUri() });
                return;
            }
        }
    }
    
    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes, so the menu mirrors
     * the preferences rather than the playlist.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        int menuItemId;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleMenu;
        if (shuffleMenuItem != null) {
            shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item;
                PlayOrder playOrder = getPlaylistMode();
                if (playOrder == PlayOrder.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                item = shuffleMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // The same variables are reused for the repeat submenu.
        shuffleMenuItem = menu.findItem(R.id.repeat_mode);
        if (shuffleMenuItem != null) {
            MenuItem item;
            shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                item = shuffleMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status runs the expansion again, SAVED
        // reloads the file, and other statuses do nothing.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus playlistStatus = Audio102401_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // One day, as in onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, when the list can take it.
        savedListState = savedInstanceState.getParcelable("listState");
    }
    
    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so later resumes keep the current scroll.
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        LifecycleHelper.onResume(this);
    }
    
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also cached in savedListState, the field onResume restores from.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // These key names have to match those read in onCreate, including "LastBad7Html".
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise no
        // TrackInfoScrollY key is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
    
    /**
     * Binds the service once, registers the three receivers and refreshes the seek bar; onStop
     * undoes the binding and registrations.
     */
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
        playerType = PodcastPreferences.getPlaybackMode(this);
        // Binding happens only when the service is neither bound nor already requested. The START
        // intent carries player type 0.
        if (!(serviceBound || bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and clears it, which keeps registrations paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio102401_AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio102401_SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102401.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio102401_PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshed last; the bar stays disabled until audioService is set and plays this
        // playlist.
        updateSeekBar();
    }
    
    /**
     * Saves the playlist, cancels the load task, unbinds, unregisters, drops cached views and
     * hides the spinner, in that order.
     */
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && !Audio102401_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        // Unbinds only when bound, clearing both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are cleared so the next start looks them up again and updateSeekBar
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }
    
    protected void onUserLeaveHint() {
    }
}
