/*
 * Runnable that switches the audio screen from the lookup progress dialog to the track info
 * dialog, filling the info fields from the item alone.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Used when no track info is available. Only the title and description are filled in; the other fields
 * are blank.
 */
final class Audio102398_ShowTrackRunnable implements Runnable {
    final Audio102398 audio;
    final AudioItem item;

    Audio102398_ShowTrackRunnable(Audio102398 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Clearing the item and the task marks the lookup as finished before the info dialog
        // opens.
        audio.trackInfoItem = null;
        audio.fetchTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
