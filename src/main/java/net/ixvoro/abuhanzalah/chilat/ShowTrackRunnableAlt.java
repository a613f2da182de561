/*
 * Resets the same activity fields that TrackInfoCallbackAlt sets once tags arrive, so both paths
 * leave Audio102384 in the same state before dialog 2 opens.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Shows dialog 2 with only the item's title and description. Every other track field is reset
 * to empty so earlier values do not carry over.
 */
final class ShowTrackRunnableAlt implements Runnable {
    final Audio102384 activity;
    final AudioItem item;

    ShowTrackRunnableAlt(Audio102384 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, and pendingItem and pendingTask are
        // cleared with it.
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.pendingTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        // Set before showDialog(2), so the flag is already true when the dialog is built.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
