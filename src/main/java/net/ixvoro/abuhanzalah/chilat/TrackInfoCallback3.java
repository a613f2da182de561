/*
 * Fills the owner's track-info fields from the item and the fetched info. It then clears the
 * pending item and task and replaces dialog 3 with dialog 2.
 */
package net.ixvoro.abuhanzalah.chilat;

final class TrackInfoCallback3 implements TrackInfoListener {
	final Audio102401 owner;
	final AudioItem item;
	
	TrackInfoCallback3(Audio102401 audio, AudioItem track) {
		owner = audio;
		item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		
		owner.trackInfoTitle = item.getTitle();

		// A null result leaves artist, album and year as empty strings; title and description
		// always come from the item.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.getArtist();
			owner.trackInfoAlbum = trackInfo.getAlbum();
			owner.trackInfoYear = trackInfo.getYear();
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.getDescription();

		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}
}
