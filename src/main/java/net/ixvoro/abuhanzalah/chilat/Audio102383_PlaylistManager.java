/*
 * A worker-thread IntentService that processes three kinds of playlist request in turn. LOAD reads
 * a file and accepts it only within an age limit, EXPAND adds tracks from string-array resources
 * to the current playlist, and SAVE writes that playlist to a file. Each outcome is broadcast
 * under this class's action prefix and stored as a PlaylistStatus in a field and a private
 * preferences file. A static playlist links the steps, and CANCEL, handled on the main thread in
 * onStartCommand, flags the active file or expander so the worker reports the cancel.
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

public class Audio102383_PlaylistManager extends IntentService {
    /**
     * The last status set, kept volatile because the worker writes it and onDestroy reads it on
     * the main thread. broadcastError puts it into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance in the process. Successful LOAD and EXPAND replace
     * it, and EXPAND and SAVE consume it.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each load or save replaces this. The main thread marks it CANCELLED through this field while
     * the worker runs.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Set only by CANCEL and never reset, so all later LOAD and EXPAND requests to this instance
     * report a cancel.
     */
    private volatile boolean cancelled;
    
    public Audio102383_PlaylistManager() {
        super("Audio102383_PlaylistManager");
    }
    
    /**
     * Yields a playlist only for a loaded file within the age limit; otherwise it returns null.
     * The status is left LOADING when the file is cancelled; a file that fails without throwing
     * gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeAllowedMillis) {
        Playlist playlist = null;
        
        playlistFile = new PlaylistFile();

        if(playlistFile != null) {
            try {
                // Captured before load, so reading time is not counted in the file's age.
                long now = System.currentTimeMillis();

                playlistFile.load(Audio102383_PlaylistManager.this, filename);

                if(!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example with the one-day default of 86,400,000 ms: a file stamped
                    // 100,000,000 ms before now is STALE, as is one stamped after now, unless the
                    // limit is 0 or less.
                    long fileAge = now - playlistFile.timestamp;

                    // maxAgeAllowedMillis <= 0: the file never goes 'stale'.
                    if( maxAgeAllowedMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeAllowedMillis)) {
                        // A Playlist is built only for a fresh file, so STALE returns null.
                        playlist = playlistFile.getPlaylist(Audio102383_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException ex) {
                // Caught ahead of IOException, its superclass, so that a missing file gets
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // No stored key yields UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This matches the file name setStatus writes, so the stored value can be read from any
        // context.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager", MODE_PRIVATE);

        if(preferences != null && preferences.contains("STATUS")) {
            // An unknown stored string makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Reads the status field, so callers set it first. Extras for the filename and id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS", this.status.name());

        if(filename != null)
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(intent);
    }

    /**
     * Seeds the playlist used by EXPAND and SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            // SAVING makes onDestroy skip cancelling the playlist file.
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new PlaylistFile(playlist);
            //noinspection ConstantConditions
            if(playlistFile != null) {
                try {
                    playlistFile.save(Audio102383_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(intent);

                    return;
                }
                catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Reached when the playlist is null, the filename is null or empty, or the save threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * commit() writes synchronously, so readStatus elsewhere sees the value once this returns. The
     * stored value persists beyond the service's life.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager",
                                                                                                        MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The static predicates read the stored status and need only a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, a pending or running file is left alone; otherwise it is marked cancelled.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = CancelState.CANCELLED;


        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Handles one intent at a time on the worker thread, chosen by its action. Unmatched actions
     * are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intentForDownload) {
        if(intentForDownload != null) {
            Intent intentForBroadcast = null;
            String action = intentForDownload.getAction();

            if ("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.action.LOAD".equals(action)) {
                // Storing LOADING first keeps isLoadingOrExpanding true throughout the load.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intentForDownload.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME");
                long maxAgeAllowedMillis = intentForDownload.getLongExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                            DateUtils.DAY_IN_MILLIS);

                if(fileName != null && !"".equals(fileName)) {
                    // playlistFile now refers to this load. A still-cancelled expander from an
                    // earlier EXPAND also routes this load to the cancelled branch.
                    Playlist playlist = loadPlaylist(fileName, maxAgeAllowedMillis);

                    // Loaded successfully -> playlist != null.
                    // Not loaded -> playlist == null (cancelled, stale, not found or error).

                    if(!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if(playlist != null) {
                            if(playlist != null) {
                                intentForBroadcast = new Intent();
                                intentForBroadcast.setAction("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers get the new playlist. The
                                // status remains FRESH.
                                currentPlaylist = playlist;

                                intentForBroadcast.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(intentForBroadcast);
                            }
                        }
                        else {
                            intentForBroadcast = new Intent();
                            intentForBroadcast.setAction("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, ERROR_LOADING
                            // also when the file failed without an exception.
                            intentForBroadcast.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS", status.name());
                            intentForBroadcast.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(intentForBroadcast);
                        }
                    }
                    else {
                        // Overrides FRESH or any other status, and the loaded playlist is
                        // discarded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    }
                }
                else {
                    // A null or empty filename leads here.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                }
            }
            else {
                if ("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);

                    Playlist playlist = null;

                    // Without a playlist from LOAD, an earlier EXPAND or setCurrentPlaylist, this
                    // ends in ERROR_EXPANDING with no extras.
                    Playlist playlistTmp = currentPlaylist;

                    if(playlistTmp != null) {
                        String playlistId = playlistTmp.getId();

                        // The ids default to 0, and getStringArray throws
                        // Resources.NotFoundException for an id that names no string array.
                        int filesResId = intentForDownload.getIntExtra(
                                "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intentForDownload.getIntExtra(
                                "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intentForDownload.getIntExtra(
                                "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intentForDownload.getIntExtra(
                                        "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                        String filename  = intentForDownload.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME");
                        // A null filename is not "", so it passes. savePlaylist then reports
                        // ERROR_SAVING.
                        boolean saveAfterExpand =   !"".equals(filename)    &&
                                intentForDownload.getBooleanExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);

                        // A cancel found before building ends here, reporting the source id.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistTmp.getId());
                        }
                        else {
                            if(playlistTmp != null) {
                                Resources res = getResources();
                                if(res != null) {
                                    // Kept in the field so a main-thread CANCEL can stop the
                                    // build.
                                    expander = new PlaylistExpander(playlistTmp.getId(), playlistTmp.getName());
                                    if(expander != null) {
                                        String[] fileNames = res.getStringArray(filesResId);
                                        String[] titles = res.getStringArray(titlesResId);
                                        String[] descriptions = res.getStringArray(descriptionsResId);
                                        String[] trackTypes = res.getStringArray(trackTypesResId);

                                        playlist = expander.withTitle(playlistTmp.getTitle())
                                                .with(playlistTmp.getDescription()).with(playlistTmp.getCategory()).with(playlistTmp.getLanguage()).
                                                        addTracks(fileNames, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }

                        if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                            // The cancel found before building is reported above.
                        }
                        else if(expander != null && expander.isCancelled()) {
                            // A cancel during the build drops the result and keeps the old current
                            // playlist.
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                        else {
                            if(playlist != null) {
                                setStatus(PlaylistStatus.EXPANDED);

                                if(playlist != null) {
                                    intentForBroadcast = new Intent();
                                    intentForBroadcast.setAction("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                    intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Replaces the current playlist before broadcasting.
                                    currentPlaylist = playlist;

                                    intentForBroadcast.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                    sendBroadcast(intentForBroadcast);
                                }

                                // Runs after the EXPANDED broadcast and moves the status to SAVED
                                // or ERROR_SAVING.
                                if(saveAfterExpand)
                                    savePlaylist(playlist, filename);
                            }
                            else {
                                // The build returned null and was not cancelled.
                                setStatus(PlaylistStatus.ERROR_EXPANDING);

                                broadcastError(null, playlistId);
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, null);
                    }

                }
                else {
                    if( "net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.action.SAVE".equals(action) ) {
                        // Set before validation, and savePlaylist turns it into ERROR_SAVING for
                        // bad input.
                        setStatus(PlaylistStatus.SAVING);

                        String filename = intentForDownload.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME");
                        savePlaylist(currentPlaylist, filename);
                    }
                    else if("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.action.CANCEL".equals(action)) {
                        // Cancelling is handled in onStartCommand().
                    }
                }
            }
            
            return;
        }
    }

    /**
     * Called on the main thread while the worker may be busy, hence the volatile fields.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();

            if("net.ixvoro.abuhanzalah.chilat.Audio102383.PlaylistManager.action.CANCEL".equals(action)) {

                // Set ahead of the file and expander flags so the worker's checks agree.
                cancelled = true;

                if(playlistFile != null)
                    playlistFile.state = CancelState.CANCELLED;

                if(expander != null)
                    expander.cancel();
                
                // Asks the service to stop; onDestroy then cancels whatever is still pending or
                // running.
                stopSelf();
            }

        }

        // The intent is always forwarded and queued, and a CANCEL reaching onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
