package net.ixvoro.abuhanzalah.chilat;

/**
 * Applies loaded metadata, shows dialog 2, then refreshes the item's cache entry.
 */
final class LoadTrackRunnable implements Runnable {
  final Audio102381 audio;
  final AudioItem item;
  final TrackMetadata callback;

  LoadTrackRunnable(Audio102381 a, AudioItem i, TrackMetadata t) {
    this.audio = a;
    this.item = i;
    this.callback = t;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio102381.applyTrackInfo(audio, item, callback);
    Audio102381.bindTrackInfoFields(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
    // This refresh runs only after the dialog is already up.
    Audio102381.refreshCacheItem(audio, item.getId());
  }
}
