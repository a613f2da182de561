/*
 * A background sweep over the playlist that reconciles each listed item's cache record, checking
 * its cached flag against the preferences and files and its playback state against what the audio
 * service reports. doInBackground writes changes to cacheService and returns whether any were
 * made. onPostExecute then refreshes the list adapter only when that result is true and the task
 * was not cancelled. The audio field must be set before execute, because the constructor leaves it
 * null and doInBackground reads it at once.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the listed tracks in line with the player and the cache; true if any changed.
final class CacheRefreshTask3 extends AsyncTask<Void, Void, Boolean> {

    /**
     * The host whose playlist, services and list adapter the task reads and updates; the caller
     * assigns it after construction.
     */
    Audio102403 audio;

    CacheRefreshTask3() {
    }

    @Override
    protected final Boolean doInBackground(Void... values) {
        boolean changed = false;
        // Without a playlist or a cache service there is nothing to reconcile, so the result is
        // false.
        if (this.audio.playlist == null || this.audio.cacheService == null) {
            return changed;
        }

        // Both preferences are read once per run, so a change made during the sweep takes effect
        // on the next run.
        boolean keepCachedFiles = PreferenceFlags.keepCachedFiles();
        boolean autoDownload = PreferenceFlags.autoDownload();

        if (this.audio.audioService != null) {
            // ownsCurrentTrack tells whether the service is playing this same playlist; if it is
            // not, AudioItem.empty() is used as the current item.
            boolean ownsCurrentTrack = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
            AudioItem currentTrack = ownsCurrentTrack ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
            int count = this.audio.playlist.size();
            changed = false;

            int index = 0;

            // Cancellation is checked before each item, so a cancelled sweep stops early and
            // returns whatever changed so far.
            while (index < count && !isCancelled()) {
                AudioItem item = this.audio.playlist.getItem(index);
                if (item != null) {
                    String listingId = item.getUri();
                    boolean sameTrack = item.matches(currentTrack);
                    if (this.audio.cacheService.hasItem(listingId)) {
                        CacheItem cached = this.audio.cacheService.getItem(listingId);

                        // The cached flag is cleared unless keepCachedFiles is on and the cache
                        // file exists.
                        if (cached.isCached() && !(keepCachedFiles && this.audio.isCached(listingId))) {
                                this.audio.cacheService.setCached(listingId, false);
                                changed = true;
                        }

                        CacheState state = cached.getState();
                        // With auto-download on, a QUEUED item starts downloading only if it is
                        // cacheable and not a live stream.
                        if (autoDownload && state == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.getType().isLiveStream()) {
                                this.audio.cacheService.download(item.getUri(), false, false);
                            }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!ownsCurrentTrack || !sameTrack)) {
                            this.audio.cacheService.setStatus(listingId, CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // For the current track the state is set again on every run while the service
                    // is playing or paused, so the result is then true even if the state was
                    // already right.
                    if (ownsCurrentTrack && sameTrack) {

                        if (this.audio.audioService.isPlaying()) {
                            if (this.audio.audioService.isStreaming()) {
                                this.audio.cacheService.setStatus(listingId, CacheState.STREAMING);
                                changed = true;
                            } else {
                                this.audio.cacheService.setStatus(listingId, CacheState.PLAYING);
                                changed = true;
                            }

                        } else if (this.audio.audioService.isPaused()) {
                            this.audio.cacheService.setStatus(listingId, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
                index += 1;
            }
        } else {
            // Without an audio service only the cached flags are checked, and playback states are
            // left as they are.
            int count = this.audio.playlist.size();
            changed = false;

            int index = 0;
            while (index < count && !isCancelled()) {
                AudioItem item = this.audio.playlist.getItem(index);
                if (item != null) {
                    String listingId = item.getUri();
                    if (this.audio.cacheService.hasItem(listingId)) {
                        CacheItem cached = this.audio.cacheService.getItem(listingId);

                        if (cached.isCached() && !(keepCachedFiles && this.audio.isCached(listingId))) {
                            this.audio.cacheService.setCached(listingId, false);
                            changed = true;
                        }
                    }
                }
                index += 1;
            }
        }

        return changed;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
        // result is unboxed here; onPostExecute runs on the UI thread, so notifyDataSetChanged can
        // touch the list directly.
        if (!isCancelled() && result) {
            BaseAdapter adapter = (BaseAdapter) this.audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }
}
