/*
 * Holds the loaded item and metadata until run, then swaps the loading dialog for the info dialog
 * on the host.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Applies loaded metadata and swaps dialog 3 for dialog 2.
 */
final class TrackLoadedRunnable3 implements Runnable {

    final Audio102404 audio;
    final AudioItem item;
    final TrackMetadata track;

    TrackLoadedRunnable3(Audio102404 audio, AudioItem item, TrackMetadata track) {
        this.audio = audio;
        this.item = item;
        this.track = track;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The info is stored and showingTrackInfo is set before showDialog(2), so the dialog is
        // shown with this track's data.
        this.audio.setTrackInfo(this.item, this.track);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
