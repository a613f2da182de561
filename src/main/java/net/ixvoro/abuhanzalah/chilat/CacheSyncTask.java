/*
 * Runs a background pass over the screen's playlist that brings each item's cache-service entry in
 * line with the disk and with the audio service. For items with an entry, it clears stale cached
 * flags, starts queued downloads when auto-download is on, and demotes PLAYING or STREAMING marks
 * on items other than the service's current one to STOPPED. The current item is then re-marked as
 * STREAMING, PLAYING or PAUSED. The Boolean result tells onPostExecute whether to refresh the list
 * on the UI thread.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
    /**
     * This field must be assigned before execute; the constructor leaves it null and
     * doInBackground dereferences it unchecked.
     */
    Audio102394 audio;

    CacheSyncTask() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        if (audio.playlist != null && audio.audioCacheService != null) {
            boolean keepCachedFiles = PreferenceFlags.keepCachedFiles();
            boolean autoDownload = PreferenceFlags.autoDownload();
            if (audio.audioService != null) {
                // When the service holds another playlist, samePlaylist is false; that alone keeps
                // every item out of the status-marking branch below, whatever the empty
                // placeholder item matches.
                boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                AudioItem serviceItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int total = audio.playlist.size();
                // changed becomes true on any write to the cache service, and only then is the
                // adapter notified.
                changed = false;
                // Cancellation is checked before each item, so a cancelled task stops between
                // items and leaves earlier writes in place.
                for (int i = 0; i < total && !isCancelled(); i++) {
                    AudioItem audioItem = audio.playlist.getItem(i);
                    if (audioItem != null) {
                        String key = audioItem.getUri();
                        boolean sameItem = audioItem.matches(serviceItem);
                        if (audio.audioCacheService.hasItem(key)) {
                            CacheItem cache = audio.audioCacheService.getItem(key);
                            // The cached flag is cleared unless keepCachedFiles is on and the file exists.
                            if (cache.isCached() && !(keepCachedFiles && audio.isCached(key))) {
                                audio.audioCacheService.setCached(key, false);
                                changed = true;
                            }
                            CacheState state = cache.getState();
                            // With auto-download, a queued entry is downloaded only if the item
                            // is cacheable and not a live stream.
                            if (autoDownload && state == CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                    audio.audioCacheService.download(audioItem.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
                                // only the service's current item may stay marked as playing
                                audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs even when the item has no cache entry. If the service is
                        // neither playing nor paused, no status is written and the current item
                        // keeps whatever mark it had.
                        if (samePlaylist && sameItem) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // The service is unbound, so only the cached-flag pass runs and no playback states are
                // touched.
                int total = audio.playlist.size();
                changed = false;
                for (int i = 0; i < total && !isCancelled(); i++) {
                    AudioItem audioItem = audio.playlist.getItem(i);
                    if (audioItem != null) {
                        String key = audioItem.getUri();
                        if (audio.audioCacheService.hasItem(key) && audio.audioCacheService.getItem(key).isCached() && !(keepCachedFiles && audio.isCached(key))) {
                            audio.audioCacheService.setCached(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }
        // The result is boxed because the untyped AsyncTask passes Objects to onPostExecute.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean bool = (Boolean) obj;
        // A cancelled task or a pass with no writes leaves the list untouched.
        if (!isCancelled() && bool.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
