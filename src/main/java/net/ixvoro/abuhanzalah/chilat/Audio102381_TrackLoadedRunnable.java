/*
 * Runnable that replaces dialog 3 with dialog 2 once a track's metadata is ready, applying the
 * metadata through applyTrackInfo before the dialog is shown.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Applies loaded metadata and shows dialog 2 in place of dialog 3.
 */
final class Audio102381_TrackLoadedRunnable implements Runnable {
  final Audio102381 audio;
  final AudioItem item;
  final TrackMetadata metadata;

  Audio102381_TrackLoadedRunnable(Audio102381 a, AudioItem i, TrackMetadata t) {
    this.audio = a;
    this.item = i;
    this.metadata = t;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.applyTrackInfo(item, metadata);
    // Set before showDialog(2), so code run while dialog 2 opens already sees it true.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
