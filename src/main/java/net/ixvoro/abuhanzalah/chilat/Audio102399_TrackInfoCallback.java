/*
 * Handles the result of a track info lookup for one AudioItem by copying it into the activity's
 * info fields and showing dialog 2. Title and description always come from the item, artist, album
 * and year come from the TrackInfo when there is one, and the shoutcast field is always blanked.
 * fetchItem and fetchTask are both cleared before the dialog opens.
 */
package net.ixvoro.abuhanzalah.chilat;

final class Audio102399_TrackInfoCallback implements TrackInfoListener {

    private final Audio102399 activity;
    private final AudioItem item;

    Audio102399_TrackInfoCallback(Audio102399 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override public final void onTrackInfo(TrackInfo result) {
        // Removed, not dismissed, so dialog 3 is rebuilt the next time it is shown.
        activity.removeDialog(3);

        activity.fetchItem = null;
        activity.infoTitle = item.getTitle();

        // A null result still opens the dialog, with artist, album and year left blank.
        if (result != null) {
            activity.infoArtist = result.getArtist();
            activity.infoAlbum = result.getAlbum();
            activity.infoYear = result.getYear();
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }

        activity.infoShoutcast = "";
        activity.infoDescription = item.getDescription();
        // Set before showDialog(2) so it is already true while the dialog is created.
        activity.showingTrackInfo = true;
        activity.fetchTask = null;
        activity.showDialog(2);
    }
}
