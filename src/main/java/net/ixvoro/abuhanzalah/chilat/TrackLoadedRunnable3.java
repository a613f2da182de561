package net.ixvoro.abuhanzalah.chilat;

/**
 * Applies loaded metadata, swaps dialog 3 for dialog 2, then calls access$4100 with the item id.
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
        Audio102404.access$3200(this.audio, this.item, this.track);
        Audio102404.access$4600(this.audio);
        // Set before showDialog(2), so the flag is true for as long as dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Audio102404.access$4100(this.audio, this.item.getId());
    }
}
