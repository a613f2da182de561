/*
 * Callback for a stream status lookup tied to one AudioItem. It passes the lookup's outcome back
 * to the Audio102398 screen: some failures are remembered by URL in lastBadHtml, and metadata is
 * handed to postTrackInfo along with that item.
 */
package net.ixvoro.abuhanzalah.chilat;

final class Audio102398_MetadataCallback implements StreamStatusListener {
    final Audio102398 audio;
    final AudioItem item;

    Audio102398_MetadataCallback(Audio102398 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL in lastBadHtml; all other error codes are ignored.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = url;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Metadata is always paired with the item given at construction.
        audio.postTrackInfo(item, metadata);
    }
}
