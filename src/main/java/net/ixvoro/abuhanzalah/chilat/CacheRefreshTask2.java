/*
 * Matches each playlist item's cache entry to the player's state in the background and returns a
 * Boolean saying whether any entry changed, so onPostExecute can refresh the list. Without an
 * audio service it only releases cached files that are not to be kept. With a service it also
 * starts queued downloads, stops items the player is no longer on, and marks the current item as
 * playing, streaming or paused. The activity field must be assigned before execute, and each loop
 * stops early once the task is cancelled.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask {

    Audio102398 activity;

    @Override protected final Object doInBackground(Object... args) {
        boolean result = false;

        // Nothing can be compared without a playlist or a cache service, so it reports no change.
        if (activity.playlist == null || activity.cacheService == null) {
            return new Boolean(result);
        }

        // A cached file is kept only when keepCachedFiles is on and the activity reports it as
        // cached; any other cached entry is released.
        boolean minimumCacheEnabled = PreferenceFlags.keepCachedFiles();
        boolean downloadingEnabled = PreferenceFlags.autoDownload();

        if (activity.audioService == null) {
            final int listLength = activity.playlist.size();

            for (int i = 0; i < listLength && !isCancelled(); ++i) {
                AudioItem item = activity.playlist.getItem(i);

                if (item != null) {
                    final String file = item.getUri();

                    // Release the cache of a cached item that is out of range.
                    if (activity.cacheService.hasItem(file)
                            && activity.cacheService.getItem(file).isCached()
                            && !(minimumCacheEnabled
                                    && activity.isCached(file))) {
                        activity.cacheService.setCached(file, false);
                        result = true;
                    }
                }
            }
        } else {
            // Check if the current item status needs adjustment.
            final boolean playerIsActive = activity.playlist.isSamePlaylist(
                    activity.audioService.getPlaylist());
            // When the service plays another playlist, the empty item matches no entry, so every
            // playing or streaming entry here is stopped.
            final AudioItem playerItem = playerIsActive ?
                    activity.audioService.getCurrentItem() : AudioItem.empty();
            final int listLength = activity.playlist.size();

            for (int i = 0; i < listLength && !isCancelled(); ++i) {
                AudioItem item = activity.playlist.getItem(i);

                if (item != null) {
                    final String file = item.getUri();
                    final boolean itemIsActive = item.matches(playerItem);

                    if (activity.cacheService.hasItem(file)) {
                        final CacheItem cacheItem = activity.cacheService.getItem(file);

                        if (cacheItem.isCached() && !(minimumCacheEnabled
                                && activity.isCached(file))) {
                            // Item is out of range. Release cache.
                            activity.cacheService.setCached(file, false);
                            result = true;
                        }

                        final CacheState status = cacheItem.getState();

                        // A queued item is downloaded only when it is cacheable and not a live
                        // stream. Otherwise it stays queued, and starting a download does not set
                        // result.
                        if (downloadingEnabled && status == CacheState.QUEUED) {
                            if (item.isCacheable()
                                    && !item.getType().isLiveStream()) {
                                activity.cacheService.download(item.getUri(), false, false);
                            }
                        } else if ((status == CacheState.PLAYING
                                || status == CacheState.STREAMING)
                                && (!playerIsActive || !itemIsActive)) {
                            // Item should be stopped.
                            activity.cacheService.setStatus(file, CacheState.STOPPED);
                            result = true;
                        }
                    }

                    // Runs after the stop check, so the current item ends with the player's state;
                    // a player that is neither playing nor paused leaves its status unchanged.
                    if (playerIsActive && itemIsActive) {
                        if (activity.audioService.isPlaying()) {
                            // Current item should be playing or streaming.
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(file, CacheState.STREAMING);
                                result = true;
                            } else {
                                activity.cacheService.setStatus(file, CacheState.PLAYING);
                                result = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            // Current item should be paused.
                            activity.cacheService.setStatus(file, CacheState.PAUSED);
                            result = true;
                        }
                    }
                }
            }
        }

        return new Boolean(result);
    }

    @Override protected final void onCancelled() {
    }

    @Override protected final void onPostExecute(Object result) {
        // A cancelled task or a false result leaves the adapter untouched.
        if (!isCancelled() && ((Boolean) result).booleanValue()) {
            final BaseAdapter adapter = (BaseAdapter)
                    activity.getListAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
