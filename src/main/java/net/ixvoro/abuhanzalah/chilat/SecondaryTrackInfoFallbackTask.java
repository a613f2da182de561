package net.ixvoro.abuhanzalah.chilat;

/**
 * Used when no track info is available. Only the title and file are filled in; the other fields
 * are blank.
 */
final class SecondaryTrackInfoFallbackTask implements Runnable {
    final Audio102398 audio;
    final AudioItem item;

    SecondaryTrackInfoFallbackTask(Audio102398 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio102398.clearLoadingState(audio);
        Audio102398.updateTrackInfoViews(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoFile = item.getFile();
        Audio102398.prepareTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
