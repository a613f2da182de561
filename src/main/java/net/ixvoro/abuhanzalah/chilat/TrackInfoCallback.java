/*
 * Receives fetched track info, clears the pending-fetch state and dialog 3, and copies artist,
 * album and year into the activity's track-info fields before showing dialog 2. Title and
 * description always come from the item itself.
 */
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
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        // A null result sets artist, album and year to empty strings, so values from an earlier
        // track never show.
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
        // With metadataTask cleared, a later cancel of the loading dialog finds no task and does
        // nothing.
        activity.metadataTask = null;
        activity.showDialog(2);
    }
}
