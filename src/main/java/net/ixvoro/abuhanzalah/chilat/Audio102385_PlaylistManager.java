/*
 * Handles playlist work on the IntentService worker thread: it loads a playlist file if it is
 * fresh enough, expands the current playlist with tracks taken from string-array resources, and
 * saves a playlist to a file. Incoming intents choose the job by action, and outcomes are reported
 * through broadcasts that carry a filename, playlist id or status name. The static currentPlaylist
 * links the jobs: load and expand replace it on success, while expand and save read it. setStatus
 * records each status both in a field and in private shared preferences, which the static helpers
 * read. Cancel intents are handled on the main thread in onStartCommand, which flags the active
 * file or expander for the worker to notice.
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

public class Audio102385_PlaylistManager extends IntentService {

    /**
     * Current status of this instance. It is volatile because the worker writes it and onDestroy
     * reads it on the main thread. Only setStatus should assign it, so the preference copy stays
     * in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Raised by a CANCEL intent and not lowered anywhere here. After that, each LOAD or EXPAND
     * this instance handles ends as a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared across service instances and with callers through the accessors. The
     * worker sets it after a successful load or expand, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Expander from the most recent EXPAND. It stays in the field so it can be cancelled, and the
     * LOAD path also consults its cancel flag.
     */
    private volatile PlaylistExpander expander;
    /**
     * PlaylistFile from the most recent LOAD or SAVE, held so cancel handling and onDestroy can
     * reach it.
     */
    private volatile PlaylistFile playlistFile;

    /**
     * Each action string includes this class's own segment, unlike the extra keys, which are plain
     * shared names.
     */
    private static final String ACTION_LOAD =
            "net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
             "net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.action.CANCEL";

    /**
     * These keys serve both incoming requests and outgoing broadcasts; FILENAME, STATUS and
     * PLAYLIST_ID appear in results.
     */
    private static final String EXTRA_FILENAME =
            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Outgoing result actions, each sent with CATEGORY_DEFAULT. A single ERROR action covers
     * invalid, failed and cancelled requests, told apart by the status extra.
     */
    private static final String BROADCAST_ERROR =
            "net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Private preference file that keeps the status. Because it persists, a reader sees the last
     * status written, even after the service has stopped.
     */
    private static final String PREFS_NAME =
            "net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Services need a public no-argument constructor so the system can create them; IntentService
     * uses the given name for its worker thread.
     */
    public Audio102385_PlaylistManager() {
        super("Audio102385_PlaylistManager");
    }

    /**
     * Sets the playlist that a subsequent EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. setStatus stores name(), so valueOf maps the
     * string back; a string that matches no constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if(prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Each of these helpers reads the preference fresh on every call and reflects the worker's
     * last commit.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Matches only LOADING or EXPANDING, which are set as the LOAD and EXPAND paths begin.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * SAVING comes from the start of the SAVE path and from savePlaylist itself.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
               || (status == PlaylistStatus.EXPANDING));
    }

    // Sets up the service when first created
    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Cleans up the service when destroyed
    @Override
    public void onDestroy() {
        // A file operation is left alone while the status is SAVING, so a save can complete. A
        // pending or running load gets its state set to CANCELLED.
        if ((status != PlaylistStatus.SAVING)
           && ((playlistFile != null)
           && ((playlistFile.isPending()) || (playlistFile.isRunning())))) {
            playlistFile.state = CancelState.CANCELLED;
        }
        // Any pending or running expander is cancelled regardless of status.
        if ((expander != null) && ((expander.isPending() || (expander.isRunning())))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Looks for a "request to cancel" message
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before queuing, so the cancel reaches a job the worker
            // is already running rather than waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent still goes to super below. If it reaches onHandleIntent, that
                // method does nothing with it.
                stopSelf();
            }
        }
        // IntentService queues every intent passed here, a cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the playlist to the specified file.
     *
     * @param playlist The playlist to save
     * @param filename The path of the file to save it in
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent bcastIntent;

        // With no playlist or a null or empty filename, the save fails immediately: ERROR_SAVING
        // plus an error broadcast, with the filename only when it is non-null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a cancel can reach the writer, though onDestroy skips it
            // because the status is SAVING.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                // A completed save sets SAVED and broadcasts PLAYLIST_SAVED with the filename. An
                // IOException sets ERROR_SAVING and sends an error broadcast.
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Loads the specified file into a Playlist.
     *
     * @param filename The name/path of the file to load
     * @param maxAgeMillis The maximum age, in milliseconds, for the file to be
     *                     considered fresh enough to load
     * @return The file's data, in the form of a Playlist, or null if it
     *         was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        long lastModTimeMillis;
        long nowMillis;
        long ageMillis;

        // Each load gets a new reader, stored so a cancel or onDestroy can stop it during the
        // read.
        playlistFile = new PlaylistFile();
        if (playlistFile == null) {
            return null;
        }
        try {
            // The current time is taken before reading, so read time is not added to the file's
            // age.
            nowMillis = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // When read() flags cancellation without throwing, the status stays at LOADING; an
            // error flagged without throwing gives ERROR_LOADING.
            if (playlistFile.isCancelled() || (playlistFile.isFailed())) {
                if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // The age comes from the file's timestamp. For example, a two-hour limit (7,200,000
            // ms) and a timestamp three hours old (10,800,000 ms) exceed the limit, so the result
            // is STALE.
            lastModTimeMillis = playlistFile.timestamp;
            ageMillis = nowMillis - lastModTimeMillis;
            // maxAgeMillis of 0 or below disables the check. A timestamp later than now gives a
            // negative age and also counts as STALE. A stale file yields null and no playlist is
            // built.
            if ((maxAgeMillis > 0)
               && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                // getPlaylist is called only on this fresh path, and FRESH is recorded after it
                // returns.
                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of IOException, its superclass, so a missing file is reported as
            // NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Handles queued intents one at a time on the worker thread by action. The status is always
     * set before the matching broadcast because the broadcasts include it. Intents with a null or
     * unknown action are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent bcastIntent;
        Playlist newPlaylist = null;
        int itemFilesResId, itemTitlesResId, itemDescriptionsResId,
                itemTrackTypesResId;
        String[] itemFiles, itemTitles, itemDescriptions, itemTrackTypes;
        boolean saveAfterExpanding = false;
        String filename = null;
        String playlistId = null;
        long maxAgeMillis;
        Resources resources;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so pollers see LOADING even while the filename is being validated.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. A caller can pass 0 or a negative
                // value to skip the age check.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result is used. The instance flag, the
                    // reader's flag, or the flag of an expander from a previous EXPAND on this
                    // instance each yield CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled
                        || ((playlistFile != null) && (playlistFile.isCancelled()))
                        || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is updated before sending, so a receiver
                                // calling getCurrentPlaylist gets the newly loaded one.
                                currentPlaylist = newPlaylist;
                                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(bcastIntent);
                            }
                        } else {
                            bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist: STALE, NOT_FOUND,
                            // or ERROR_LOADING, also when the read failed without throwing.
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local variable hides the static field, so the expanded result is assigned
                // later through the class name.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = currentPlaylist.getId();
                    // An absent resource-ID extra becomes 0, which names no resource, so
                    // getStringArray would throw Resources.NotFoundException for it.
                    itemFilesResId = intent.getIntExtra
                            (EXTRA_FILES_RES_ID, 0);
                    itemTitlesResId = intent.getIntExtra
                            (EXTRA_TITLES_RES_ID, 0);
                    itemDescriptionsResId = intent.getIntExtra
                            (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    itemTrackTypesResId = intent.getIntExtra
                            (EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, leaving the save flag as sent;
                    // savePlaylist then reports ERROR_SAVING. Only an empty filename keeps
                    // saveAfterExpanding false.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra
                                (EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before touching resources. The CANCELLED_EXPANDING set here makes
                    // the later status test skip a second report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                    } else if (currentPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before building, so a cancel sent during the
                            // build reaches this expander.
                            expander = new PlaylistExpander(currentPlaylist.getId(),
                                    currentPlaylist.getTitle());
                            if (expander != null) {
                                itemFiles =
                                        resources.getStringArray(itemFilesResId);
                                itemTitles =
                                        resources.getStringArray(itemTitlesResId);
                                itemDescriptions =
                                        resources.getStringArray(itemDescriptionsResId);
                                itemTrackTypes =
                                        resources.getStringArray(itemTrackTypesResId);
                                // The new playlist starts from the current one's id and title,
                                // copies its description, image URL, URL template and category,
                                // adds tracks from the four resource arrays, and is produced by
                                // build.
                                newPlaylist = expander
                                        .setDescription(currentPlaylist.getDescription())
                                        .setImageUrl(currentPlaylist.getImageUrl())
                                        .setUrlTemplate(currentPlaylist.getUrlTemplate())
                                        .setCategory(currentPlaylist.getCategory())
                                        .addTracks(itemFiles, itemTitles,
                                                itemDescriptions, itemTrackTypes)
                                        .build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel found before building is reported above.
                    } else if ((expander != null) && (expander.isCancelled())) {
                        // The expander was cancelled during the build, so its result is discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is set before the broadcast. An optional save afterward moves
                        // the status to SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Written through the class name because the local variable hides the
                            // static field.
                            Audio102385_PlaylistManager.currentPlaylist = newPlaylist;
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.getId());
                            sendBroadcast(bcastIntent);
                        }
                        // Saving happens on this worker thread after the expanded broadcast, with
                        // the filename from the intent.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // This branch covers a null getResources result or a null result from
                        // build.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the static playlist, whichever of load, expand or setCurrentPlaylist
                // last set it.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // This repeats savePlaylist's test, so a failure here reports the error without
                // entering savePlaylist.
                if ((currentPlaylist == null) || (filename == null)
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                } else {
                    // savePlaylist sets SAVING once more and keeps its writer in playlistFile.
                    savePlaylist(currentPlaylist, filename);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * The error code sent is the current status, so callers must update it first. The filename and
     * playlist id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bcastIntent);
    }

    /**
     * The field is updated first, then the name is stored with commit, which writes synchronously
     * on the calling thread so a reader checking right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }
}
