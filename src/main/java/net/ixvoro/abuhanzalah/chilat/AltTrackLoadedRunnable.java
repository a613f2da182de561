/*
 * Removes dialog 3 and stores the loaded item and metadata as the track info. It then marks the
 * info as shown and shows dialog 2.
 */
package net.ixvoro.abuhanzalah.chilat;

final class AltTrackLoadedRunnable implements Runnable {
		final Audio102403 audio;
		final AudioItem item;
		final TrackMetadata metadata;

		AltTrackLoadedRunnable(final Audio102403 owner, final AudioItem track, final TrackMetadata metadata) {
			audio = owner;
			item = track;
			this.metadata = metadata;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.setTrackInfo(item, metadata);
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
