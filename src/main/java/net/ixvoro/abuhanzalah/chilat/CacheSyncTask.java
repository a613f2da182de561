package net.ixvoro.abuhanzalah.chilat;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings cache entries in line with the playlist and the service state. The result is true if any
 * entry changed. audio must be assigned before execute, since the constructor leaves it null.
 */
final class CacheSyncTask extends AsyncTask {
    Audio102394 audio;

    CacheSyncTask() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean lockChanged;
        if (audio.playlist != null && audio.audioCacheService != null) {
            boolean autoCache = PreferenceFlags.keepCachedFiles();
            boolean deleteQueued = PreferenceFlags.autoDownload();
            if (audio.audioService != null) {
                boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                // When the playlists differ, an empty item stands in, so no entry counts as the
                // service's current one.
                AudioItem serviceItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int total = audio.playlist.size();
                lockChanged = false;
                // The loop checks for cancellation each iteration, so a cancel stops it between
                // items.
                for (int i = 0; i < total && !isCancelled(); i++) {
                    AudioItem audioItem = audio.playlist.getItem(i);
                    if (audioItem != null) {
                        String key = audioItem.getUri();
                        boolean sameItem = audioItem.matches(serviceItem);
                        if (audio.audioCacheService.hasItem(key)) {
                            CacheItem cache = audio.audioCacheService.getItem(key);
                            // A lock is released unless auto-cache is on and the file is cached.
                            if (cache.isCached() && !(autoCache && audio.isCached(key))) {
                                audio.audioCacheService.setCached(key, false);
                                lockChanged = true;
                            }
                            CacheState state = cache.getState();
                            // With auto-delete, a queued entry is fetched again only if the item
                            // is cacheable and not a live stream.
                            if (deleteQueued && state == CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                    audio.audioCacheService.download(audioItem.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
                                // only the service's current item may stay marked as playing
                                audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                lockChanged = true;
                            }
                        }
                        // The service's current item gets its live state: streaming, playing or
                        // paused.
                        if (samePlaylist && sameItem) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    lockChanged = true;
                                } else {
                                    audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    lockChanged = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                                lockChanged = true;
                            }
                        }
                    }
                }
            } else {
                // The service is unbound, so only the unlock pass runs and no playback states are
                // touched.
                int total2 = audio.playlist.size();
                lockChanged = false;
                for (int i2 = 0; i2 < total2 && !isCancelled(); i2++) {
                    AudioItem audioItem2 = audio.playlist.getItem(i2);
                    if (audioItem2 != null) {
                        String key2 = audioItem2.getUri();
                        if (audio.audioCacheService.hasItem(key2) && audio.audioCacheService.getItem(key2).isCached() && !(autoCache && audio.isCached(key2))) {
                            audio.audioCacheService.setCached(key2, false);
                            lockChanged = true;
                        }
                    }
                }
            }
        } else {
            if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }
            // Without a playlist or cache service, nothing changes.
            lockChanged = false;
        }
        return new Boolean(lockChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean bool = (Boolean) obj;
        // The list is redrawn only when something changed and the task was not cancelled.
        if (!isCancelled() && bool.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
