/*
 * Receives the tags read for item and fills the track-info fields of Audio102385, removing dialog
 * 3 before showing dialog 2. A null TrackInfo gives empty artist, album and year, so values from
 * an earlier track never carry over. It leaves the activity in the same state as
 * ShowTrackRunnable3 apart from the three tag fields.
 */
package net.ixvoro.abuhanzalah.chilat;

final class TrackInfoCallback4 implements TrackInfoListener {
    final Audio102385 activity;
    final AudioItem item;

    TrackInfoCallback4(Audio102385 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.infoTitle = item.getTitle();
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.getArtist();
            activity.infoAlbum = trackinfo.getAlbum();
            activity.infoYear = trackinfo.getYear();
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The shoutcast field is always cleared here. Only the title and description come from the
        // item.
        activity.infoShoutcast = "";
        activity.infoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        // Cleared just before showDialog(2), so the activity no longer holds a finished task when
        // the dialog opens.
        activity.infoTask = null;
        activity.showDialog(2);
    }
}
