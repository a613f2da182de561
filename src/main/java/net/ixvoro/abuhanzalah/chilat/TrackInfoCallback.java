package net.ixvoro.abuhanzalah.chilat;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio102383 activity;
    final AudioItem item;

    TrackInfoCallback(Audio102383 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio102383.access$5100(activity);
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
        // The shoutcast field is always cleared here. Only the title and link come from the item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoLink = item.getLink();
        Audio102383.access$4600(activity);
        activity.showingTrackInfo = true;
        Audio102383.access$5400(activity);
        activity.showDialog(2);
    }
}
