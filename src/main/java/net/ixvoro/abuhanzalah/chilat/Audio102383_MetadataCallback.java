/*
 * Forwards one item's stream callbacks to Audio102383. Error codes -3 and -1 store the URL in
 * lastBadHtml and other codes are dropped. Metadata goes to showTrackInfo with the item fixed at
 * construction.
 */
package net.ixvoro.abuhanzalah.chilat;

final class Audio102383_MetadataCallback implements StreamStatusListener {
    final Audio102383 activity;
    final AudioItem item;

    Audio102383_MetadataCallback(Audio102383 activity, AudioItem item) {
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
        activity.showTrackInfo(item, trackmetadata);
    }
}
