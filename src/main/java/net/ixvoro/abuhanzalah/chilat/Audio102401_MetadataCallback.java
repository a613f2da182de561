/*
 * Relays the result of a stream status lookup for one track back to its Audio102401 owner.
 * Failures with codes -3 and -1 record the URL, and metadata is posted together with the track.
 */
package net.ixvoro.abuhanzalah.chilat;

final class Audio102401_MetadataCallback implements StreamStatusListener {
	final Audio102401 owner;
	final AudioItem item;

	Audio102401_MetadataCallback(Audio102401 audio, AudioItem track) {
		owner = audio;
		item = track;
	}

	@Override
	public final void onError(final String url, final int code) {
		
		// Only codes -3 and -1 keep the URL, in owner.lastBadHtml. Other codes are dropped.
		switch(code) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		}
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// The metadata reaches the owner paired with the track given at construction.
		owner.postTrackInfo(item, metadata);
	}
}
