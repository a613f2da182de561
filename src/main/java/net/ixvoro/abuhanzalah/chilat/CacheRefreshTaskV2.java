/*
 * Runs a background pass over the activity's playlist that keeps the cache service's per-item
 * records in step with the preferences and the playback state. Afterwards it refreshes the list on
 * the UI thread if anything changed. doInBackground reads the activity's playlist,
 * audioCacheService and audioService fields. With no playlist or no cache service it changes
 * nothing and returns false. The loops stop early once the task is cancelled, and onPostExecute
 * skips the refresh after a cancel.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTaskV2 extends AsyncTask {
  /**
   * This is the activity whose fields the task reads and writes. It must be assigned before
   * execute, because doInBackground dereferences it without a null check.
   */
  Audio102381 audio;

  @Override
  protected final Object doInBackground(Object[] params) {
    boolean changed = false;
    if (audio.playlist == null || audio.audioCacheService == null) {
      if (audio.playlist != null) {
        AudioCacheService s = audio.audioCacheService;
      }
    } else {
      boolean keepCachedFiles = PreferenceFlags.keepCachedFiles();
      boolean autoDownload = PreferenceFlags.autoDownload();
      if (audio.audioService != null) {
        // Here isPlaying means the service's playlist is the same as this activity's, not that
        // audio is sounding. When it is false, items are matched against an empty item, so no row
        // counts as the current one.
        boolean isPlaying = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
        AudioItem playingItem = isPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
        int numItems = audio.playlist.size();
        for (int i = 0; i < numItems && !this.isCancelled(); i++) {
          AudioItem item = audio.playlist.getItem(i);
          if (item != null) {
            String url = item.getUri();
            boolean samePlayingItem = item.matches(playingItem);
            if (audio.audioCacheService.hasItem(url)) {
              CacheItem cacheItem = audio.audioCacheService.getItem(url);
              // A cached flag is cleared when keeping cached files is off, or when the activity
              // reports the file as not cached. For example, keepCachedFiles true with
              // isCached(url) true leaves the flag set.
              if (cacheItem.isCached() && (!keepCachedFiles || !audio.isCached(url))) {
                audio.audioCacheService.setCached(url, false);
                changed = true;
              }
              CacheState cacheState = cacheItem.getState();
              // A queued item is downloaded only when auto-download is on, the item is cacheable
              // and it is not a live stream. Because of the else-if, a queued item never reaches
              // the stop branch.
              if (autoDownload && cacheState == CacheState.QUEUED) {
                if (item.isCacheable()) {
                  if (!item.getType().isLiveStream()) {
                    audio.audioCacheService.download(item.getUri(), false, false);
                  }
                }
              } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isPlaying || !samePlayingItem)) {
                // A row still marked playing or streaming is reset to stopped when this playlist
                // is not the service's or the row is not the service's current item.
                audio.audioCacheService.setStatus(url, CacheState.STOPPED);
                changed = true;
              }
            }
            // The current item's status is set from the service: streaming or playing while it
            // plays, paused while it is paused, and untouched in any other state. This runs
            // whether or not the cache service already had a record for the url.
            if (isPlaying && samePlayingItem) {
              if (audio.audioService.isPlaying()) {
                if (audio.audioService.isStreaming()) {
                  audio.audioCacheService.setStatus(url, CacheState.STREAMING);
                  changed = true;
                } else {
                  audio.audioCacheService.setStatus(url, CacheState.PLAYING);
                  changed = true;
                }
              } else if (audio.audioService.isPaused()) {
                audio.audioCacheService.setStatus(url, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      } else {
        // With no playback service, only the cached flags are reconciled, using the same rule as
        // above, and statuses are left alone.
        int numItems = audio.playlist.size();
        for (int i = 0; i < numItems && !this.isCancelled(); i++) {
          AudioItem item = audio.playlist.getItem(i);
          if (item != null) {
            String url = item.getUri();
            if (audio.audioCacheService.hasItem(url) && audio.audioCacheService.getItem(url).isCached() && (!keepCachedFiles || !audio.isCached(url))) {
              audio.audioCacheService.setCached(url, false);
              changed = true;
            }
          }
        }
      }
    }
    return new Boolean(changed);
  }

  @Override
  protected final void onCancelled() {
  }

  @Override
  protected final void onPostExecute(Object b) {
    Boolean changed = (Boolean) b;
    // This runs on the UI thread. The adapter is notified only when at least one record changed,
    // so a pass with no changes causes no redraw.
    if (!this.isCancelled() && changed.booleanValue()) {
      BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
