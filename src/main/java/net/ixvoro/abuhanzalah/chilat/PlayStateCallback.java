package net.ixvoro.abuhanzalah.chilat;

final class PlayStateCallback implements TrackInfoListener {

    private final Audio102399 activity;
    private final AudioItem item;

    PlayStateCallback(Audio102399 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override public final void onTrackInfo(TrackInfo result) {
        // Removed, not dismissed, so dialog 3 is rebuilt the next time it is shown.
        activity.removeDialog(3);

        Audio102399.access$5100(activity);
        activity.infoTitle = item.getTitle();

        // A null result still opens the dialog, with artist, album and label left blank.
        if (result != null) {
            activity.infoArtist = result.getArtist();
            activity.infoAlbum = result.getAlbum();
            activity.infoLabel = result.getLabel();
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoLabel = "";
        }

        activity.infoExtra = "";
        activity.infoLink = item.getLink();
        Audio102399.access$4600(activity);
        // Set before showDialog(2) so it is already true while the dialog is created.
        activity.trackInfoShowing = true;
        Audio102399.access$5400(activity);
        activity.showDialog(2);
    }
}
