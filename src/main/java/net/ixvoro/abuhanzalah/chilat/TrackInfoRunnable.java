package net.ixvoro.abuhanzalah.chilat;

/**
 * Shows dialog 2 with only the title and description. Artist, album, year and shoutcast stay empty.
 */
final class TrackInfoRunnable implements Runnable {
	final Audio102401 owner;
	final AudioItem item;
	
	TrackInfoRunnable(Audio102401 audio, AudioItem track) {
		owner = audio;
		item = track;
	}

    @Override
    public final void run() {
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		// Any pending lookup task is released before the fields are filled.
		owner.trackInfoTask = null;

		owner.trackInfoTitle = item.getTitle();
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.getDescription();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}
