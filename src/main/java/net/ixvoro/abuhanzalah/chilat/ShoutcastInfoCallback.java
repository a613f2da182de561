/*
 * Forwards a live stream's status to Audio102385: metadata goes to postTrackInfo together with the
 * item the request was made for, and codes -3 and -1 record the failing URL in lastBadHtml. Every
 * other error code is ignored.
 */
package net.ixvoro.abuhanzalah.chilat;

final class ShoutcastInfoCallback implements StreamStatusListener {
    final Audio102385 activity;
    final AudioItem item;

    ShoutcastInfoCallback(Audio102385 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case -3:
            case -1:
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        activity.postTrackInfo(item, trackmetadata);
    }
}
