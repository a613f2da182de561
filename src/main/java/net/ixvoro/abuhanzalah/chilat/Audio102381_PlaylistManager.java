/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and turns it down when it is older than an age limit. EXPAND rebuilds the current playlist with
 * tracks from four string-array resources, and SAVE writes the current playlist to a file. The
 * outcome is reported as a broadcast, and the status is kept both in a field and in a private
 * preferences file that the static predicates read. The static current playlist passes from LOAD
 * to EXPAND and SAVE, and a CANCEL intent handled in onStartCommand flags the running file or
 * expander.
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

public class Audio102381_PlaylistManager extends IntentService
{
    /**
     * Mirrors the last setStatus call. It is volatile because the worker thread writes it and
     * onDestroy reads it on the main thread. broadcastError copies it into its STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This field is static, so it outlives any one service instance in the process. A successful
     * LOAD or EXPAND replaces it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Holds the file of the latest load or save, and each of those replaces it. onStartCommand and
     * onDestroy reach it from the main thread to mark it CANCELLED while the worker is still using
     * it.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this, and nothing clears it. Every later LOAD or EXPAND handled by
     * this instance therefore takes its cancelled branch.
     */
    private volatile boolean cancelled;
    
    public Audio102381_PlaylistManager()
    {
        super("Audio102381_PlaylistManager");
    }
    
    /**
     * Returns null unless the file loaded and is young enough. Every outcome records a status
     * (FRESH, STALE, NOT_FOUND, ERROR_LOADING), except a cancelled load that did not throw.
     */
    private Playlist loadPlaylist(String filename, long maxAgeAllowedMillis)
    {
        Playlist playlist = null;
        
        playlistFile = new PlaylistFile();

        if(playlistFile != null)
        {
            try
            {
                // The time is taken before the load starts, so time spent reading the file does
                // not add to its age.
                long now = System.currentTimeMillis();

                playlistFile.load(Audio102381_PlaylistManager.this, filename);

                if(!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    // Example with the default limit of 86,400,000 ms: a timestamp 90,000,000 ms
                    // before now gives STALE. A timestamp later than now gives a negative age,
                    // which is also STALE unless the limit is 0 or less.
                    long fileAge = now - playlistFile.timestamp;

                    // maxAgeAllowedMillis <= 0: the file never goes 'stale'.
                    if( maxAgeAllowedMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeAllowedMillis))
                    {
                        // Only a fresh file is turned into a Playlist, so a STALE result returns
                        // null even though the file loaded.
                        playlist = playlistFile.getPlaylist(Audio102381_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(playlistFile.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException ex)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This is the same preferences file that setStatus writes, so any component with a context
        // sees the persisted value.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("net.ixvoro.abuhanzalah.chilat.Audio102381.PlaylistManager", MODE_PRIVATE);

        if(preferences != null && preferences.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this. The
     * filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("net.ixvoro.abuhanzalah.chilat.Audio102381.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS", this.status.name());

        if(filename != null)
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(intent);
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without running a LOAD
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            // While the status is SAVING, onDestroy leaves the playlist file alone, so a save is
            // not cut short.
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new PlaylistFile(playlist);

            if(playlistFile != null)
            {
                try
                {
                    playlistFile.save(Audio102381_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction("net.ixvoro.abuhanzalah.chilat.Audio102381.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(intent);

                    // Returning here skips the shared error tail below.
                    return;
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        // Reached when the playlist is null, the filename is null or empty, or save threw an
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * commit() writes to storage before it returns, so readStatus called from elsewhere sees the
     * new value right after this call. The stored value outlives the service.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("net.ixvoro.abuhanzalah.chilat.Audio102381.PlaylistManager",
                                                                                                        MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * This and the next two predicates read the persisted status rather than the field, so they
     * work without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A load that is pending or running is flagged cancelled, except while saving.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = CancelState.CANCELLED;


        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * The service delivers intents here one at a time on its worker thread and dispatches on the
     * action. An unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intentForDownload)
    {
        if(intentForDownload != null)
        {
            Intent intentForBroadcast = null;
            String action = intentForDownload.getAction();

            if ("net.ixvoro.abuhanzalah.chilat.Audio102381.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intentForDownload.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME");
                // The default is one day. A value of 0 or less turns the age check
                // off.
                long maxAgeAllowedMillis = intentForDownload.getLongExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                            DateUtils.DAY_IN_MILLIS);

                if(fileName != null && !"".equals(fileName))
                {
                    // loadPlaylist replaces playlistFile, so the test below checks this load's own
                    // file. An expander left cancelled by an earlier EXPAND also sends this load
                    // to the cancelled branch.
                    Playlist playlist = loadPlaylist(fileName, maxAgeAllowedMillis);

                    // Loaded successfully -> playlist != null.
                    // Not loaded -> playlist == null (cancelled, stale, not found or error).

                    if(!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                intentForBroadcast = new Intent();
                                intentForBroadcast.setAction("net.ixvoro.abuhanzalah.chilat.Audio102381.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers that
                                // call getCurrentPlaylist see the new one. The status stays FRESH.
                                currentPlaylist = playlist;

                                intentForBroadcast.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(intentForBroadcast);
                            }
                        }
                        else
                        {
                            intentForBroadcast = new Intent();
                            intentForBroadcast.setAction("net.ixvoro.abuhanzalah.chilat.Audio102381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, the last also when the file reported failure
                            // without throwing.
                            intentForBroadcast.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.STATUS", status.name());
                            intentForBroadcast.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(intentForBroadcast);
                        }
                    }
                    else
                    {
                        // The cancel overrides whatever status loadPlaylist set, even FRESH, and
                        // any loaded playlist is dropped.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    }
                }
                else
                {
                    // A null or empty filename fails here without touching the file.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                }
            }
            else
            {
                if ("net.ixvoro.abuhanzalah.chilat.Audio102381.PlaylistManager.action.EXPAND".equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);

                    Playlist playlistTmp = null;
                    Playlist playlist = null;
                    Resources res = null;

                    // EXPAND needs a playlist left by a LOAD, an earlier EXPAND or
                    // setCurrentPlaylist. Without one it ends in ERROR_EXPANDING with no filename
                    // or id extras.
                    playlistTmp = currentPlaylist;

                    if(playlistTmp != null)
                    {
                        String playlistId = playlistTmp.getId();

                        // Each id defaults to 0. getStringArray throws Resources.NotFoundException
                        // for an id that names no string array, so callers must pass all four.
                        int filesResId = intentForDownload.getIntExtra(
                                "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intentForDownload.getIntExtra(
                                "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intentForDownload.getIntExtra(
                                "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intentForDownload.getIntExtra(
                                        "net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                        String filename  = intentForDownload.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME");
                        // A null filename passes the empty-string test. savePlaylist then rejects
                        // it, and the status ends at ERROR_SAVING after EXPANDED.
                        boolean saveAfterExpand =   !"".equals(filename)    &&
                                intentForDownload.getBooleanExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);

                        // A cancel that came before building is reported here with the source
                        // playlist's id.
                        if (cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistTmp.getId());
                        }
                        else
                        {
                            if(playlistTmp != null)
                            {
                                res = getResources();
                                if(res != null)
                                {
                                    // The expander is stored in the field before building, so a
                                    // CANCEL on the main thread can reach it mid-build.
                                    expander = new PlaylistExpander(playlistTmp.getId(), playlistTmp.getName());
                                    if(expander != null)
                                    {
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

                        if(status == PlaylistStatus.CANCELLED_EXPANDING)
                        {
                            // The cancel found before building is reported above.
                        }
                        else if(expander != null && expander.isCancelled())
                        {
                            // The cancel arrived while building, so the built playlist is
                            // discarded and the current playlist is left unchanged.
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                        else
                        {
                            if(playlist != null)
                            {
                                setStatus(PlaylistStatus.EXPANDED);

                                if(playlist != null)
                                {
                                    intentForBroadcast = new Intent();
                                    intentForBroadcast.setAction("net.ixvoro.abuhanzalah.chilat.Audio102381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                    intentForBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The expanded playlist replaces the current one before the
                                    // broadcast.
                                    currentPlaylist = playlist;

                                    intentForBroadcast.putExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                    sendBroadcast(intentForBroadcast);
                                }

                                // The save runs after the EXPANDED broadcast, so the final status
                                // becomes SAVED or ERROR_SAVING.
                                if(saveAfterExpand)
                                    savePlaylist(playlist, filename);
                            }
                            else
                            {
                                // Building returned null without a cancel.
                                setStatus(PlaylistStatus.ERROR_EXPANDING);

                                broadcastError(null, playlistId);
                            }
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, null);
                    }

                }
                else
                {
                    if( "net.ixvoro.abuhanzalah.chilat.Audio102381.PlaylistManager.action.SAVE".equals(action) )
                    {
                        // SAVING is set before any check. A null current playlist or an empty
                        // filename then turns it into ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);

                        String filename = intentForDownload.getStringExtra("net.ixvoro.abuhanzalah.chilat.PlaylistManager.extra.FILENAME");
                        savePlaylist(currentPlaylist, filename);
                    }
                    else if("net.ixvoro.abuhanzalah.chilat.Audio102381.PlaylistManager.action.CANCEL".equals(action))
                    {
                        // Cancelling is handled in onStartCommand().
                    }
                }
            }
            
            return;
        }
    }

    /**
     * Runs on the main thread, possibly while onHandleIntent is in the middle of a job; this is
     * why the shared fields are volatile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();

            if("net.ixvoro.abuhanzalah.chilat.Audio102381.PlaylistManager.action.CANCEL".equals(action))
            {

                // The flag is set before the file and expander are flagged, so the worker's checks
                // see the cancel whichever one they test.
                cancelled = true;

                if(playlistFile != null)
                    playlistFile.state = CancelState.CANCELLED;

                if(expander != null)
                    expander.cancel();
                
                // Requests that the service stop; onDestroy then cancels any file or expander
                // still pending or running.
                stopSelf();
            }

        }

        // Every intent, CANCEL included, is passed on and queued. onHandleIntent treats a queued
        // CANCEL as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
