package net.ixvoro.abuhanzalah.chilat;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Updates the cache status of the items in the play list and refreshes the list display when anything changed.
 */
final class CacheSyncTaskAlt extends AsyncTask {

	Audio102401 owner;

	@Override
	protected final Object doInBackground(final Object... arg0) {
		boolean changed = false;

		// With no playlist or no cache service the task does nothing and reports no change.
		if(owner.playlist != null && owner.cacheService != null) {
			String nextKey;
			CacheItem nextItem;
			boolean keepCachedFiles = PreferenceFlags.keepCachedFiles();
			boolean autoDownload = PreferenceFlags.autoDownload();
			int plCount;

			if(owner.audioService != null) {
				boolean currentTrackInPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
				// Another playlist in the service means the empty item is used, so no track here
				// matches as current.
				AudioItem currentTrack = (currentTrackInPlaylist)?(owner.audioService.getCurrentItem()):(AudioItem.empty());

				// Read once, so the loop assumes the playlist is not resized during the scan.
				plCount =  owner.playlist.size();

				for(int i = 0; i < plCount; i++) {
					// Checked per track, so cancelling stops the scan between tracks.
					if(isCancelled())
						break;

					AudioItem track = owner.playlist.getItem(i);
					if(track == null)
						continue;

					nextKey = track.getUri();
					boolean match = track.matches(currentTrack);

					// If a cache item for the key exists, do some checks:
					if(owner.cacheService.hasItem(nextKey)) {
						nextItem = owner.cacheService.getItem(nextKey);

						// This track is complete in the cache, ensure that it is properly removed.
						if(nextItem.isCached() && !(keepCachedFiles && owner.isCached(nextKey))) {
							// A complete entry is unmarked unless caching is enabled and its file
							// is still valid.
							owner.cacheService.setCached(nextKey, false);
							changed = true;
						}

						CacheState status = nextItem.getState();

						// Ensure any queued items that are now simple tracks are removed from the queue.
						if(!autoDownload || status != CacheState.QUEUED) {
							// Reached for unqueued entries, or for every entry when queueing is
							// off. Only a playing or streaming status is reset here.
							if(status == CacheState.PLAYING || status == CacheState.STREAMING) {
								if(!currentTrackInPlaylist || !match) {
									// If not in the current play list, cache items' statuses can no longer be playing or streaming.
									owner.cacheService.setStatus(nextKey, CacheState.STOPPED);

									changed = true;
								}

							}
						}
						else {
							// A queued cacheable track that is not a live stream starts downloading.
							// changed stays as it is.
							if(track.isCacheable() && !track.getType().isLiveStream()) {
								owner.cacheService.download(track.getUri(), false, false);
							}
						}
					}

					// Update cache status for currently playing/streaming track:
					if(currentTrackInPlaylist && match) {
						// Runs even for tracks with no cache entry. Player states other than
						// playing or paused leave the status unchanged.
						if(owner.audioService.isPlaying()) {
							if(owner.audioService.isStreaming()) {
								owner.cacheService.setStatus(nextKey, CacheState.STREAMING);
								changed = true;
							}
							else {
								owner.cacheService.setStatus(nextKey, CacheState.PLAYING);
								changed = true;
							}
						}
						else if(owner.audioService.isPaused()) {
							owner.cacheService.setStatus(nextKey, CacheState.PAUSED);

							changed =true;
						}
					}
				}
			}
			else {
				// With no audio service no track can be current, so only the complete-entry check
				// runs.
				plCount =  owner.playlist.size();

				for(int i = 0; i < plCount; i++) {
					if(isCancelled())
						break;

					AudioItem track = owner.playlist.getItem(i);
					if(track == null)
						continue;

					nextKey = track.getUri();

					// If a cache item for the key exists, do some checks:
					if(owner.cacheService.hasItem(nextKey)) {
						nextItem = owner.cacheService.getItem(nextKey);

						// This track is complete in the cache, ensure that it is properly removed.
						if(nextItem.isCached() && !(keepCachedFiles && owner.isCached(nextKey))) {
							owner.cacheService.setCached(nextKey, false);
							changed = true;
						}
					}
				}
			}
		}
		// Boxed because this raw AsyncTask passes its result as an Object.
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {

	}

	@Override
	protected final void onPostExecute(final Object result) {
		Boolean changed = (Boolean)result;

		// A cancelled or unchanged run leaves the list as drawn.
		if(!isCancelled() && changed.booleanValue()) {
			// Update the list display to show the changed cache status of the files.
			BaseAdapter adapter = (BaseAdapter)owner.getListAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

}
