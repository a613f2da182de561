package net.ixvoro.abuhanzalah.chilat;

/**
 * Applies loaded metadata, shows dialog 2, then loads the cache entry for the item's key.
 */
final class TrackLoadedRunnable implements Runnable {
    final Audio102398 audio;
    final AudioItem item;
    final TrackMetadata result;

    TrackLoadedRunnable(Audio102398 audio, AudioItem audioItem, TrackMetadata trackMetadata) {
        this.audio = audio;
        this.item = audioItem;
        this.result = trackMetadata;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 opens.
        audio.removeDialog(3);
        audio.applyTrackMetadata(item, result);
        Audio102398.prepareTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Audio102398.loadCacheFor(audio, item.getKey());
    }
}
