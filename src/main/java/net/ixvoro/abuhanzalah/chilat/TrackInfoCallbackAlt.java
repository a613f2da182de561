/*
 * Receives the tags read for item and fills the track-info fields of Audio102384, removing dialog
 * 3 before showing dialog 2. A null TrackInfo gives empty artist, album and year, so values from
 * an earlier track never carry over. It leaves the activity in the same state as
 * ShowTrackRunnableAlt apart from the three tag fields.
 */
package net.ixvoro.abuhanzalah.chilat;

final class TrackInfoCallbackAlt implements TrackInfoListener {
    final Audio102384 activity;
    final AudioItem item;

    TrackInfoCallbackAlt(Audio102384 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = item.getTitle();
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.getArtist();
            activity.trackInfoAlbum = trackinfo.getAlbum();
            activity.trackInfoYear = trackinfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here. Only the title and description come from
        // the item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.showingTrackInfo = true;
        // Cleared just before showDialog(2), so the activity no longer holds a finished task when
        // the dialog opens.
        activity.pendingTask = null;
        activity.showDialog(2);
    }
}
