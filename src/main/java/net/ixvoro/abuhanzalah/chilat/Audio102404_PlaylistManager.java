/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The static currentPlaylist links the actions: a
 * successful load sets it, expanding reads it and replaces it with the built result, and saving
 * writes it to a file. Every status change goes through setStatus, which also persists it to
 * SharedPreferences so the static query helpers can check progress from other components without a
 * service instance. Cancel requests skip the worker queue: onStartCommand sets flags on the main
 * thread, and the worker checks them.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio102404_PlaylistManager extends IntentService
{
    /**
     * Actions accepted in start intents; CANCEL is acted on in onStartCommand, the others in
     * onHandleIntent.
     */
    public static final String ACTION_LOAD_PLAYLIST = "net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST = "net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.action.CANCEL";
    /**
     * Actions of the broadcasts this service sends, each with CATEGORY_DEFAULT.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_ERROR = "net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys used both for incoming requests and for the broadcasts sent back.
     */
    public static final String EXTRA_FILENAME = "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.MAX_AGE_MILLISECS";



    /**
     * In-memory copy of the persisted status, written only by setStatus; broadcastError and the
     * not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String SHARED_PREFS_NAME =
            "net.ixvoro.abuhanzalah.chilat.Audio102404.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy on the main thread can
     * cancel a load, save or build in progress.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance and is shared with package code through the
     * accessors below.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the file loads without failure or cancellation and is not too
     * old; otherwise it returns null and leaves a status naming the reason. With the default
     * maxAge of 86,400,000 ms, a file stamped 90,000,000 ms before currentTime gives fileAge above
     * the limit and becomes STALE; a timestamp in the future gives a negative age and is also
     * STALE; a maxAge of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        playlistFile = new PlaylistFile();
        if (playlistFile == null) return playlist;

        try {
            // Time is taken before loading, so the time spent reading the file does not count
            // toward its age.
            long currentTime = System.currentTimeMillis();

            playlistFile.load(Audio102404_PlaylistManager.this, filename);
            // On cancellation the status is left unchanged here; the caller checks
            // playlistFile.isCancelled and reports CANCELLED_LOADING.
            if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

            // abort if cancelling or cancelled
            if (playlistFile.isCancelled() || playlistFile.isFailed()) return playlist;

            long fileAge = currentTime - playlistFile.timestamp;
            if (maxAgeMillisecs > 0 &&
                    (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = playlistFile.getPlaylist(Audio102404_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the last persisted status by enum name, falling back to UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sends the current status field, so callers set the error status first and then broadcast.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching any
     * file; on success it broadcasts SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier load object in the field; while status is SAVING, onDestroy leaves
        // this one uncancelled so the write can finish.
        playlistFile = new PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);    //broadcast on the handler thread

        }
    }

    /**
     * commit() writes synchronously, so when this returns, readStatus in any component already
     * sees the new value; it blocks, which is acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers depend only on the persisted status, so they report the last value written
     * even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio102404_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio102404_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a load in progress but not a save, and cancels an expander that is still
        // building.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = CancelState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is recorded before validation so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day count as stale.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);    //broadcast on the handler thread
                } else {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The load counts as cancelled if the service flag is set, the file load was
                    // cancelled, or the expander left in the field was cancelled.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {

                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast so receivers can fetch it through
                                // getCurrentPlaylist.
                                currentPlaylist = playlist;

                                i.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(i);
                            }

                        } else {
                            // Reached with status NOT_FOUND, STALE or ERROR_LOADING, which
                            // receivers can read from EXTRA_STATUS.
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);    //broadcast on the handler thread
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs an already loaded playlist; without one it ends in
                // ERROR_EXPANDING with no playlist id.
                if (currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.getId();
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving here; a null filename still enables it,
                    // and savePlaylist then fails with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());    //broadcast on the handler thread
                    }
                    else
                    {
                        if (currentPlaylist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // Stored in the field so a cancel arriving during build() can
                                // reach it through expander.cancel().
                                expander =
                                        new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName());
                                if (expander != null)
                                {
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descrResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Copies title, description, author and cover from the current
                                    // playlist, then adds tracks from four resource arrays read in
                                    // parallel by position.
                                    playlist = expander.withTitle(currentPlaylist.getTitle())
                                            .with(currentPlaylist.getDescription())
                                            .with(currentPlaylist.getAuthor())
                                            .with(currentPlaylist.getCoverImage())
                                            .addTracks(filenames, titles, descriptions, trackTypes).build();

                                }
                            }
                        }
                    }

                    // Checked in order: a cancel seen before building, a cancel during building, a
                    // built playlist, and otherwise ERROR_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // The cancel found before building is reported above.
                    }
                    else if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);    //broadcast on the handler thread
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the loaded one before receivers are
                            // told, so a later SAVE action writes the expanded version.
                            currentPlaylist = playlist;

                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(i);
                        }

                        if (saveAfterExpanding)
                        {
                            // Runs after the EXPANDED broadcast, so the status then moves on to
                            // SAVING and ends as SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);    //broadcast on the handler thread
                    }

                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);    //broadcast on the handler thread
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {

            cancelled = true;           // flags processing regions in onHandleIntent() to halt.

            if (playlistFile != null) {
                playlistFile.state = CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() with no start id asks the service to stop; onDestroy then repeats the
            // cancellation checks for any task still running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
