package net.ixvoro.abuhanzalah.chilat;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache entry of each playlist track in line with the cache settings and the player
 * state. Runs off the UI thread and reports whether any entry changed.
 */
final class CacheSyncTask2 extends AsyncTask {
		Audio102399 owner;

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
					// When the service plays another playlist, the empty item is used so no track
					// here matches as current.
					AudioItem currentTrack = (currentTrackInPlaylist)?(owner.audioService.getCurrentItem()):(AudioItem.empty());

					// The size is read once, so the loop assumes the playlist is not resized while
					// it runs.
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
								// A complete entry is unmarked unless caching is enabled and its
								// file still checks out as valid.
								owner.cacheService.setCached(nextKey, false);
								changed = true;
							}

							CacheState status = nextItem.getState();

							// Ensure any queued items that are now simple tracks are removed from the queue.
							if(!autoDownload || status != CacheState.QUEUED) {
								// Reached for entries that are not queued, or for every entry when
								// queueing is off. Only a playing or streaming status is reset
								// here.
								if(status == CacheState.PLAYING || status == CacheState.STREAMING) {
									if(!currentTrackInPlaylist || !match) {
										// If not in the current play list, cache items' statuses can no longer be playing or streaming.
										owner.cacheService.setStatus(nextKey, CacheState.STOPPED);

										changed = true;
									}

								}
							}
							else {
								// A queued cacheable track that is not a live stream starts
								// downloading. This does not set changed.
								if(track.isCacheable() && !track.getType().isLiveStream()) {
									owner.cacheService.download(track.getUri(), false, false);
								}
							}
						}

						// Update cache status for currently playing/streaming track:
						if(currentTrackInPlaylist && match) {
							// Runs even when the track has no cache entry. Any player state other
							// than playing or paused leaves the status as it is.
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
					// With no audio service no track can be current, so only the complete-entry
					// check runs.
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
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean changed = (Boolean)result;

			if(!isCancelled() && changed.booleanValue()) {
				// Update the list display to show the changed cache status of the files.
				BaseAdapter adapter = (BaseAdapter)owner.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
