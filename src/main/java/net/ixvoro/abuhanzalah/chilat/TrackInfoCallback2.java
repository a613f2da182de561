/*
 * Receives the result of a track-info lookup for Audio102394. It removes dialog 3, copies the
 * title and description from the captured item, and takes artist, album and year from the result,
 * or empty strings when it is null. It then marks the info as showing and opens dialog 2.
 */
package net.ixvoro.abuhanzalah.chilat;

final class TrackInfoCallback2 implements TrackInfoListener {
    final Audio102394 audio;
    final AudioItem item;

    TrackInfoCallback2(Audio102394 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.getTitle();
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
        // With trackInfoTask null, a later cancel through CancelLoadListener2 finds no task and
        // does nothing.
        audio.trackInfoTask = null;
        audio.showDialog(2);
    }
}
