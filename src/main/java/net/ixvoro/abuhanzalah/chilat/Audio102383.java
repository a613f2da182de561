/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives a
 * bound AudioService by sending it action intents and handing it the playlist. The playlist is
 * either built directly from resource arrays in onCreate, or requested from
 * Audio102383_PlaylistManager by load, expand and save intents, with replies arriving through
 * broadcast receivers. onStart binds the service and registers the receivers, and onStop undoes
 * both and may ask for a save, so service-dependent work happens between those two calls. Shuffle
 * and repeat settings live in shared preferences and are pushed to both the local and the service
 * playlist. A track-info dialog fetches metadata in background tasks, and its fields survive
 * recreation through the saved-state bundle.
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

public class Audio102383
        extends SherlockListActivity
        implements View.OnClickListener {
    /**
     * -1 means no theme index resolved yet; onCreate fills it from ActionBarHelper only while it
     * is still -1, then uses it to style the action bar and name the app in share text.
     */
    int theme = -1;
    /**
     * Starts as STREAM and is re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    static boolean autoResume = true;
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    /**
     * Created lazily by showToast and then reused, so a new shuffle or repeat message replaces the
     * one already on screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Read by onStop to decide whether to unbind, and by playTrack to decide whether to bind
     * again; onStop resets it to false after unbinding.
     */
    boolean bound = false;
    /**
     * Set before each bindService call so that onStart does not issue a second bind while one is
     * pending; cleared together with bound in onStop.
     */
    private boolean binding = false;

    /**
     * These five flags gate context-menu entries and the share action; they start true and no
     * method in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The trackInfo* strings hold the content of the track-info dialog between showings;
     * onSaveInstanceState writes them and onCreate reads them back under matching keys.
     */
    boolean blinkVisible = false;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Non-null while a metadata fetch for this item is pending or running; showTrackInfo,
     * onDestroy and the asset-open failure path set it back to null.
     */
    AudioItem gettingTrackInfoItem;
    MetadataTask metadataTask;
    /**
     * URI compared by isNewHtml: a live stream whose URI equals it is not fetched again. Declared
     * volatile, so a write on any thread is visible to the thread that reads it.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Present only when onCreateOptionsMenu kept the refresh entry; showRefreshProgress and
     * hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show the
     * spinner once the refresh item is available.
     */
    private boolean progressWhenActionReady;
    private boolean needRefreshAction;

    /**
     * True when the track arrays must go through the playlist manager; it decides whether
     * onCreate, onRestart and onStop load, expand or save through that service.
     */
    private boolean playlistExpandable;
    AudioCache audioCache;

    /**
     * Added to list positions to turn them into playlist indices, in onListItemClick and
     * onContextItemSelected; it starts at 0.
     */
    private int positionOffset;
    Playlist playlist;
    SeekBar seekBar;
    String statusText;

    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    AudioService audioService;

    // Audio cache support
    AudioCacheService audioCacheService;

    // Broadcast support
    private Audio102383_PlaylistManagerReceiver playlistManagerReceiver;
    private Audio102383_AudioServiceReceiver audioServiceReceiver;
    private Audio102383_SetRingtoneReceiver setRingtoneReceiver;
    private final Handler handler = new Handler();

    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * ListView scroll state, carried from onRestoreInstanceState until onResume applies it and
     * clears it.
     */
    private Parcelable listState;
    /**
     * A one-shot request read and cleared by refreshList.
     */
    boolean scrollToCurrentTrack;

    /**
     * Display rotation recorded at the end of onCreate; -1 until then, and it stays -1 if no
     * display is returned.
     */
    private int lastRotation = -1;

    /**
     * Drives start and stop of blinking through startProgressHelper and stopProgressHelper.
     */
    ProgressHelper progressHelper = new ProgressHelper(new BlinkRunnable2(this));

    boolean cacheServiceBound;
    private CacheStatusTask cacheStatusTask;

    private ServiceConnection audioConnection = new AudioServiceConnection2(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection3(this);

    /**
     * Posted on the seek bar with a one-second delay by updateSeekBar, only while the service
     * reports it is playing.
     */
    Runnable progressUpdater = new ProgressUpdater(this);

    /**
     * Builds the share text for one item. A title with album "A" and artist "B" gives "Song (A,
     * B)"; album, year and artist appear in that order, separated by ", ". When shouldShareUri()
     * is true, a space and the URI follow. With no title, only the URI is used, and a null or
     * empty URI becomes "". A null item also yields "". A non-empty result is passed through the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.getTitle();
            if (title != null && title.length() > 0) {
                String album = item.getAlbum();
                String year = item.getYear();
                String artist = item.getArtist();
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                // With no album, a year of "1999" and an artist "B", the title "Song" becomes
                // "Song (1999, B)"; with none of the three, no parentheses are added.
                if (haveAlbum || haveYear || haveArtist) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                    } else if (haveYear) {
                        title += year;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                    } else if (haveArtist) {
                        title += artist;
                    }
                    title += ")";
                }
                if (item.shouldShareUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.getUri();
                }
            } else {
                title = item.getUri();
                if (title == null || title.length() <= 0) {
                    title = "";
                } else {
                    title = item.getUri();
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        // Only hands the result to the superclass; no request code is acted on here.
        super.onActivityResult(requestCode, resultCode, i);
    }

    /*
     * onBackPressed() is called when the user taps
     * the back button.
     */
    @Override
    public void onBackPressed() {
        // LifecycleHelper is told first, then the default handling finishes the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    // Button click support
    @Override
    public void onClick(View v) {
        // Each button maps to one action. Play, pause and stop are sent as intents to the service
        // class through startService, not as direct calls, and do nothing while the service is
        // unbound.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent, so it plays this
                    // list starting at its current index, or index 0 when no playlist exists.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
            } else if (id == R.id.prev) {
                // When the service is playing this list, the service moves to the previous track;
                // otherwise only the local current index moves, and the adapter is told so the
                // rows redraw with the new index.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any order other than SEQUENTIAL counts as shuffled, so one tap always flips
                // between the two orders and shows a matching toast.
                if (getPlayOrder() == PlayOrder.SEQUENTIAL) {
                    setPlayOrder(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, each step with its own toast.
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    // This method is called when a context menu item is clicked.
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        // onCreateContextMenu stores the list position as the item id and the action as the group
        // id, so the id gives the row and the group gives what to do with it.
        int index = item.getItemId();
        if (index != -1) {
            boolean updateList = false;
            // A list position becomes a playlist index here; with positionOffset at 0, row 5 is
            // playlist index 5.
            index += positionOffset;
            // Groups 1, 2, 3, 4 and 6 match the entries that onCreateContextMenu adds; every other
            // listed group acts on the same index and goes through the same null checks.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(index);
                            if (selected != null) {
                                String nowPlaying = buildNowPlayingText(selected);
                                // An item that gives no text, such as one with neither a title nor
                                // a URI, is shared as listening to the app name instead.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppName(Audio102383.this, theme));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            selected.getType().isLiveStream();
                            // Showing dialog 3 triggers onPrepareDialog, which starts the metadata
                            // fetch for the item stored here.
                            gettingTrackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download to cache and play
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // Only cacheable items that are not live streams are downloaded. A
                            // bound cache service is called directly; otherwise a DOWNLOAD intent
                            // with the URI and an AUTOPLAY flag starts AudioCacheService.
                            if (selected.isCacheable() && !selected.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selected.getUri(), false, true);
                                } else {
                                    Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", selected.getUri());
                                    intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12: // download to cache but do not play
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // Same path as group 11, but AUTOPLAY is false and the third argument
                            // of download is false, so the track is only downloaded.
                            if (selected.isCacheable() && !selected.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selected.getUri(), false, false);
                                } else {
                                    Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", selected.getUri());
                                    intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Unlike download and delete, cancelling has no intent fallback and needs a
                    // bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.getUri());
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start playback of the chosen track.
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the service holds this playlist and the chosen
                        // index is its current track; auto-resume is turned off before the pause
                        // intent is sent.
                        boolean isThisPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isThisPlaying) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        // Stop uses the same check as pause, so stopping from another row does
                        // nothing.
                        boolean isThisPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isThisPlaying) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // reset position
                    // For the track now playing, the service seeks to 0 and the cached progress is
                    // reset. For any other track only the cached progress is reset, which needs a
                    // bound cache service. The list redraws only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean isThisPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isThisPlaying) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            updateList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                                updateList = true;
                            }
                        }
                        if (updateList) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete from cache
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // Deletion is a direct call to a bound cache service, otherwise a
                            // DELETE intent carrying the item URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selected.getUri());
                            } else {
                                Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", selected.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return straight away with the superclass answer, skipping the
                    // handled flag set below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            // An item id of -1 carries no row, so it is left to the superclass.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    // Called when the Activity is first created.
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.audio_list);

        // The controls layout is inflated into the stub. An inflated id of View.NO_ID keeps the
        // ids from the layout, so findViewById below finds play, pause, prev and next.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleTextView = (TextView) inflated.findViewById(R.id.track_title);
                if (titleTextView != null) {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse; the catch leaves the default text colour in that case.
                    try {
                        titleTextView.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility later; prev and next only need a listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        View indicator = findViewById(R.id.indicator_shuffle_box);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = findViewById(R.id.indicator_repeat_box);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // The theme index must be known before the action bar is styled just below.
        if (theme == -1) theme = ActionBarHelper.getActivityIndex(this);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ActionBarHelper.setDisplayOptions(bar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, bar, theme);
        }

        ListView listView = getListView();
        // Long presses on rows go to onCreateContextMenu, and the choices go to
        // onContextItemSelected.
        registerForContextMenu(listView);

        /* Audio-specific */
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        boolean trackInfoPending;
        // On recreation, the keys written by onSaveInstanceState are read back, which brings back
        // the dialog text, its scroll position, the status line and the refresh-action state.
        if (b != null) {
            showingTrackInfo = b.getBoolean("ShowingTrackInfo");
            lastBadHtml = b.getString("LastBad7Html");
            gettingTrackInfoItem = b.getParcelable("GettingTrackInfo");
            // True when the dialog was showing or a fetch was in progress; that forces a fresh
            // playlist load below instead of one from the cache.
            trackInfoPending = showingTrackInfo || gettingTrackInfoItem != null;
            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            statusText = b.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenActionReady = b.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = b.getBoolean("NeedRefreshAction");
            playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        /* end audio-specific */

        scrollToCurrentTrack = false;
        // A new load or a direct build starts only when the manager is not already loading or
        // expanding; otherwise this activity waits for the manager's broadcast.
        if (!Audio102383_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio102383_track_types, R.array.Audio102383_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a cached playlist up to one day old is used unless track info is being shown
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable tracks are built here at once from the resource arrays. Play
                // order and repeat mode come from the stored preferences, so the new list matches
                // the indicators, and the adapter is attached right away.
                playlist = new PlaylistExpander(Audio102383.this).setName("Audio102383/playlist_549214_530269_102383")
                        .setTracks(this, R.array.Audio102383_track_files, R.array.Audio102383_track_titles,
                                R.array.Audio102383_track_descriptions, R.array.Audio102383_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlayOrder()).setRepeatMode(getRepeatMode())
                        .setOwnerClass(this.getClass().getName()).build();
                refreshList(listView);
            }
        } else {
            // On a fresh start the expandable flag is worked out here; after recreation it came
            // from the bundle above.
            if (b == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio102383_track_types, R.array.Audio102383_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio102383_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        /* audio-specific */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        /* end audio-specific */

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        WindowHelper.setup(this);

        // The current rotation is kept in lastRotation; a null display leaves it at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // List rows give AdapterContextMenuInfo, whose position is the row index used in every
        // entry below.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + positionOffset;
        // No entries are added when there is no playlist or the index is out of range, so only
        // what the superclass added appears.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Each entry's item id is the list position, not the playlist index;
                // onContextItemSelected adds positionOffset to it again.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as tested by isPhoneAvailable;
            // notification and alarm entries do not.
            if (ringtoneEnabled && isPhoneAvailable()) {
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
    protected Dialog onCreateDialog(int i) {
        Dialog dialog = null;
        // Dialog 2 shows the track info, and dialog 3 is the spinner shown while it loads. Managed
        // dialogs are created once per id, so their content is filled in onPrepareDialog on every
        // showing.
        switch (i) {
            case 0: // about
                dialog = AboutDialogs.create(this);
                break;
            case 2: // track info
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text and scroll views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DismissOnClickListener(this))
                        .setOnCancelListener(new DismissOnCancelListener(this))
                        .create();
                break;
            case 3: // getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner goes to CancelLoadListener, which is handed this
                // activity.
                progress.setOnCancelListener(new CancelLoadListener(this));
                break;
            default:
                dialog = super.onCreateDialog(i);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // Two menus are merged, the audio menu first and the default menu second; the refresh
        // entry must be looked up after the second inflate.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider sap = (ShareActionProvider) shareItem.getActionProvider();
                if (sap != null) {
                    sap.setShareHistoryFileName("share_history.xml");
                    // The provider gets the share text built at this moment, from whatever the
                    // service or the playlist holds now.
                    sap.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh entry stays only for expandable playlists. Keeping it lets
        // showRefreshProgress swap in a spinner, and a request made earlier is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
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

        // Any metadata fetch still pending is cancelled and the references to it and to its item
        // are dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        // The album art drawables are detached from the view before the reference to it is
        // dropped.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /*
     * onListItemClick is called when the user clicks
     * on a track from the list.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int i = position + positionOffset;
        // A negative index is skipped, so playTrack never gets one from this path.
        if (i >= 0) playTrack(i);

        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            /* audio-specific */
            case R.id.goto_current_track:
                handled = true;
                // Jumps to the current row only when the service is playing this list and its
                // index is valid; in every other case a no_current_track toast is shown.
                if (playlist != null) {
                    if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                        getListView().setSelection(playlist.getCurrentIndex());
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                // handled is set even when no service is bound, so the click is consumed without
                // any effect.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(PlayOrder.SEQUENTIAL, null);
                break;
            /* end audio-specific */
            case R.id.refresh:
                // The scroll position is stored first, so refreshList can restore it after the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
        }
        if (!handled) {
            // Anything not handled above goes first to ActionBarHelper, then to the superclass.
            if (ActionBarHelper.handleOptionsItem(this, item)) {
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);

        super.onPause();
        // Stores the scroll position, the playback state and the current track in this activity's
        // private preferences.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section shows its heading, divider and text only when its field is non-empty,
            // and hides all three otherwise; the title alone falls back to the track_has_no_title
            // text.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineTextView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineTextView != null) {
                            artistLineTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.GONE);
                        }
                        if (artistLineTextView != null) {
                            artistLineTextView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineTextView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineTextView != null) {
                            albumLineTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.GONE);
                        }
                        if (albumLineTextView != null) {
                            albumLineTextView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineTextView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineTextView != null) {
                            yearLineTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.GONE);
                        }
                        if (yearLineTextView != null) {
                            yearLineTextView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineTextView != null) {
                            shoutcastLineTextView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineTextView != null) {
                            shoutcastLineTextView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineTextView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineTextView != null) {
                            descriptionLineTextView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restoring the scroll is posted to the scroll view's queue, so it
                                // runs after this method has set the description text.
                                scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.GONE);
                        }
                        if (descriptionLineTextView != null) {
                            descriptionLineTextView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams are fetched by LocalTrackInfoTask unless their URI matches
                // lastBadHtml; in that case empty metadata is shown at once without a fetch.
                if (item.getType().isLiveStream()) {
                    // A live stream is fetched only when its URI differs from lastBadHtml;
                    // otherwise empty metadata is shown at once.
                    if (isNewHtml(item.getUri())) {
                        gettingTrackInfoItem = item;
                        Audio102383_MetadataCallback loadCallback = new Audio102383_MetadataCallback(this, item);
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(loadCallback);
                        metadataTask = localTask;
                        localTask.execute(new String[]{item.getUri()});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoCallback infoCallback = new TrackInfoCallback(this, item);
                    // Asset tracks are opened from the app's assets, with the playlist folder
                    // prefixed when it is non-empty. A folder "audio" and a URI "a.mp3" give
                    // "audio/a.mp3". Other tracks are read from their URI by RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        metadataTask = assetTask;
                        try {
                            String mediaPath = item.getUri();
                            String folderName = playlist.getFolder();
                            if (folderName != null && ! "".equals(folderName)) {
                                mediaPath = folderName + "/" + mediaPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(mediaPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and
                            // ShowTrackRunnable2 is posted for the item.
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackRunnable2(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                if (handler != null) {
                    // No stored item means nothing can be fetched, so an error toast is posted.
                    handler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    /* audio-specific */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks are set from the stored preferences each time the menu is prepared, so
        // they follow changes made through the on-screen indicators.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlayOrder order = getPlayOrder();
                boolean isSequential = order == PlayOrder.SEQUENTIAL;
                item = subMenu.findItem(isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /* end audio-specific */

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react. An EXPANDED status expands again, a SAVED status loads
        // the file if it is at most one day old, and any other status does nothing.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio102383_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // The list state is only kept here; onResume applies it.
        listState = inState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied in onResume and then cleared, so a later resume without a new saved state leaves
        // the scroll position alone.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // Every key written here must match what onCreate and onRestoreInstanceState read back.
        listState = getListView().onSaveInstanceState();
        icicle.putParcelable("listState", listState);
        // The pending item is written only when it exists, so onCreate reads null when no fetch
        // was pending.
        if (gettingTrackInfoItem != null) {
            icicle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        icicle.putString("LastBad7Html", lastBadHtml);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the dialog is showing; otherwise the
        // last stored value is written by neither branch.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);
        icicle.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        icicle.putString("StatusText", statusText);
    }
    /* end audio-specific */

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), theme);

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Binds at most once between start and stop. The START intent carries the same PLAYER_TYPE
        // extra as the play button intent.
        if (!bound && !binding) {
            binding = true;
            Intent serviceIntent = new Intent("net.ixvoro.abuhanzalah.chilat.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and clears the field, so each one is registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.broadcast.STATE_CHANGED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.POSITION_CHANGED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.TRACK_CHANGED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio102383_AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio102383_SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio102383_PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the seek bar, times and buttons from whatever the service reports now, or
        // disables the seek bar when no service is bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio102383_PlaylistManager.isSavingOrExpanding(this)) {
                requestPlaylistSave();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (bound) {
            unbindService(audioConnection);
            bound = false;
            binding = false;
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

        // Nulling these forces setTrackTitle and updateSeekBar to look the views up again; because
        // updateSeekBar sets the title only when trackTitleView is null, the next update also
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and any pending spinner request.
        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The position is used both as the playlist index and as the adapter position, and the list
     * adapter must already be set. Nothing is sent while the service is unbound, though the local
     * index still moves.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem i = (AudioItem) getListAdapter().getItem(position);
        if (i != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                // Auto-resume is turned off for a track the user picks.
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the title view makes the next updateSeekBar write the new track's
                // title.
                trackTitleView = null;
                // When not bound, the same play intent is used to bind; otherwise the seek bar is
                // updated at once.
                if (! bound) {
                    binding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service playlist is not equal to the local one but is the same list, the index is
     * checked. It returns early when the service is playing another list.
     */
    void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetComparison();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one pointing at a different item, is replaced by a search
                    // for the service's current item, first by item and then by URI. If the
                    // service is on index 3 and that track sits at 5 in the new list, index 5 is
                    // used.
                    if (newIndex == -1 || !AudioItem.isSame(playlist.getItem(newIndex), audioService.getCurrentItem())) {
                        // keep the service's current track, looked up by item and then by URI
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = playlist.indexOf(audioItem);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // Only a valid index is applied; -1 leaves the playlist's own index in place.
                    if (playlist.isValidIndex(newIndex)) playlist.setCurrentIndex(newIndex);
                }
                playlist.setPlaybackState(audioService.getState());
            }
            // Whenever both are present, the new playlist becomes the service's playlist,
            // including the case where the service had none.
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
        }
    }

    final void expandPlaylist() {
        // The playlist is built without tracks and passed to the manager through
        // setCurrentPlaylist before the intent starts it. The intent carries the resource ids and
        // file name, and asks for a save after expanding.
        Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio102383_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistExpander(this).setName("Audio102383/playlist_549214_530269_102383")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlayOrder()).setRepeatMode(getRepeatMode())
                .setOwnerClass(this.getClass().getName()).build();
        if (newPlaylist != null) {
            Audio102383_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio102383_track_files);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio102383_track_titles);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio102383_track_descriptions);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio102383_track_types);
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", "Audio102383_playlist.json");
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // When the builder gives nothing, a toast is shown and the list is rebuilt from the
            // current playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Text comes first from a prepared service: its now-playing text, unless it is empty or equals
     * no_track, then the URI if the item allows. Without a prepared service the local current item
     * is used, and the app name is the last fallback.
     */
    private Intent buildShareIntent() {
        String nowPlaying = "";
        if (audioService != null && audioService.isPrepared()) {
            String songTitle = audioService.getNowPlayingText();
            if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                nowPlaying = getString(R.string.listening_to, songTitle);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                // Here the URI is appended after formatting, so a text "X" and a URI "u" give the
                // listening_to text for "X" followed by " u". buildNowPlayingText puts the URI
                // inside the format argument instead.
                nowPlaying += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppName(this, theme));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

        return sendIntent;
    }

    void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The empty metadata is recognised by identity with TrackMetadata.empty(), so it takes the
        // else branch with no stream details.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // The song title from the stream is put below the item title, separated by two
                // line separators.
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Five lines: online when getStatus is non-zero and offline otherwise, then the
            // current and unique listener counts, the peak, the maximum and the bitrate.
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
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Clears the pending state first, then posts the display runnable to the handler created
        // with this activity.
        metadataTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Audio102383_TrackLoadedRunnable(this, item, metadata));
        }
    }

    private String getRingtoneTypeName(int type) {
        String res = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                res = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types passed in by onContextItemSelected, through
                // setAsRingtone, are named; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return res;
    }

    void refreshIndicators() {
        // Both indicators are redrawn from the stored preferences, not from the playlist.
        updateShuffleIndicator(getPlayOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    final void requestPlaylistSave() {
        // The playlist is handed to the manager through a static setter before the service starts,
        // and the file name matches the one used by load and expand.
        Intent playlistIntent = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.action.SAVE", null, Audio102383.this, Audio102383_PlaylistManager.class);
        playlistIntent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", "Audio102383_playlist.json");
        Audio102383_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    private void showRefreshProgress() {
        // The refresh item's action view is replaced by the indeterminate progress layout.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenActionReady = false;
        } else {
            // the menu is not ready yet; onCreateOptionsMenu shows the progress later
            progressWhenActionReady = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // The pending flag is also cleared, so a later onCreateOptionsMenu does not show the
        // spinner again.
        progressWhenActionReady = false;
    }

    private void saveListPosition() {
        // Stores the first visible row and its pixel offset, which refreshList passes to
        // setSelectionFromTop. Row 12 with a top of -30 comes back with row 12 scrolled 30 pixels
        // above the list top.
        final int listIndex = getListView().getFirstVisiblePosition();

        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // The playback state is stored by its enum name; commit writes the values
                    // before returning.
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    boolean isNewHtml(String uri) {
        // Null gives false; a URI differing from lastBadHtml gives true, including when
        // lastBadHtml is null.
        return uri != null && !uri.equals(lastBadHtml);
    }

    boolean isCachedFile(String uri) {
        // True only when the cache service is bound, the URI is non-empty and a file exists at the
        // path the cache service reports for it.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    private boolean isPhoneAvailable() {
        TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A missing telephony manager counts as available; only PHONE_TYPE_NONE counts as no
        // phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    final void updateSeekBar() {
        // The seek bar is looked up again on each call, since onStop clears it. It is disabled
        // with no service, or when the service plays another list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
        } else {
            if (audioService == null) {
                seekBar.setEnabled(false);
            } else if (!isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the duration; a position or duration of -1 is shown as 0:00.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();

                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater is posted only while playing, with a 1000 ms delay.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call, and the buttons follow the service's
                // playing state.
                seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    final void setCurrentTime(String timeString) {
        // The view is looked up once and then cached; a missing view makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    void resetSeekBar() {
        // Resets progress to zero and the current time to 0:00, leaving the maximum and total time
        // as they are.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    final boolean isPlayingThisPlaylist() {
        boolean rc = false;
        if (audioService != null) {
            // False when either the service or the playlist is missing.
            rc = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return rc;
    }

    void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause only when the service is playing this
        // list, play otherwise.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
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

    final void setTrackTitle(String title) {
        // The text is kept even when the view is missing, so onSaveInstanceState can save it and
        // onCreate can restore it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updateShuffleIndicator(PlayOrder order) {
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Any order other than SHUFFLE shows the shuffle-off icon.
            switch (order) {
                case SHUFFLE:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeat) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // Any mode other than ALL_TRACKS or ONE_TRACK shows the repeat-off icon.
            switch (repeat) {
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case OFF:
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, and stores it under
     * REPEAT_MODE for getRepeatMode. A null or empty message, as the menu passes, shows no toast.
     */
    private void setRepeatMode(RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeat);
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setPlayOrder(PlayOrder order, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(order);
            // The local list is reshuffled each time shuffle is chosen.
            if (order == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.setPlayOrder(order);
                if (order == PlayOrder.SHUFFLE) {
                    if (playlist != null) {
                        // The service list is reshuffled only when its order differs from the
                        // local list's; with no local list it is always reshuffled.
                        if (!servicePlaylist.hasSameOrder(playlist)) {
                            servicePlaylist.shuffle();
                        }
                    } else {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(order);

        SharedPreferences prefs = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getPlayOrder reads.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    final PlayOrder getPlayOrder() {
        PlayOrder playOrder = null;

        SharedPreferences prefs = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // The stored enum name is parsed, with SEQUENTIAL when none is stored. The chain below
            // is used only when no preferences object is returned.
            playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        // this should not happen...
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            } else {
                if (audioService != null) {
                    playOrder = audioService.getPlayOrder();
                } else {
                    playOrder = PlayOrder.SEQUENTIAL;
                }
            }
        }

        return playOrder;
    }

    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Parsed from REPEAT_MODE, with OFF when none is stored; the same fallback chain as
            // getPlayOrder follows.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        // this should not happen...
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    void startProgressHelper() {
        if (progressHelper != null) {
            progressHelper.startBlinking();
        }
    }

    void stopProgressHelper() {
        // Stopping needs the current-time view to be known, and leaves that label visible
        // afterwards.
        if (progressHelper != null && currentTimeView != null) {
            progressHelper.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    void refreshList(ListView listView) {
        if (listView != null) {
            // The first call creates the adapter; later calls swap the playlist into the existing
            // adapter, keeping the list view's adapter object.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(Audio102383.this, playlist, R.layout.audio_list_row_audio102383));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the row and offset stored by saveListPosition, starting at row 0 with
                // offset 0 when none are stored.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // A one-shot request: track 0 starts when the service is idle or stopped on another
            // playlist, and the flag is then cleared.
            if (scrollToCurrentTrack && playlist != null && audioService != null) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isStopped() && ! isThisPlaylist)) {
                    playTrack(0);
                }
                scrollToCurrentTrack = false;
            }
        }
    }

    /**
     * maxAge is in milliseconds. onCreate passes one day (86,400,000 ms), or 0 when track info is
     * pending; onRestart passes one day.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent playlistIntent = new Intent("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.action.LOAD", null, Audio102383.this, Audio102383_PlaylistManager.class);
        playlistIntent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", "Audio102383_playlist.json");
        playlistIntent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    private void setAsRingtone(int index, int type) {
        // The checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and a phone radio for ringtones. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selected = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selected != null) {
                    if (selected.getType().isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the type; its
                        // RINGTONE_SET or ERROR broadcast reaches setRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_ITEM", selected);
                        ringtoneIntent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        ringtoneIntent.putExtra("net.ixvoro.abuhanzalah.chilat.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

}
