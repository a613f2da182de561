/*
 * Resets the same activity fields that TrackInfoCallback4 sets once tags arrive, so both paths
 * leave Audio102385 in the same state before dialog 2 opens.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Shows dialog 2 with only the item's title and description. Every other track field is reset to
 * empty so earlier values do not carry over.
 */
final class ShowTrackRunnable3 implements Runnable {
    final Audio102385 activity;
    final AudioItem item;

    ShowTrackRunnable3(Audio102385 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, and pendingItem and infoTask are cleared
        // with it.
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.infoTask = null;
        activity.infoTitle = item.getTitle();
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.getDescription();
        // Set before showDialog(2), so the flag is already true when the dialog is built.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
