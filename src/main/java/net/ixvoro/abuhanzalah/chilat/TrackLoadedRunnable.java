/*
 * Closes dialog 3, applies the loaded metadata through applyTrackMetadata, and sets
 * showingTrackInfo before opening dialog 2. The item and result are fixed when the runnable is
 * built.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Applies a stream's loaded metadata and shows dialog 2.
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
        audio.removeDialog(3);
        audio.applyTrackMetadata(item, result);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
