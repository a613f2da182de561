package net.ixvoro.abuhanzalah.chilat;

final class TrackLoadCallback implements CacheEventListener {
    final Audio102383 activity;
    final AudioItem item;

    TrackLoadCallback(Audio102383 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i) {
        String message = "onError: " + i + " for: " + s;
        switch (i) {
            case -3:
            case -1:
                activity.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        activity.showTrackInfo(item, trackmetadata);
    }
}
