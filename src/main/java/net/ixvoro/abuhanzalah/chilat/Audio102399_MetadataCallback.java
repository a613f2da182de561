/*
 * Listens for stream status on one AudioItem and passes outcomes to an Audio102399 activity:
 * metadata goes to postTrackInfo together with the item captured at construction, and some error
 * codes record the failing URL in lastBadHtml.
 */
package net.ixvoro.abuhanzalah.chilat;

final class Audio102399_MetadataCallback implements StreamStatusListener {

    private final Audio102399 activity;
    private final AudioItem item;

    Audio102399_MetadataCallback(Audio102399 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL in lastBadHtml. Every other code is ignored.
        switch (code) {
        case -3:
        case -1:
            activity.lastBadHtml = url;
            break;

        default:
            break;
        }
    }

    @Override public final void onMetadata(TrackMetadata result) {
        activity.postTrackInfo(item, result);
    }
}
