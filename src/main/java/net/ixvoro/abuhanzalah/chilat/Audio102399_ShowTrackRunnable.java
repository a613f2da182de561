/*
 * Opens the track info dialog for an AudioItem with no fetched metadata: it drops dialog 3, clears
 * the activity's fetchItem and fetchTask, fills the info fields from the item alone, and shows
 * dialog 2.
 */
package net.ixvoro.abuhanzalah.chilat;

final class Audio102399_ShowTrackRunnable implements Runnable {

    private final Audio102399 activity;
    private final AudioItem item;

    Audio102399_ShowTrackRunnable(Audio102399 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Only title and description are known here. The other fields are blanked so values from an earlier
     * track are not shown in dialog 2.
     */
    @Override public final void run() {
        activity.removeDialog(3);
        activity.fetchItem = null;
        activity.fetchTask = null;
        // getTitle and getDescription are read when run, not when constructed.
        activity.infoTitle = item.getTitle();
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
