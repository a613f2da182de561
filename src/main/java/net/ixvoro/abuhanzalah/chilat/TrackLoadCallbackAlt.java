package net.ixvoro.abuhanzalah.chilat;

final class TrackLoadCallbackAlt implements CacheEventListener {
    final Audio102384 activity;
    final AudioItem item;

    TrackLoadCallbackAlt(Audio102384 activity, AudioItem item) {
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
