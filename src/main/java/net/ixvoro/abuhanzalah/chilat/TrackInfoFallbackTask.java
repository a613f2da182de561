package net.ixvoro.abuhanzalah.chilat;

/**
 * Used when no track info is available. Only the title and file are filled in; the other fields
 * are blank.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio102394 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio102394 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio102394.clearLoadingState(audio);
        Audio102394.updateTrackInfoViews(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoFile = item.getFile();
        Audio102394.prepareTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
