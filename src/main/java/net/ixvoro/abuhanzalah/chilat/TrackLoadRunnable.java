package net.ixvoro.abuhanzalah.chilat;

/**
 * Fallback with no metadata: only title and URL are filled and the other fields are blanked.
 */
final class TrackLoadRunnable implements Runnable {

    final Audio102403 audio;
    final AudioItem item;

    TrackLoadRunnable(Audio102403 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio102403.access$5100(this.audio);
        Audio102403.access$5400(this.audio);
        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoUrl = this.item.getUrl();
        Audio102403.access$4600(this.audio);
        // showingTrackInfo must be true while dialog 2 is up; its listeners reset it.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
