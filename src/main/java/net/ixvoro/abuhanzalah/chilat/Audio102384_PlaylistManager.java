/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist file with an age
 * check, building an expanded playlist from string-array resources, and saving a playlist to a
 * file. The action of each incoming Intent picks the job, and results go out as broadcasts that
 * carry the filename, the playlist id or a status name. The static currentPlaylist passes work
 * between jobs: a successful load or expand replaces it, and expand and save read it. Each status
 * change goes through setStatus, which also writes it to private shared preferences so the static
 * helpers can poll it. A cancel request is caught in onStartCommand on the main thread and flagged
 * on the active PlaylistFile or PlaylistExpander, which the load and expand paths check once their
 * step returns.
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

public class Audio102384_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance. It is volatile because onDestroy reads it on the main
     * thread while the worker writes it. Change it only through setStatus so the stored preference
     * stays in step. broadcastError and the NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand and not cleared anywhere here, so once it is set,
     * every later LOAD or EXPAND handled by this instance reports a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is shared with callers through the
     * accessors below. The worker replaces it after a successful load or expand, and the EXPAND
     * and SAVE paths read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Builder from the latest EXPAND. It is kept after the job so onStartCommand and onDestroy can
     * cancel it, and the LOAD path also checks its cancel flag.
     */
    private volatile PlaylistExpander expander;
    /**
     * Reader or writer from the latest LOAD or SAVE, kept so a cancel request or onDestroy can
     * reach it while it works.
     */
    private volatile PlaylistFile playlistFile;

    /**
     * The action strings include this class's own segment, while the extra keys below are plain
     * shared names.
     */
    private static final String ACTION_LOAD =
            "net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.action.CANCEL";

    /**
     * These keys are read from incoming intents and also written into outgoing broadcasts for the
     * filename, the status and the playlist id.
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
     * Result broadcasts, each sent with CATEGORY_DEFAULT added. ERROR covers invalid, failed and
     * cancelled requests of every kind, and its status extra tells them apart.
     */
    private static final String BROADCAST_ERROR =
            "net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Preference file that holds the status under PREFS_STATUS. The value persists after the
     * service stops, so it shows the last status set, not whether a job is still running.
     */
    private static final String PREFS_NAME =
            "net.ixvoro.abuhanzalah.chilat.Audio102384.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * A service needs a public no-argument constructor for the system to create it; the name
     * passed to IntentService is used for its worker thread.
     */
    public Audio102384_PlaylistManager() {
        super("Audio102384_PlaylistManager");
    }

    /**
     * Installs the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored string comes from name() in
     * setStatus, so it round-trips through valueOf; a string that names no constant would make
     * valueOf throw IllegalArgumentException.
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
     * Like the two helpers below, this reads the preferences afresh on each call, so it sees what
     * the worker last committed.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True only for LOADING or EXPANDING, which are the statuses set at the start of the LOAD and
     * EXPAND paths.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * SAVING is set at the start of the SAVE path and again inside savePlaylist.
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
        // The PlaylistFile is not cancelled while the status is SAVING, so a save in progress is
        // left alone. A pending or running load is cancelled by setting its state directly.
        if ((status != PlaylistStatus.SAVING)
           && ((playlistFile != null)
           && ((playlistFile.isPending()) || (playlistFile.isRunning())))) {
            playlistFile.state = CancelState.CANCELLED;
        }
        // The expander is cancelled whenever it is pending or running, whatever the status.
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
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still inside an earlier job instead of waiting its
            // turn.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still handed to super below. If it reaches onHandleIntent,
                // nothing is done there.
                stopSelf();
            }
        }
        // Every intent, a cancel included, goes to IntentService, which queues it for
        // onHandleIntent.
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

        // With no playlist or a null or empty filename, this fails at once with ERROR_SAVING and
        // an error broadcast, which carries the filename only when it is non-null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a cancel request can reach the writer. onDestroy leaves it
            // running because the status is SAVING at this point.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                // On success the status moves to SAVED and PLAYLIST_SAVED is broadcast with the
                // filename. An IOException gives ERROR_SAVING and an error broadcast instead.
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

        // A new reader is made for each load and kept in the field so onStartCommand and onDestroy
        // can cancel it mid-read.
        playlistFile = new PlaylistFile();
        if (playlistFile == null) {
            return null;
        }
        try {
            // The clock is read before the file, so the time spent reading does not count toward
            // the age.
            nowMillis = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A cancelled read leaves the status at LOADING; a failed one stores ERROR_LOADING.
            if (playlistFile.isCancelled() || (playlistFile.isFailed())) {
                if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // The age is measured from the file's stored timestamp. For example, a max age of one
            // day (86,400,000 ms) and a timestamp 25 hours back give 90,000,000 ms, which is
            // STALE.
            lastModTimeMillis = playlistFile.timestamp;
            ageMillis = nowMillis - lastModTimeMillis;
            // A maxAgeMillis of zero or less turns the check off. A negative age, from a timestamp
            // later than now, also counts as STALE. A stale file returns null without building a
            // playlist.
            if ((maxAgeMillis > 0)
               && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                // This is the only place a playlist is built, and FRESH is set only after
                // getPlaylist returns.
                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Runs one queued intent at a time on the worker thread and dispatches on its action. Each
     * outcome sets a status before its broadcast, because the broadcasts read that status. An
     * intent with no action or an unknown action does nothing.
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
                // Set before the filename is checked, so pollers see LOADING for the whole job.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to one day. An explicit 0 or a negative value
                // disables the age check in loadPlaylist.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // The cancel check comes first. The instance flag, the reader's own flag, or
                    // the flag of an expander left by an earlier EXPAND on this instance each turn
                    // the result into CANCELLED_LOADING, even when a playlist was read.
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
                                // The static playlist is replaced before the broadcast is sent, so
                                // a receiver that calls getCurrentPlaylist gets the new one.
                                currentPlaylist = newPlaylist;
                                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(bcastIntent);
                            }
                        } else {
                            bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist stored: STALE, NOT_FOUND,
                            // or ERROR_LOADING, also when the read failed without throwing.
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local variable hides the static field, which is why the result is stored
                // later through the class name.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = currentPlaylist.getId();
                    // A missing resource-ID extra reads as 0, which names no resource, so
                    // getStringArray below would throw Resources.NotFoundException for it.
                    itemFilesResId = intent.getIntExtra
                            (EXTRA_FILES_RES_ID, 0);
                    itemTitlesResId = intent.getIntExtra
                            (EXTRA_TITLES_RES_ID, 0);
                    itemDescriptionsResId = intent.getIntExtra
                            (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    itemTrackTypesResId = intent.getIntExtra
                            (EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving can still be requested, and
                    // savePlaylist then fails it with ERROR_SAVING. Only an empty filename forces
                    // saveAfterExpanding to stay false.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra
                                (EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before any resources are read. This branch sets CANCELLED_EXPANDING,
                    // and the status test further down uses that to avoid a second broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                    } else if (currentPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The field is replaced before the build starts, so a cancel that
                            // arrives during the build reaches this expander.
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
                                // The expander starts from the current playlist's id and title,
                                // copies its description, image URL, URL template and category,
                                // adds the tracks from the four arrays, and build returns the new
                                // playlist.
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
                        // The expander was cancelled while building, so whatever build returned is
                        // dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // The status is EXPANDED before the broadcast and before any save, which
                        // then moves it on to SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Qualified by the class name because the local variable hides the
                            // static field.
                            Audio102384_PlaylistManager.currentPlaylist = newPlaylist;
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.getId());
                            sendBroadcast(bcastIntent);
                        }
                        // The save runs on this same worker thread after the expanded broadcast
                        // and uses the filename from the intent.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE works on the static playlist, as set by a load, an expand or
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // This makes the same test as savePlaylist, so a failure here sends the error
                // without entering savePlaylist.
                if ((currentPlaylist == null) || (filename == null)
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                } else {
                    // savePlaylist sets SAVING again and stores the writer in playlistFile.
                    savePlaylist(currentPlaylist, filename);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Sends the current status as the error code, so callers must set the status first. The
     * filename and playlist id are added only when they are non-null.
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
     * The field is written first, then the name is persisted with commit, which writes
     * synchronously on the calling thread so a poller reading right after sees the new value.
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
