/*
 * Reconciles AudioCacheService's per-URL records with the activity's playlist on a background
 * thread and returns whether any record changed. When an audio service is present, it clears stale
 * cached flags and starts downloads for queued items. It also resets non-current PLAYING or
 * STREAMING entries to STOPPED and marks the current track from the service's state. Without a
 * service, only stale cached flags are cleared. onPostExecute redraws the list adapter when the
 * result is true.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusTask extends AsyncTask {
	
    /**
     * Must be assigned before execute. Both doInBackground and onPostExecute dereference it
     * without a null check.
     */
    Audio102383 activity;

    CacheStatusTask() {
    }

    protected final Object doInBackground(Object params[]) {
        boolean changed;
        int count;
        boolean isCurrent;
        // Without a playlist or a cache service, no record is examined and the result is false.
        if (activity.playlist != null && activity.audioCacheService != null) {
            boolean canUseCache = PreferenceFlags.keepCachedFiles();
            boolean canDownload = PreferenceFlags.autoDownload();
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem;
                // When the service is playing another playlist, the current item is
                // AudioItem.empty(). Because samePlaylist is false, every PLAYING or STREAMING
                // entry is then reset to STOPPED.
                if (samePlaylist)
                    currentItem = activity.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                count = activity.playlist.size();
                changed = false;
                // Cancellation ends the loop early. Changes made up to that point remain, and the
                // result is still returned.
                for (int j = 0; j < count && !isCancelled(); j++) {
                    AudioItem audioitem = activity.playlist.getItem(j);
                    if (audioitem == null)
                        continue;
                    String url = audioitem.getUri();
                    isCurrent = audioitem.matches(currentItem);
                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheitem = activity.audioCacheService.getItem(url);
                        // Clears the cached flag when the cache may not be used or the cached file
                        // is missing.
                        if (cacheitem.isCached() && (!canUseCache || !activity.isCachedFile(url))) {
                            activity.audioCacheService.setCached(url, false);
                            changed = true;
                        }
                        CacheState cachestate = cacheitem.getState();
                        // Example: with auto-download on, a QUEUED item that is cacheable and not
                        // a live stream is passed to download(uri, false, false). Starting the
                        // download does not set changed, and the STOPPED reset in the else branch
                        // is skipped for that item.
                        if (canDownload && cachestate == CacheState.QUEUED) {
                            if (audioitem.isCacheable() && !audioitem.getType().isLiveStream())
                                activity.audioCacheService.download(audioitem.getUri(), false, false);
                        } else if ((cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                            activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // This runs after the reset above, so the current track ends up STREAMING,
                    // PLAYING or PAUSED. A service that is neither playing nor paused leaves the
                    // status unchanged.
                    if (samePlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                changed = true;
                            } else {
                                activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }

            } else {
                count = activity.playlist.size();
                changed = false;
                int k = 0;
                // Same walk over the playlist as above, but only the cached-flag check applies,
                // since no service means there is no current track to mark.
                do {
                    if (k >= count || isCancelled())
                        break;
                  AudioItem audioitem = activity.playlist.getItem(k);
                    if (audioitem != null) {
                        String url = audioitem.getUri();
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheitem = activity.audioCacheService.getItem(url);
                            if (cacheitem.isCached() && (!canUseCache || !activity.isCachedFile(url))) {
                                activity.audioCacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                    k++;
                } while (true);
            }
        } else {
            changed = false;
        }
        return new Boolean(changed);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object obj) {
        Boolean boolean1 = (Boolean) obj;
        // A cancelled task never touches the adapter, even if some records were changed before
        // cancellation.
        if (!isCancelled() && boolean1.booleanValue()) {
           BaseAdapter baseadapter = (BaseAdapter) activity.getListAdapter();
            if (baseadapter != null)
                baseadapter.notifyDataSetChanged();
        }
    }
}
