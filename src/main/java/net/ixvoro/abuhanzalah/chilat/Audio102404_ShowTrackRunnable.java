/*
 * Shows dialog 2 for one item on Audio102404 without a metadata lookup. It first removes dialog 3
 * and drops the pending trackInfoItem and infoTask.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Fallback with no metadata: only title and description are filled and the other fields are blanked.
 */
final class Audio102404_ShowTrackRunnable implements Runnable {

    final Audio102404 audio;
    final AudioItem item;

    Audio102404_ShowTrackRunnable(Audio102404 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoItem = null;
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.getTitle();
        // These fields are blanked here so that values left over from an earlier track never show.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        // The description is read from the item, so it is present even though no metadata was
        // fetched.
        this.audio.trackInfoDescription = this.item.getDescription();
        // showingTrackInfo must be true while dialog 2 is up; its listeners reset it.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
