/*
 * Takes the answer of a track-info lookup for one AudioItem and loads it into the Audio102403
 * activity's track-info fields, which dialog 2 then shows. The title and description come from the
 * item itself, while artist, album and year come from the lookup result.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Fills the track-info fields from the metadata lookup, then opens dialog 2.
 */
final class Audio102403_TrackInfoCallback implements TrackInfoListener {

    final Audio102403 audio;
    final AudioItem item;

    Audio102403_TrackInfoCallback(Audio102403 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog drops the activity's saved instance of dialog 3, so a later showDialog(3)
        // builds it again through onCreateDialog.
        this.audio.removeDialog(3);
        // The pending item is cleared once its answer has arrived.
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        // A null result leaves artist, album and year as empty strings, so dialog 2 never reads
        // stale values.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.getArtist();
            this.audio.trackInfoAlbum = trackInfo.getAlbum();
            this.audio.trackInfoYear = trackInfo.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, whether or not metadata arrived.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        // The flag is set before showDialog(2). The OK and cancel listeners clear it again.
        this.audio.showingTrackInfo = true;
        // infoTask is released only after every field is set.
        this.audio.infoTask = null;
        this.audio.showDialog(2);
    }
}
