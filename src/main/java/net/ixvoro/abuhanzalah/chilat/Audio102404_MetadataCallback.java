/*
 * Receives stream-status events for one AudioItem on behalf of Audio102404. Error codes -3 and -1
 * store the failing URL in lastBadHtml, and any other code is dropped. Metadata goes to
 * postTrackInfo.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Receives cache events for one item and passes loaded metadata back to the activity.
 */
final class Audio102404_MetadataCallback implements StreamStatusListener {

    final Audio102404 audio;
    final AudioItem item;

    Audio102404_MetadataCallback(Audio102404 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL in lastBadHtml. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = url;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // The item kept from construction tells postTrackInfo which track this metadata belongs
        // to.
        this.audio.postTrackInfo(this.item, trackMetadata);
    }
}
