/*
 * Handles a finished track-info lookup for Audio102398. It closes dialog 3 and fills the screen's
 * track-info fields: title and description come from the captured item, and artist, album and year
 * come from the result. It then clears fetchTask, sets showingTrackInfo and shows dialog 2.
 */
package net.ixvoro.abuhanzalah.chilat;

final class SecondaryTrackInfoCallback implements TrackInfoListener {
    final Audio102398 audio;
    final AudioItem item;

    SecondaryTrackInfoCallback(Audio102398 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.getTitle();
        // A null result still opens the dialog, with artist, album and year as empty strings and
        // only the item's title and description filled.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.getArtist();
            audio.trackInfoAlbum = trackInfo.getAlbum();
            audio.trackInfoYear = trackInfo.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.showingTrackInfo = true;
        audio.fetchTask = null;
        audio.showDialog(2);
    }
}
