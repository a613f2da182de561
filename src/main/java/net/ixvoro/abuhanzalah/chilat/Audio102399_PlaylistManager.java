package net.ixvoro.abuhanzalah.chilat;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves a shared playlist.
 * <p>
 * Results are reported through broadcasts. The current status is also kept in the
 * shared preferences so that it can be queried from outside the service.
 */
public class Audio102399_PlaylistManager extends IntentService

{
    // Actions handled by this service
    public static final String ACTION_LOAD =
            "net.ixvoro.abuhanzalah.chilat.Audio102399.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL =
            "net.ixvoro.abuhanzalah.chilat.Audio102399.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "net.ixvoro.abuhanzalah.chilat.Audio102399.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "net.ixvoro.abuhanzalah.chilat.Audio102399.PlaylistManager.action.SAVE";

    public static final String broadcast_error_pattern =
            "net.ixvoro.abuhanzalah.chilat.Audio102399.PlaylistManager.broadcast.ERROR";

    public static final String broadcast_success_load_pattern =
            "net.ixvoro.abuhanzalah.chilat.Audio102399.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String broadcast_failure_load_pattern =
            "net.ixvoro.abuhanzalah.chilat.Audio102399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String broadcast_success_expand_pattern =
            "net.ixvoro.abuhanzalah.chilat.Audio102399.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String broadcast_success_save_pattern =
            "net.ixvoro.abuhanzalah.chilat.Audio102399.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extras used by the requests and the broadcasts
    public static final String EXTRA_PLAYLIST_ID =
            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The extra keys have no class number in them, unlike the actions and broadcasts above.
     */
    public static final String EXTRA_PLAYLIST_STATUS =
            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_FILE =
            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME";

    // The playlist last loaded or expanded, shared by all instances of this service
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, whereas onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * The file used by the current load or save operation.
     */
    private volatile PlaylistFile store;

    private volatile PlaylistExpander expander;

    public Audio102399_PlaylistManager()
    {
        super("Audio102399_PlaylistManager");
    }

    /**
     * @return the playlist last loaded or expanded, or null if there is none
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Attempts to load the playlist saved into a file in the private file system.
     *
     * @param filepath  The location of the file
     * @param save_time_frame   The maximum age in milliseconds of the saved data. When it is
     * greater than zero, older data (or data with a time stamp in the future) is reported as stale
     * and not loaded.
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filepath, long save_time_frame)
    {
        Playlist result = null;
        store = new PlaylistFile();
        if (store != null) {
            try {
                // Read before the load, so the age does not include the time taken to read the
                // file.
                long now = System.currentTimeMillis();
                store.load(this, filepath);
                // When the file reports a cancel without throwing, the result stays null and the
                // status keeps the LOADING value set by the caller; an error gives ERROR_LOADING.
                if (!store.isCancelled() && !store.isFailed()) {
                    // Example: with the default frame of 86400000 ms (24 hours), a time stamp
                    // 90000000 ms old is stale, and one 3600000 ms old is fresh.
                    long age = now - store.timestamp;
                    // A frame of zero or less disables the age check. A negative age means the
                    // time stamp is later than now.
                    if (save_time_frame > 0 && (age < 0 || age > save_time_frame)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The failure broadcast in onHandleIntent carries this status as its reason.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status last stored in the shared preferences.
     *
     * @param context the context in which to fetch the shared preferences
     * @return the stored <code>PlaylistStatus</code>, or <code>UNKNOWN</code> if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus current_status = PlaylistStatus.UNKNOWN;
        String fetched_status;
        // The preferences name and the "STATUS" key must stay the same as in setStatus.
        SharedPreferences prefs = context.getSharedPreferences(
                "net.ixvoro.abuhanzalah.chilat.Audio102399.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            fetched_status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException when the stored string names no
            // PlaylistStatus constant.
            current_status = PlaylistStatus.valueOf(fetched_status);
        }
        return current_status;
    }

    /**
     * A common method for broadcasting <code>broadcast_error_pattern</code>
     */
    private void broadcastError(String filepath, String id) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(broadcast_error_pattern);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read here, so each caller sets the status before calling this.
        broadcast_intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filepath != null) {
            broadcast_intent.putExtra(EXTRA_PLAYLIST_FILE, filepath);
        }
        if (id != null) {
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(broadcast_intent);
    }

    /**
     * Assigns the shared playlist field to the given playlist
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist
     *
     * @param the_playlist the playlist to save
     * @param filepath  the name of the file to which to save the serialized data
     */
    private void savePlaylist(Playlist the_playlist, String filepath) {
        // A null playlist, or a null or empty path, falls through to ERROR_SAVING and an error
        // broadcast.
        if (the_playlist != null && filepath != null && !"".equals(filepath)) {
            // Needed for the expand-and-save path, which does not pass through ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistFile(the_playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filepath);
                setStatus(PlaylistStatus.SAVED);
                // Notify subscribers of the good news
                Intent save_success_intent = new Intent();
                save_success_intent.setAction(broadcast_success_save_pattern);
                save_success_intent.addCategory(Intent.CATEGORY_DEFAULT);
                save_success_intent.putExtra(EXTRA_PLAYLIST_FILE, filepath);
                sendBroadcast(save_success_intent);
                // The early return keeps ERROR_SAVING below for failed or skipped saves only.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filepath, null);
    }

    /**
     * Sets the internal status and stores it in the shared preferences.
     *
     * @param set_status the <code>PlaylistStatus</code> to store
     */
    private void setStatus(PlaylistStatus set_status) {
        this.status = set_status;
        SharedPreferences prefs = getSharedPreferences(
                "net.ixvoro.abuhanzalah.chilat.Audio102399.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", set_status.name());
                // commit is synchronous, so the new status is visible to getStatus as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * @param context the context from which to read the shared preferences
     *
     * @return Whether the current status is <code>EXPANDING</code> according to the
     * stored <code>SharedPreferences</code>
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context from which to read the shared preferences
     *
     * @return Whether the current status is <code>LOADING</code> or
     * <code>EXPANDING</code> according to the stored <code>SharedPreferences</code>
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current_status = getStatus(context);
        return current_status == PlaylistStatus.LOADING || current_status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the shared preferences mark a save or an expansion as in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current_status = getStatus(context);
        return current_status == PlaylistStatus.SAVING || current_status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is allowed to finish; other file operations are cancelled
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isRunning() || store.isPending())) {
                store.state = CancelState.CANCELLED;
            }
        }
        // Unlike the file operation, the expansion is cancelled even during a save.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Processes asynchronous requests for playlist-related tasks.
     */
    @Override
    protected void onHandleIntent(Intent data)
    {
        if (data != null) {
            final String action = data.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set first so that isLoadingOrExpanding reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filepath = data.getStringExtra(EXTRA_PLAYLIST_FILE);
                long file_lifespan = data.getLongExtra(
                        "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filepath != null && !"".equals(filepath)) {
                    Playlist the_playlist = loadPlaylist(filepath, file_lifespan);
                    // The cancel check comes before the result. The expander field survives
                    // between requests, so an earlier cancelled expansion also makes this load
                    // count as cancelled.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filepath, null);
                    } else {
                        if (the_playlist != null) {
                            // Notify subscribers of the good news
                            if (the_playlist != null) {
                                Intent success_intent = new Intent();
                                success_intent.setAction(broadcast_success_load_pattern);
                                success_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so that receivers calling
                                // getPlaylist get the loaded playlist.
                                setPlaylist(the_playlist);
                                success_intent.putExtra(EXTRA_PLAYLIST_FILE, filepath);
                                sendBroadcast(success_intent);
                            }
                        } else {
                            // Notify subscribers of the bad news
                            Intent error_intent = new Intent();
                            error_intent.setAction(broadcast_failure_load_pattern);
                            error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason set by loadPlaylist, such as STALE or NOT_FOUND.
                            error_intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            error_intent.putExtra(EXTRA_PLAYLIST_FILE, filepath);
                            sendBroadcast(error_intent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filepath, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist left by an earlier load or expansion. With
                // none, the request reports ERROR_EXPANDING and no id.
                Playlist playlist_in_progress = getPlaylist();
                String saved_id = null;
                if (playlist_in_progress != null) {
                    saved_id = playlist_in_progress.getId();
                    int files = data.getIntExtra(
                            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles = data.getIntExtra(
                            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions = data.getIntExtra(
                            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types = data.getIntExtra(
                            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String save_data_filepath = data.getStringExtra(EXTRA_PLAYLIST_FILE);
                    // A missing path extra is null, and null does not equal "", so save_after may
                    // be true. savePlaylist then reports ERROR_SAVING.
                    boolean save_after = !"".equals(save_data_filepath) && data.getBooleanExtra(
                            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist pPlaylist = null;
                    // Catches a cancel that arrived before this request started, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_in_progress.getId());
                    } else {
                        if (playlist_in_progress != null) {

                            Resources res = getResources();
                            if (res != null) {

                                expander = new PlaylistExpander(
                                        playlist_in_progress.getId(),
                                        playlist_in_progress.getName());
                                if (expander != null) {
                                    // Missing ids default to 0. getStringArray throws
                                    // Resources.NotFoundException for an id that is not a string
                                    // array resource.
                                    String load_file_names[] = res.getStringArray(files);
                                    String load_titles[] = res.getStringArray(titles);
                                    String load_descriptions[] = res.getStringArray(descriptions);
                                    String load_track_types[] = res.getStringArray(track_types);
                                    pPlaylist =
                                            expander
                                                    .withSource(playlist_in_progress.getSource())
                                                    .with(playlist_in_progress.getTitle())
                                                    .with(playlist_in_progress.getDescription())
                                                    .with(playlist_in_progress.getType())
                                                    .addTracks(load_file_names, load_titles,
                                                            load_descriptions, load_track_types)
                                                    .build();
                                }
                            }
                        }
                    }

                    // Tested before pPlaylist so that a cancelled expansion is reported as
                    // cancelled even when build returned a playlist.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel found before building is reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, saved_id);
                    } else if (pPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (pPlaylist != null) {
                            Intent success_intent = new Intent();
                            success_intent.setAction(broadcast_success_expand_pattern);
                            success_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling getPlaylist
                            // get the expanded playlist.
                            setPlaylist(pPlaylist);
                            success_intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylist.getId());
                            sendBroadcast(success_intent);
                        }
                        // Runs after the expand broadcast, so subscribers get the expansion result
                        // before the save result.
                        if (save_after) {
                            savePlaylist(pPlaylist, save_data_filepath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, saved_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, saved_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // getPlaylist may be null, in which case savePlaylist reports ERROR_SAVING.
                savePlaylist(getPlaylist(), data.getStringExtra(EXTRA_PLAYLIST_FILE));
            }
        }
    }

    /**
     * Handles a cancel request right away: flags the service as cancelled, cancels the
     * current file operation and expansion, then stops the service.
     *
     * @return always the result of the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread as soon as the intent arrives, even while onHandleIntent is
        // busy with an earlier request. A cancel handled only in the queue would wait behind that
        // request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The superclass still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
