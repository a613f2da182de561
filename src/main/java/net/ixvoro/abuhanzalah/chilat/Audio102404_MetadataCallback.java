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
    public final void onError(String str, int i) {
        // Only codes -3 and -1 record the id in lastBadHtml. All other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this.audio.lastBadHtml = str;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.audio.postTrackInfo(this.item, trackMetadata);
    }
}
