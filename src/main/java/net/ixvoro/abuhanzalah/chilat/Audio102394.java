/*
 * Shows a fixed set of audio tracks as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending intents to AudioService, which it binds in onStart and
 * unbinds in onStop. The playlist is built from resource arrays in one of two ways: directly in
 * onCreate, or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio102394_PlaylistManager, whose broadcasts reach a receiver registered in onStart. Shuffle
 * and repeat choices are stored in shared preferences and pushed both to the local playlist and to
 * the list the service is playing. A long-press menu on a row can set the track as a ringtone,
 * notification or alarm sound, share it, or open a track-info dialog filled by a background task;
 * the same handler also covers cache download, delete and per-track playback entries. List scroll
 * position, dialog text and refresh state are written in onPause and onSaveInstanceState and read
 * back in onCreate, onRestoreInstanceState and onResume.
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
import android.widget.ListAdapter;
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
 * The activity is its own click listener, so the play, pause, previous and next buttons and the
 * shuffle and repeat indicator boxes all reach onClick, which branches on the view id.
 */
public class Audio102394 extends SherlockListActivity implements View.OnClickListener {
    static boolean autoResume = true;
    /**
     * Shared by every instance; onCreate asks it whether the action bar home button acts as "up"
     * for the "classic" style.
     */
    private static HomeAsUpHelper styleHelper = new HomeAsUpHelper();
    private ImageView backgroundView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can store it under "StatusText" and onCreate can put it back after
     * recreation.
     */
    String statusText;
    /**
     * -1 means not yet looked up; onCreate fills it from ActionBarHelper.getActivityIndex only
     * while it is still -1, and it is later used for theming and for the app name in fallback
     * share text.
     */
    int themeId = -1;

    SeekBar seekBar;
    boolean cacheServiceBound;
    /**
     * Set true to make the next refreshList call, with a playlist and a bound service, possibly
     * start track 0; onCreate resets it to false and refreshList clears it after one use.
     */
    boolean pendingTrackScroll;
    /**
     * Added to adapter positions to get playlist indexes in onListItemClick, onCreateContextMenu
     * and onContextItemSelected, and subtracted again when scrolling to the current track.
     */
    private int listOffset;
    Playlist playlist;
    AudioCache audioCache;
    /**
     * URL that hasNewHtml compares against: when a live stream's URI equals it, no metadata fetch
     * is started and empty metadata is posted instead. Saved and restored under "LastBad7Html";
     * volatile so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog content is meant to be shown; onPrepareDialog fills dialog
     * 2 only when it is set, and onCreate passes a max age of 0 to loadPlaylist when it was saved
     * as true.
     */
    boolean showingTrackInfo;
    boolean blinkVisible;
    /**
     * Decides whether the playlist goes through Audio102394_PlaylistManager: when true, onCreate
     * loads it, onStop saves it, onRestart reloads or re-expands it, and the refresh menu item is
     * offered.
     */
    private boolean playlistExpandable;
    private Parcelable listState;
    /**
     * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configRetained;
    private Audio102394_PlaylistManagerReceiver playlistManagerReceiver;
    private Audio102394_SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask loadTask;
    /**
     * The six trackInfo strings feed the sections of dialog 2; onPrepareDialog hides any section
     * whose string is null or empty, and all six survive recreation through the saved instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched or shown. While non-null it is saved under
     * "GettingTrackInfo", and onCreate restores it and requests a fresh playlist load;
     * onPrepareDialog for dialog 3 reads it to start the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState only while the
     * dialog is showing, restored from the bundle with 0 as default.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Background task currently fetching track details; postTrackInfo clears it when a result
     * arrives and onDestroy cancels it if it is still running.
     */
    MetadataTask trackInfoTask;

    /**
     * Used by the code here only after a null check, or after isPlayingPlaylist returned true,
     * which requires it to be non-null.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;

    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * Refresh menu item from the current options menu; null until onCreateOptionsMenu runs with
     * refreshActionNeeded set, which is why showRefreshProgress falls back to recording
     * refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept when the options menu is built; set when the playlist
     * is expandable and saved in the instance state as "NeedRefreshAction".
     */
    private boolean refreshActionNeeded;
    /**
     * Remembers a request to show the refresh spinner made before the menu item existed;
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady" so it
     * survives recreation.
     */
    private boolean refreshPending;
    private boolean shareMenuEnabled = true;
    private Audio102394_AudioServiceReceiver audioServiceReceiver;
    private TextView timeTotalView;
    private TextView trackTitleView;
    TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is created on first use and its text replaced for later messages, so shuffle and
     * repeat messages reuse the same toast object.
     */
    private Toast toast = null;
    /**
     * serviceBound guards unbindService in onStop; bindRequested stops onStart from issuing a
     * second bind while one is already requested. onStop clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These four flags gate both the context-menu entries added in onCreateContextMenu and the
     * matching branches in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    boolean cacheEnabled = false;
    /**
     * A Handler created with no looper argument uses the looper of the thread that constructs the
     * activity, the main thread, so runnables posted to it touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; stays -1 if the display could not be obtained.
     */
    private int rotation = -1;
    private ServiceConnection audioConnection = new AudioServiceConnection3(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection4(this);
    /**
     * progressUpdater is posted to the seek bar with a 1000 ms delay by updateSeekBar whenever the
     * service reports it is playing.
     */
    ProgressHelper progressHelper = new ProgressHelper(new BlinkRunnable3(this));
    Runnable progressUpdater = new ProgressUpdateRunnable2(this);

    /**
     * Builds the share text for one item. With title "Song", year "1999" and artist "X" it gives
     * "Song (1999, X)"; with only album "A" it gives "Song (A)". A null item produces an empty text;
     * any other is wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem nowPlaying) {
        // An empty result is what the final line turns into "" instead of a listening_to sentence.
        String trackMessage = "";
        if (nowPlaying != null) {
            trackMessage = nowPlaying.getTitle();
            // A null title also takes the else branch, which replaces the null with the URI or "",
            // so the length check at the end is never done on null.
            if(trackMessage != null && trackMessage.length() > 0) {
                String year = nowPlaying.getYear();
                String album = nowPlaying.getAlbum();
                String artist = nowPlaying.getArtist();
                boolean yearValid = year != null && year.length() > 0;
                boolean albumValid = album != null && album.length() > 0;
                boolean artistValid = artist != null && artist.length() > 0;
                // The brackets are added only when at least one of the three fields is non-empty.
                // With year "1999", album "A" and artist "X" the text becomes "Song (1999, A, X)";
                // with only artist "X" it becomes "Song (X)".
                if(yearValid || albumValid || artistValid) {
                    trackMessage += " (";
                    if(yearValid) {
                        trackMessage += year;
                        if(albumValid) {
                            trackMessage += ", " + album;
                        }
                        if(artistValid) {
                            trackMessage += ", " + artist;
                        }
                    } else {
                        if(albumValid) {
                            trackMessage += album;
                            if(artistValid) {
                                trackMessage += ", " + artist;
                            }
                        } else {
                            if(artistValid) {
                                trackMessage += artist;
                            }
                        }
                    }
                    trackMessage += ")";
                }
                if(nowPlaying.shouldShareUri()) {
                    if(trackMessage.length() > 0) {
                        trackMessage += " ";
                    }
                    trackMessage += nowPlaying.getUri();
                }
            } else {
                // Without a title, the URI alone is the message, with no details and no brackets;
                // without either, the result is empty.
                String url = nowPlaying.getUri();
                if(url != null && url.length() > 0) {
                    trackMessage = nowPlaying.getUri();
                } else {
                    trackMessage = "";
                }
            }
        }
        // The empty case returns "" rather than a sentence so callers can substitute their own
        // fallback; createShareIntent and the share context entry both do.
        return trackMessage.length() > 0 ? getString(R.string.listening_to, trackMessage) : "";
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones hasTelephony holds. Each failure shows its own
     * toast and starts nothing.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, so it falls through to the same "could not
                // get selected item" toast as a null item.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if(item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the type as extras;
                        // setRingtoneReceiver, registered in onStart, listens for its RINGTONE_SET
                        // and ERROR broadcasts.
                        Intent svc = new Intent(this, SetRingtoneService.class);

                        svc.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        svc.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svc);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getTypeLabel throws IllegalArgumentException for anything other than the three
            // RingtoneManager types; the callers here pass only those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Audio102394_PlaylistManager to load the playlist from "Audio102394_playlist.json",
     * passing freshAge in milliseconds as the maximum age. onCreate passes 0 when track info was
     * showing or being fetched and DateUtils.DAY_IN_MILLIS (86,400,000) otherwise; onRestart
     * passes the day value. The receiver registered in onStart listens for the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long freshAge) {
        Intent svc = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.action.LOAD", null, this, Audio102394_PlaylistManager.class);

        svc.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", "Audio102394_playlist.json");
        svc.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.MAX_AGE_MILLISECS", freshAge);
        startService(svc);
    }

    /**
     * Creates the PlaylistAdapter on first use and afterwards only hands it the current playlist,
     * so the list view keeps one adapter; then restores the scroll position saved by
     * savePreferences.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            ListAdapter currentAdapter = getListAdapter();

            if(currentAdapter == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio102394);
                setListAdapter(adapter);
            } else {
                // Any existing adapter is assumed to be the PlaylistAdapter set above, since this
                // is the only place in the class that sets one.
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                // Both values default to 0, so with nothing saved the list starts at the first row
                // with no offset; for example, saved values 12 and -30 put row 12 at the top,
                // scrolled 30 pixels up.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);

                getListView().setSelectionFromTop(index, top);
            }

            // Runs once per pending request because the flag is cleared right after. Track 0
            // starts when the service is idle, or when it is stopped and holds a different
            // playlist.
            if (pendingTrackScroll && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isIdle() || (audioService.isStopped() && !sameList)) {
                    playTrack(0);
                }
                pendingTrackScroll = false;
            }
        }
    }

    /**
     * Fills the dialog strings for a live stream from the item and from stream metadata read
     * elsewhere.
     */
    void setStreamTrackInfo(AudioItem item, TrackMetadata metadata) {
        // TrackMetadata.empty() is compared by identity as the "no metadata" marker, so it is
        // handled like null.
        if(metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // With item title "Radio" and song title "Tune" the title becomes "Radio", two line
            // separators, then "Tune"; an empty song title leaves just "Radio".
            if(metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // A non-zero status reads as online and zero as offline; the listener counts and
            // bitrate follow, one per line, each formatted by its string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared so onPrepareDialog hides those sections for streams;
        // the description comes from the item in both branches.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the task and item before posting, so once a result exists onSaveInstanceState no
     * longer stores "GettingTrackInfo" and a recreated activity does not fetch again. The handler
     * hands the display work to the main thread.
     */
    void postTrackInfo(AudioItem item, TrackMetadata md) {
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null) {
            handler.post(new TrackLoadedRunnable4(this, item, md));
        }
    }

    private void updateShuffleIcon(PlayOrder mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);

        if(indicatorView != null) {
            // Any value other than SHUFFLE, including the default branch, shows the "off" icon.
            switch(mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, updates the icon,
     * persists the choice and optionally shows a message; shuffling the local list reorders it
     * immediately.
     */
    private void setPlaylistMode(PlayOrder mode, String message) {
        if(playlist != null) {
            playlist.setPlayOrder(mode);
            if(mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playing = null;

        if(audioService != null) {
            playing = audioService.getPlaylist();
        }
        if(playing != null) {
            playing.setPlayOrder(mode);
            // The service's list is reshuffled only when there is no local playlist or
            // hasSameOrder reports it differs from the local one; otherwise it keeps its current
            // order.
            if(mode == PlayOrder.SHUFFLE && (playlist == null || !playing.hasSameOrder(playlist))) {
                playing.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Stored with mode.name() so getPlaylistMode can turn it back with PlayOrder.valueOf; this
        // named preference file is separate from the activity-private preferences that hold the
        // scroll position.
        SharedPreferences prefs = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", Context.MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if(ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        // The options-menu entries pass null, so only the indicator-box taps in onClick show a
        // toast.
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);

        if(indicatorView != null) {
            switch(mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local playlist, updates the icon and stores
     * the mode name under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", Context.MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if(ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when something is playing and the service is playing this
        // activity's playlist; playing another list, or not playing, shows the play button
        // instead.
        boolean hideButton = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            if(hideButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(hideButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URL and for the URL remembered in lastBadHtml, true for any other;
     * onPrepareDialog uses it to choose between a metadata fetch and posting empty metadata.
     */
    boolean hasNewHtml(String url) {
        boolean newHtml = false;

        if(url != null) {
            if(url.equals(lastBadHtml)) {
                newHtml = false;
            } else {
                newHtml = true;
            }
        }

        return newHtml;
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    boolean isCached(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Plays a list row by index: the current index is set on the playlist and the item read from
     * the adapter at the same index, so playlist and adapter must be in the same order.
     */
    void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoResume(false);

            // The intent uses the service's own play action and class, so it reaches whichever
            // service instance is bound, with the track index as an extra.
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            svc.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", index);
            startService(svc);

            // Dropping the cached title view makes the next updateSeekBar fetch the title from the
            // service again, since it only calls setTrackTitle while this field is null.
            trackTitleView = null;
            // When not bound yet, the same intent is used to bind, and the seek bar is refreshed
            // later; when bound, it is refreshed at once.
            if(!serviceBound) {
                bindRequested = true;
                bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands the new playlist to the service, keeping its current track when it plays the same list.
    void syncServicePlaylist(Playlist newList) {
        if(audioService != null && newList != null) {
            Playlist audioList = audioService.getPlaylist();

            if(audioList != null) {
                // Playlist.resetComparison is called before the equality check that follows.
                Playlist.resetComparison();
                // When the service already holds a list equal to this activity's playlist, the
                // index matching below is skipped and only the playback state is copied.
                if(!audioList.isEqualTo(playlist)) {
                    // If the service is playing a different playlist, the method leaves it alone
                    // and returns without handing over newList.
                    if(!audioList.isSamePlaylist(newList)) {
                        return;
                    }
                    int trackIndex = audioList.getCurrentIndex();

                    // The service list's own index is kept only if the new list holds the service's
                    // current item there. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URL. -1 means not found.
                    if(trackIndex == -1 || !AudioItem.isSame(newList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if(serviceItem != null) {
                            trackIndex = newList.indexOf(serviceItem);
                            if(trackIndex == -1) {
                                trackIndex = newList.indexOfUri(serviceItem.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A lookup that failed (-1) or an index outside newList leaves newList's own
                    // current index unchanged.
                    if(newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state so the shown state matches what
                // the service is doing.
                newList.setPlaybackState(audioService.getState());
            }
            // Also reached when the service had no list at all, in which case newList is handed
            // over with its own index and state.
            audioService.setPlaylist(newList);
            audioService.refreshPlaylist();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache, unlike the title
     * view.
     */
    private void setTimeTotal(String total) {
        if(timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if(timeTotalView != null) {
            timeTotalView.setText(total);
        }
    }

    private String getTypeLabel(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Callers must pass one of the three RingtoneManager types; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    final void setTimeCurrent(String text) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist definition with the current shuffle and repeat modes, registers it
     * with Audio102394_PlaylistManager through a static setter, and asks the manager to expand it
     * from the resource arrays and save it afterwards.
     */
    final void expandPlaylist() {
        Intent svc = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102394_PlaylistManager.class);
        Playlist targetPlaylist = new PlaylistExpander(this)
                .setName("Audio102394/playlist_549214_530269_102394")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(this.getClass().getName())
                .build();

        if(targetPlaylist != null) {
            // The playlist object travels through the static setter, while the intent carries only
            // the resource ids and the file name.
            Audio102394_PlaylistManager.setCurrentPlaylist(targetPlaylist);
            svc.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102394_track_files);
            svc.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102394_track_titles);
            svc.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102394_track_descriptions);
            svc.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102394_track_types);
            svc.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", "Audio102394_playlist.json");
            svc.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(svc);
            // The refresh spinner starts here; hideRefreshProgress is called in onStop.
            showRefreshProgress();
        } else {
            // When no target playlist is built, a toast is shown and the list is redrawn with
            // whatever playlist is already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }


    final void setTrackTitle(String title) {
        // statusText is set before the view lookup, so the text is kept for the saved state even
        // when the view is not available.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reads the stored repeat mode, with OFF as the default when nothing is stored;
     * RepeatMode.valueOf throws IllegalArgumentException for a name that matches no constant. The
     * playlist, service and OFF fallbacks apply only when the preferences object is null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", Context.MODE_PRIVATE);

        if(prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());

            mode = RepeatMode.valueOf(modeName);
        }

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.getRepeatMode();
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the "PLAYLIST_MODE" key.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder mode = null;

        SharedPreferences prefs = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", Context.MODE_PRIVATE);

        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());

            mode = PlayOrder.valueOf(modeName);
        }

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.getPlayOrder();
            } else if(audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the scroll position as the first visible row and the pixel top of its view, negative
     * when partly scrolled off, which refreshList restores with setSelectionFromTop. With no child
     * view, top is 0.
     */
    private void savePreferences() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop());
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if(ed != null) {
                ed.putInt("listIndex", index);
                ed.putInt("listTop", top);
                // Playback state and current track are written only when a playlist exists;
                // without one the earlier values stay in the file.
                if(playlist != null) {
                    ed.putString("playerState", playlist.getPlaybackState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * True only when both the service and a local playlist exist and isSamePlaylist says the
     * service is playing this one.
     */
    final boolean isPlayingPlaylist() {
        boolean playing = false;

        if(audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            playing = playlist.isSamePlaylist(audioPlaylist);
        }

        return playing;
    }

    private boolean hasTelephony() {
        boolean hasPhone = false;
        // A missing TelephonyManager counts as having a phone, so the ringtone entry stays
        // available; only PHONE_TYPE_NONE counts as no phone.
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if(tmgr != null) {
            int phoneType = tmgr.getPhoneType();

            if(phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = true;
            } else {
                hasPhone = false;
            }
        } else {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Builds the share text from the first source that yields something: the prepared service's
     * now-playing text plus URI, then the local playlist's current item, then the app name.
     */
    private Intent createShareIntent() {
        String shareContent = "";

        if(audioService != null && audioService.isPrepared()) {
            String track = audioService.getNowPlayingText();

            // The service's no_track placeholder is not shared; if it is skipped but the item
            // shares its URI, the content is just the bare URI without the listening_to wrapper.
            if(track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                shareContent += getString(R.string.listening_to, track);
            }

            AudioItem current = audioService.getCurrentItem();

            if(current != null && current.shouldShareUri()) {
                if(shareContent.length() > 0) {
                    shareContent += " ";
                }
                shareContent += current.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareContent = buildNowPlayingText(playlist.getCurrentItem());
        }

        if(shareContent.length() == 0) {
            shareContent = getString(R.string.listening_to,
                    ActionBarHelper.getAppName(this, themeId));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);

        return sendIntent;
    }

    /**
     * Shows the spinner on the refresh item if it exists; otherwise records the request in
     * refreshPending so onCreateOptionsMenu can apply it once the item is created.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    final void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * The seek bar is looked up on every call; it is enabled only when the service is playing this
     * activity's playlist, and it reads duration and position from the service only once the
     * service reports it is prepared.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int current = audioService.getCurrentPosition();

                    // A position of -1 resets the bar to 0 and shows "0:00"; the duration below is
                    // handled the same way.
                    if(current != -1) {
                        seekBar.setProgress(current);
                        setTimeCurrent(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // The delayed progress update is scheduled only while playing, so a paused or
                    // stopped track leaves the bar where it is.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new SeekBarListener5 is attached on every call in this branch, replacing the
                // previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener5(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Passes the playlist to the manager through the static setter before starting the save,
     * because the intent carries only the file name.
     */
    final void savePlaylist() {
        Intent svc = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.action.SAVE", null, this, Audio102394_PlaylistManager.class);

        svc.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", "Audio102394_playlist.json");
        Audio102394_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * Refreshes both indicator icons from the stored modes.
     */
    void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // LifecycleHelper runs before super.onBackPressed.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play sends the service the current index of this playlist, or 0 without a playlist,
            // after handing the playlist to the service; PLAYER_TYPE 0 is the same value onStart
            // binds with.
            if (id == R.id.play) {
                if (audioService != null) {
                    int trackIndex = 0;

                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    if(playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    svc.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", trackIndex);
                    svc.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
                    startService(svc);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(svc);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(svc);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this playlist;
                // otherwise the local current index moves and the rows are redrawn without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(svc);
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
                    Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(svc);
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a message for the new
                // state.
                PlayOrder mode = getPlaylistMode();

                if(mode == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // message for each step.
                RepeatMode mode = getRepeatMode();

                switch(mode) {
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

    /**
     * Menu items carry the adapter position as their item id and the action as their group id: 1
     * to 3 are the ringtone types, 4 is share, 6 is track info, and 11 to 19 are cache and
     * per-track playback actions.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();

        // listOffset is added here because onCreateContextMenu stores the raw adapter position as
        // the item id.
        if(index != -1) {
            index += listOffset;
            // Each handled group sets handled to true even when its feature flag is off, so
            // super.onContextItemSelected is called only for unknown groups.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if(playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);

                            if(selectedItem != null) {
                                // Uses buildNowPlayingText for the selected row, falling back to
                                // the app name when the row gives no text.
                                String shareContent = buildNowPlayingText(selectedItem);

                                if(shareContent.length() == 0) {
                                    shareContent = getString(R.string.listening_to,
                                            ActionBarHelper.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        // Downloads are offered only for cacheable items that are not live
                        // streams; group 11 requests autoplay and group 12 does not, through
                        // either the bound service or a DOWNLOAD intent.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.getUri(), false, true);
                            } else {
                                Intent svc = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                svc.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", selectedItem.getUri());
                                svc.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", true);
                                startService(svc);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.getUri(), false, false);
                            } else {
                                Intent svc = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                svc.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", selectedItem.getUri());
                                svc.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", false);
                                startService(svc);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling requires the bound cache service; there is no intent fallback
                    // here, unlike download and delete.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    playTrack(index);
                    handled = true;
                    break;
                case 15:
                    playTrack(index);
                    handled = true;
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing; for any other row nothing is sent.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isCurrent) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        if (isCurrent) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        // For the current track the service seeks to 0 and the stored progress is
                        // reset; for another row only the stored progress is reset, which needs
                        // the bound cache service.
                        if (isCurrent) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        // The rows are redrawn only when something was reset.
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.getUri());
                            } else {
                                Intent svc = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                svc.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", selectedItem.getUri());
                                startService(svc);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            boolean isRemote = selectedItem.getType().isLiveStream();

                            // The item is stored before showing dialog 3, because onPrepareDialog
                            // reads trackInfoItem to start the fetch.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
            }
        }
        if(!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The music controls are inflated into the stub; if inflation returns null the stub is
        // hidden instead.
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if(inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);

                if(trackTitle != null) {
                    try {
                        trackTitle.setTextColor(Color.parseColor("#bebebe"));
                    } catch(IllegalArgumentException e) {
                        // Ignored: keep the current text color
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View indicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }
        indicatorBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }
        // The theme index is looked up only if it is still -1.
        if(themeId == -1) themeId = ActionBarHelper.getActivityIndex(this);
        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ActionBarHelper.setDisplayOptions(ab, false, styleHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, ab, themeId);
        }
        ListView listView = getListView();

        registerForContextMenu(listView);
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);
        }
        // Set when a track-info fetch was in progress at save time, so the playlist is loaded
        // fresh below.
        boolean wantTrackInfo = false;

        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem savedItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (savedItem != null) {
                trackInfoItem = savedItem;
                wantTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingTrackScroll = false;

        // When the manager is idle, an expandable playlist is loaded through the manager and the
        // list is filled later; a non-expandable one is built here from the resource arrays and
        // shown at once.
        if(!Audio102394_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102394_track_types, R.array.Audio102394_track_files);
            if(playlistExpandable) {
                refreshActionNeeded = true;
                loadPlaylist(showingTrackInfo || wantTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                playlist = new PlaylistExpander(this)
                        .setName("Audio102394/playlist_549214_530269_102394")
                        .setTracks(this, R.array.Audio102394_track_files, R.array.Audio102394_track_titles, R.array.Audio102394_track_descriptions, R.array.Audio102394_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClass(this.getClass().getName())
                        .build();

                refreshList(listView);
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102394_track_types, R.array.Audio102394_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if(Audio102394_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        WindowHelper.setup(this);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Rows beyond the playlist, or any invalid index, get no menu. The ringtone entry appears only
     * when hasTelephony holds.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // listIndex is used for the check and the header, but the raw mi.position is stored as the
        // item id because onContextItemSelected adds listOffset itself.
        int listIndex = mi.position + listOffset;

        if(playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);

            if(item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, mi.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1, mi.position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, mi.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(3, mi.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(4, mi.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case 0:
                dialog = AboutDialogs.create(this);
                break;
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ClickDismissListener(this))
                        .setOnCancelListener(new CancelDialogListener(this))
                        .create();
                break;
            case 3:
                ProgressDialog waitDialog = new ProgressDialog(this);

                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // The wait dialog has a cancel listener, so the user can cancel it while the fetch
                // runs.
                waitDialog.setOnCancelListener(new CancelLoadListener2(this));
                dialog = waitDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share intent is built now, so it reflects the track at the time the menu is created.
        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if(shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();

                if(provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is applied now.
        if(refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        // A still-running fetch is cancelled so it does not report to a destroyed activity, and
        // the image view's drawables are released.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if(backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Negative playlist indexes are ignored; any other row starts playback through playTrack.
        int listIndex = position + listOffset;

        if(listIndex >= 0) {
            playTrack(listIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inputItem) {
        boolean itemSelected = false;

        switch(inputItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(svc);
                }
                itemSelected = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so the list can return to the same place
                // once the expanded playlist is shown.
                savePreferences();
                expandPlaylist();
                itemSelected = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                itemSelected = true;
                break;

            // The shuffle entries leave itemSelected false, so ActionBarHelper.handleOptionsItem
            // is also consulted before the method returns true or calls super.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;

            // The repeat entries act only when a playlist exists.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    itemSelected = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    itemSelected = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    itemSelected = true;
                }
                break;

            case R.id.goto_current_track:
                itemSelected = true;
                if(playlist != null) {
                    // The break inside the branch skips the toast; any other case, including no
                    // playlist, shows no_current_track.
                    if(isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }

        if(itemSelected || ActionBarHelper.handleOptionsItem(this, inputItem)) {
            return true;
        } else {
            return super.onOptionsItemSelected(inputItem);
        }
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // The scroll position is saved on every pause, so refreshList can restore it even after
        // the process is killed.
        savePreferences();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only when showingTrackInfo is set; each of the artist, album, year,
        // stream and description sections is shown with its text when non-empty and hidden
        // otherwise.
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if(titleView != null) {
                    // A missing or empty title shows the track_has_no_title string instead of a
                    // blank line.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null) {
                            // The scroll is posted, so it runs after this method returns and the
                            // dialog content is updated.
                            scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            if(trackInfoItem != null) {
                AudioItem item = trackInfoItem;

                if(item.getType().isLiveStream()) {
                    // A live stream URL equal to lastBadHtml is not fetched again; empty metadata
                    // is posted instead.
                    if(hasNewHtml(item.getUri())) {
                        trackInfoItem = item;
                        Audio102394_MetadataCallback callback = new Audio102394_MetadataCallback(this, item);
                        LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(callback);

                        trackInfoTask = localTrackInfoTask;
                        localTrackInfoTask.execute(new String[] {item.getUri()});
                    } else {
                        postTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback2 callback = new TrackInfoCallback2(this, item);

                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);

                        trackInfoTask = task;
                        try {
                            String pathToAsset = item.getUri();
                            String assetFolder = playlist.getFolder();

                            // Asset items are opened relative to the playlist folder: folder
                            // "audio" and URI "a.mp3" give "audio/a.mp3"; an empty or null folder
                            // leaves the URI as is.
                            if(assetFolder != null && !"".equals(assetFolder)) {
                                pathToAsset = assetFolder + "/" + pathToAsset;
                            }
                            task.execute(getAssets().openFd(pathToAsset));
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Audio102394_ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);

                        trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no item to fetch, the error runnable is posted instead.
                if(handler != null) {
                    handler.post(new Audio102394_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu is about to show.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if(shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();

            if(subMenu != null) {
                PlayOrder mode = getPlaylistMode();
                int itemId = 0;

                if(mode == PlayOrder.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem smi = subMenu.findItem(itemId);

                if(smi != null) {
                    smi.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if(repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();

            if(subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int itemId = 0;

                switch (mode) {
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

                MenuItem smi = subMenu.findItem(itemId);

                if(smi != null) {
                    smi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: EXPANDED re-runs the expansion, SAVED reloads
        // with a one-day max age, and any other status leaves the list as it is.
        if(playlistExpandable) {
            LifecycleHelper.onRestart();

            PlaylistStatus pmStatus = Audio102394_PlaylistManager.readStatus(this);

            if(pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(pmStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // The list state is held until onResume, which applies it once and clears it.
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only records that a configuration change is retaining the instance; onPause resets the
        // flag.
        configRetained = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll position is captured only while the dialog is showing; otherwise the
        // value read in onCreate stays as the saved one.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        streamType = PodcastPreferences.getPlaybackMode(this);
        // Binding happens once per start; bindRequested blocks a second bind until onStop clears
        // it.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent svc = new Intent("net.ixvoro.abuhanzalah.chilat.audio.action.START", null, this, AudioService.class);

            svc.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, so repeated starts do not
        // register twice; onStop unregisters them and sets the fields back to null.
        if(audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED");

            iFilter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED");
            iFilter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.TRACK_CHANGED");
            iFilter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio102394_AudioServiceReceiver(this);
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_SET");

            iFilter.addAction("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio102394_SetRingtoneReceiver(this);
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, iFilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.broadcast.PLAYLIST_LOADED");

            iFilter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102394.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio102394_PlaylistManagerReceiver(this);
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, iFilter);
            }
        }
        // The seek bar is refreshed once per start, after the receivers are registered.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if(playlistExpandable && !Audio102394_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinding happens only when bound; clearing bindRequested lets the next onStart bind
        // again.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so the next updateSeekBar looks them up again and fetches a
        // fresh title, and the refresh spinner is cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
