/*
 * Keeps an in-memory audio cache map and passes the AudioCache interface calls on to it, returning
 * neutral defaults whenever the map is null. Downloading, saving and loading are started as
 * separate services (FileDownloader, AudioCacheSaver, AudioCacheLoader) through startService.
 * Their result broadcasts come back to three nested receivers registered in onCreate, which update
 * the map or the service flags and then send the service's own AudioCache broadcasts. Saving and
 * loading share state: savingFileName and loadingFileName block a repeat request for a file
 * already in flight. pendingLoadFile holds a load that must wait for a save to finish.
 * pendingSaveFile names the last loaded file, which is written back before another load and again
 * in onDestroy.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that owns the audio cache map and passes the AudioCache calls on to it. Saving,
 * loading and downloading run in other services, and their results come back as broadcasts to the
 * receivers registered in onCreate.
 */
public class AudioCacheService extends Service implements AudioCache {
    private final Handler handler = new Handler();
    /**
     * Only stored by setListener; the map itself reports its changes through the
     * CacheChangeListener attached in onCreate and after each load.
     */
    AudioCacheListener listener;

    /**
     * Replaced wholesale when a load completes and set to null in onDestroy; every delegating
     * method checks for null. saveCache casts it to AudioCacheMap, so anything assigned here must
     * be an AudioCacheMap.
     */
    AudioCache cache = new AudioCacheMap();

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the file whose load last completed, set only by the loader receiver. While it is
     * empty, onDestroy saves nothing and loadOrQueue loads at once, because saveCache ignores
     * empty names.
     */
    String pendingSaveFile = "";
    /**
     * A load deferred by loadOrQueue until the current save ends; the saver receiver issues it on
     * SAVED, CANCELLED or ERROR.
     */
    String pendingLoadFile = "";

    boolean saving;
    /**
     * File of the save in flight, or empty when idle. saveCache refuses a second request for this
     * same name, and the saver receiver ignores broadcasts for any other name.
     */
    String savingFileName;

    boolean loading;
    /**
     * File of the load in flight, or empty when idle. loadCache and the loader receiver use it the
     * same way savingFileName is used for saves.
     */
    String loadingFileName;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The field initializer already creates a map, so this only replaces a null or EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            //simple cache
            cache = new AudioCacheMap();
        }
        // Attached before any receiver is registered, so changes made by early broadcasts are
        // already reported.
        cache.setListener(new CacheChangeListener(this));
        // Each receiver is created and registered only while its field is null, so a receiver is
        // never registered twice; onDestroy nulls the fields again after unregistering.
        if (downloaderReceiver == null) {
            // Progress of FileDownloader requests started by download and cancelDownload arrives
            // here.
            IntentFilter filter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Results of AudioCacheSaver requests started by saveCache arrive here.
            IntentFilter filter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Results of AudioCacheLoader requests started by loadCache arrive here.
            IntentFilter filter = new IntentFilter("net.ixvoro.abuhanzalah.chilat.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.ixvoro.abuhanzalah.chilat.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) the three-argument form is used with RECEIVER_NOT_EXPORTED, so
     * only broadcasts from this app reach the receiver. Older versions have no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cache is set to null. Their handlers read
        // service.cache without a null check, so they must stop first.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Clearing savingFileName here means the final save below is not refused, even when a save
        // of the same file is still running.
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        //save
        saveCache(pendingSaveFile);
        //clear
        if (cache != null) {
            // The cache stops reporting changes to this destroyed service; afterwards every
            // AudioCache method here returns its default.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM do nothing beyond making sure the
        // service is running and created. Unknown actions fall through to the return.
        final String action = intent.getAction();
        //START
        if (action.equals("net.ixvoro.abuhanzalah.chilat.AudioCache.action.START")) {
            //nothing to do
        } else
        //SAVE_CACHE
        if (action.equals("net.ixvoro.abuhanzalah.chilat.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME extra falls back to this default cache file, for
                // saves and loads alike.
                fileName = "net.ixvoro.abuhanzalah.chilat_cache.dat";
            }
            saveCache(fileName);
        } else
        //LOAD_CACHE
        if (action.equals("net.ixvoro.abuhanzalah.chilat.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "net.ixvoro.abuhanzalah.chilat_cache.dat";
            }
            // Calls loadCache directly, not loadOrQueue, so the current map is not saved before
            // being replaced.
            loadCache(fileName);
        } else
        //SET_ITEM
        if (action.equals("net.ixvoro.abuhanzalah.chilat.AudioCache.action.SET_ITEM")) {
            //nothing to do
        } else
        //DOWNLOAD
        if (action.equals("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DOWNLOAD")) {
            String source = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI");
            // Both flags default to false when the extras are absent.
            boolean overwriteFile = intent.getBooleanExtra("net.ixvoro.abuhanzalah.chilat.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", false);
            download(source, overwriteFile, autoplay);
        } else
        //DELETE
        if (action.equals("net.ixvoro.abuhanzalah.chilat.AudioCache.action.DELETE")) {
            String source = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI");
            // A null or empty FROM_URI is turned down inside deleteItem, so nothing happens.
            deleteItem(source);
        }
        // START_NOT_STICKY: if the process is killed, Android does not recreate the service just
        // to redeliver a null intent.
        return START_NOT_STICKY;
    }

    //BROADCASTS
    final void broadcastError() {
        // Generic error with an empty FILE and no ERROR_MESSAGE extra; used by the saver, loader
        // and downloader receivers when there is nothing more specific.
        Intent anIntent = new Intent();
        anIntent.setAction("net.ixvoro.abuhanzalah.chilat.AudioCache.broadcast.ERROR");
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FILE", "");
        this.sendBroadcast(anIntent);
    }
    final void broadcastErrorMessage(final String source, final String message) {
        Intent anIntent = new Intent();
        anIntent.setAction("net.ixvoro.abuhanzalah.chilat.AudioCache.broadcast.ERROR");
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.ERROR_MESSAGE", message);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FILE", source);
        this.sendBroadcast(anIntent);
    }
    final void broadcastStatusChange(final String source, final CacheState status) {
        Intent anIntent = new Intent();
        anIntent.setAction("net.ixvoro.abuhanzalah.chilat.AudioCache.broadcast.STATUS_CHANGE");
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, so receivers can recover it with
        // CacheState.valueOf.
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.STATUS", status.name());
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FILE", source);
        this.sendBroadcast(anIntent);
    }
    final void broadcastErrorFile(final String fileName) {
        Intent anIntent = new Intent();
        anIntent.setAction("net.ixvoro.abuhanzalah.chilat.AudioCache.broadcast.ERROR");
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FILE", fileName);
        this.sendBroadcast(anIntent);
    }
    /**
     * Sent by the saver receiver only when the confirmed file matches savingFileName.
     */
    final void broadcastSaved(final String fileName) {
        Intent anIntent = new Intent();
        anIntent.setAction("net.ixvoro.abuhanzalah.chilat.AudioCache.broadcast.SAVED");
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME", fileName);
        this.sendBroadcast(anIntent);
    }
    final void broadcastLoaded(final String fileName) {
        Intent anIntent = new Intent();
        anIntent.setAction("net.ixvoro.abuhanzalah.chilat.AudioCache.broadcast.LOADED");
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME", fileName);
        this.sendBroadcast(anIntent);
    }
    /**
     * Used for cancelled saves and loads; cancelled downloads only change the item status and send
     * nothing from here.
     */
    final void broadcastCancelled(final String fileName) {
        Intent anIntent = new Intent();
        anIntent.setAction("net.ixvoro.abuhanzalah.chilat.AudioCache.broadcast.CANCELLED");
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME", fileName);
        this.sendBroadcast(anIntent);
    }
    final void broadcastDownloading(final String source, final String destination) {
        Intent anIntent = new Intent();
        anIntent.setAction("net.ixvoro.abuhanzalah.chilat.AudioCache.broadcast.DOWNLOADING");
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", source);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TO_PATH", destination);
        this.sendBroadcast(anIntent);
    }
    /**
     * Broadcast file downloaded to local storage
     * @param source file web address
     * @param destination file local storage path
     * @param autoplay if file was to be played once downloaded
     */
    final void broadcastDownloaded(final String source, final String destination, boolean autoplay) {
        Intent anIntent = new Intent();
        anIntent.setAction("net.ixvoro.abuhanzalah.chilat.AudioCache.broadcast.DOWNLOADED");
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", source);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TO_PATH", destination);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(anIntent);
    }
    final void broadcastDeleted(final String source, final String destination) {
        Intent anIntent = new Intent();
        anIntent.setAction("net.ixvoro.abuhanzalah.chilat.AudioCache.broadcast.DELETED");
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", source);
        anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TO_PATH", destination);
        this.sendBroadcast(anIntent);
    }

    //cache interface
    @Override
    public final String getCacheDirectory() {
        // Like every delegating method below, it returns a neutral value ("", false,
        // CacheState.NONE or CacheItem.empty()) once onDestroy has set cache to null.
        return (cache != null)?cache.getCacheDirectory():"";
    }
    @Override
    public final CacheItem getItem(String fileName) {
        return (cache != null)?cache.getItem(fileName):CacheItem.empty();
    }
    @Override
    public final void setProgress(String fileName, int progress) {
        if (cache != null) {
            cache.setProgress(fileName, progress);
        }
    }
    @Override
    public final void setItemProgress(String fileName, int progress, CacheState status) {
        if (cache != null) {
            cache.setItemProgress(fileName, progress, status);
        }
    }
    @Override
    public final void setLocalName(String fileName, String localName) {
        if (cache != null) {
            cache.setLocalName(fileName, localName);
        }
    }
    @Override
    public final void setStatus(String fileName, CacheState status) {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }
    }
    @Override
    public final void setCached(String fileName, boolean downloaded) {
        if (cache != null) {
            cache.setCached(fileName, downloaded);
        }
    }
    @Override
    public final void setListener(AudioCacheListener listener) {
        // Stored on the service only; it is not passed to the map, which keeps its
        // CacheChangeListener.
        this.listener = listener;
    }
    @Override
    public final boolean hasItem(String fileName) {
        return (cache != null)?cache.hasItem(fileName):false;
    }
    @Override
    public final boolean isCached(String fileName) {
        return (cache != null)?cache.isCached(fileName):false;
    }
    @Override
    public final CacheState getStatus(String fileName) {
        return (cache != null)?cache.getStatus(fileName):CacheState.NONE;
    }
    @Override
    public final String getPath(String fileName) {
        return (cache != null)?cache.getPath(fileName):"";
    }
    @Override
    public final String getLocalName(String fileName) {
        return (cache != null)?cache.getLocalName(fileName):"";
    }
    @Override
    public final String makeLocalName(String fileName) {
        return (cache != null)?cache.makeLocalName(fileName):"";
    }

    /**
     * Returns false for a null or empty URI, a null cache, or unavailable storage. Example: a URI
     * already marked cached whose file still exists, with overwriteFile false, is set READY and
     * answered with ALREADY_IN_CACHE, and no downloader starts. If the file has vanished, or
     * overwriteFile is true, it goes on to a fresh download.
     */
    public final boolean download(final String fromUri, boolean overwriteFile, boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwriteFile && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                File targetFile = new File(toPath);
                if (targetFile.exists()) {
                    cache.setStatus(fromUri, CacheState.READY);
                    Intent anIntent = new Intent();
                    anIntent.setAction("net.ixvoro.abuhanzalah.chilat.AudioCache.broadcast.ALREADY_IN_CACHE");
                    anIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", fromUri);
                    anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TO_PATH", toPath);
                    anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(anIntent);
                    return true;
                }
            }
            if (PreferenceFlags.isStorageAvailable()) {
                //download
                cache.setStatus(fromUri, CacheState.QUEUED); //queued!
                String destinationDir = cache.getCacheDirectory();
                File folder = new File(destinationDir);
                // The mkdirs result is not checked; it returns false both when the folder already
                // exists and when it cannot be created.
                folder.mkdirs();
                String localName = cache.makeLocalName(fromUri);
                cache.setLocalName(fromUri, localName);
                // getPath is called only after setLocalName has stored the freshly generated name.
                String toPath = cache.getPath(fromUri);
                //download file
                Intent anIntent = new Intent(this, FileDownloader.class);
                anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", fromUri);
                anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.TO_PATH", toPath);
                anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.ACCEPT_HEADER", "audio/*");
                anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", autoplay);
                // The downloader always receives OVERWRITE false; overwriteFile only decides
                // whether the already-cached check above is skipped.
                anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.OVERWRITE", false);
                ArrayList<String> illegalTypes = new ArrayList<String>();
                illegalTypes.add("text/html");
                anIntent.putStringArrayListExtra("net.ixvoro.abuhanzalah.chilat.extra.UNACCEPTABLE_MIME_TYPES", illegalTypes);
                startService(anIntent);
                return true;
            }
        }
        return false;
    }
    /**
     * Sends a CANCEL to FileDownloader only for an item in DOWNLOADING. QUEUED items and all other
     * states are left alone, and the caller is not told either way.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState status = cache.getStatus(fromUri);
            //queued files cannot be cancelled!
            if (status != CacheState.QUEUED) {
                if (status == CacheState.DOWNLOADING) {
                    //cancel the download
                    Intent intent = new Intent("net.ixvoro.abuhanzalah.chilat.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }
    /**
     * Returns true for any item marked cached while storage is available, even when its path is
     * empty and nothing is done. Returns false otherwise. An existing file is deleted
     * asynchronously through FileDeleteTask, with DeleteCallback given the URI and path. A missing
     * file is handled at once by clearing the cached flag and setting READY.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && PreferenceFlags.isStorageAvailable() && cache.isCached(fromUri)) {
            String toPath = cache.getPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File targetFile = new File(toPath);
                if (targetFile.exists()) {
                    //delete the saved file
                    DeleteCallback callback = new DeleteCallback(this, fromUri, toPath);
                    FileDeleteTask task = new FileDeleteTask(callback);
                    task.execute(toPath);
                }
                else {
                    //file is already gone, just reset the cached item
                    cache.setCached(fromUri, false);
                    cache.setStatus(fromUri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Ignores an empty name, a null cache, or a name already being loaded. It does not check for a
     * save in flight; loadOrQueue handles that ordering.
     */
    final void loadCache(String fileName) {
        //load
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
            Intent anIntent = new Intent(this, AudioCacheLoader.class);
            anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME", fileName);
            // The loading state is set before startService, so the loader receiver can match the
            // LOADED broadcast against loadingFileName.
            loading = true;
            loadingFileName = fileName;
            startService(anIntent);
            // Starting the deferred load clears it, so the saver receiver will not issue it again.
            if (fileName.equals(pendingLoadFile)) pendingLoadFile = "";
        }
    }

    /**
     * Example with pendingSaveFile "a.dat": requesting "b.dat" records b as pending and saves a,
     * and the saver receiver then loads b when the save ends. Requesting "a.dat" loads nothing,
     * because a is already the loaded file. With pendingSaveFile empty, the load starts at once.
     */
    public final void loadOrQueue(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (pendingSaveFile == null || pendingSaveFile.length() == 0) {
                loadCache(fileName);
            }
            else if (!fileName.equals(pendingSaveFile)) {
                pendingLoadFile = fileName;
                //save current
                saveCache(pendingSaveFile);
            }
            else {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Sends the whole map to AudioCacheSaver as the AUDIO_CACHE extra. A second request for the
     * file already being saved is dropped until the saver receiver, or onDestroy, clears
     * savingFileName.
     */
    private void saveCache(String fileName) {
        //save
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent anIntent = new Intent(this, AudioCacheSaver.class);
            anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            anIntent.putExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME", fileName);
            // The saving state is set before the saver starts, so its reply can be matched by file
            // name.
            saving = true;
            savingFileName = fileName;
            startService(anIntent);
        }
    }

    /**
     * Handle AudioCacheSaver's messages
     */
    static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        //HANDLE INCOMING INTENTS
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            //handle cache saved
            if ("net.ixvoro.abuhanzalah.chilat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
                // Broadcasts for other file names, for example from a save that onDestroy already
                // reset, are ignored.
                if (fileName != null && fileName.equals(service.savingFileName)) {
                    service.broadcastSaved(fileName);
                    service.saving = false;
                    service.savingFileName = ""; //saving is complete
                    //issue a pending load
                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                        // loadCache itself clears pendingLoadFile when it starts that file; a file
                        // already being loaded is not started again but is still dropped from
                        // pending.
                        service.loadCache(service.pendingLoadFile);
                        service.pendingLoadFile = ""; //load was issued
                    }
                }
            } else
            //handle saving cancelled
            if ("net.ixvoro.abuhanzalah.chilat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
                if (fileName != null && fileName.equals(service.savingFileName)) {
                    service.broadcastCancelled(fileName);
                    service.saving = false;
                    service.savingFileName = ""; //saving is complete
                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                        service.loadCache(service.pendingLoadFile);
                        service.pendingLoadFile = ""; //load was issued
                    }
                }
            } else
            //handle saving error
            if ("net.ixvoro.abuhanzalah.chilat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
                if (fileName != null && fileName.equals(service.savingFileName)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFileName = ""; //saving is complete
                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                        service.loadCache(service.pendingLoadFile);
                        service.pendingLoadFile = ""; //load was issued
                    }
                }
            }
        }
    }

    /**
     * Handle AudioCacheLoader's messages
     */
    static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        AudioCacheLoaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        //HANDLE INCOMING INTENTS
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            //handle cache loaded
            if ("net.ixvoro.abuhanzalah.chilat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFileName)) {
                    //process result
                    service.pendingSaveFile = fileName; //for onDestroy() persistence
                    // The previous map is replaced without being saved here; loadOrQueue is the
                    // path that saves first.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("net.ixvoro.abuhanzalah.chilat.extra.AUDIO_CACHE");
                    if (fileName.equals(service.pendingLoadFile)) service.pendingLoadFile = "";
                    //override listener
                    service.cache.setListener(new CacheChangeListener(service));
                    service.broadcastLoaded(fileName);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else
            //handle loading cancelled
            if ("net.ixvoro.abuhanzalah.chilat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFileName)) {
                    service.broadcastCancelled(fileName);
                    service.loading = false;
                    service.loadingFileName = "";
                }
            } else
            //handle loading error
            if ("net.ixvoro.abuhanzalah.chilat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FILENAME");
                if (fileName != null && fileName.equals(service.loadingFileName)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handle FileDownloader's messages
     */
    static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        //HANDLE INCOMING INTENTS
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            //handle file downloading
            if ("net.ixvoro.abuhanzalah.chilat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.TO_PATH");
                    // Only from this point can cancelDownload send a CANCEL for the item.
                    service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
                    service.broadcastDownloading(fromUri, toPath);
                }
            }
            //handle file downloaded
            if ("net.ixvoro.abuhanzalah.chilat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI");
                if (fromUri != null  && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.TO_PATH");
                    // The cached flag is set before the status, so download and deleteItem treat
                    // the item as present from now on.
                    service.cache.setCached(fromUri, true);
                    service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("net.ixvoro.abuhanzalah.chilat.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else
            //handle file downloading cancelled
            if ("net.ixvoro.abuhanzalah.chilat.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    // Only the status changes; no broadcast is sent for a cancelled download.
                    service.cache.setStatus(fromUri, CacheState.CANCELLED);
                }
            }
            //handle file downloading error
            else
            if ("net.ixvoro.abuhanzalah.chilat.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.hasItem(fromUri)) {
                    // Forwards the downloader's message with the URI when one is given; otherwise
                    // it falls back to the generic error, whose FILE is empty.
                    service.cache.setStatus(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("net.ixvoro.abuhanzalah.chilat.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        service.broadcastErrorMessage(fromUri, errorMessage);
                    }
                    else {
                        service.broadcastError();
                    }
                }
            }
        }
    }
}
