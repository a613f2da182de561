/*
 * Receives stream status from a metadata load for one item: reasons -3 and -1 store the failing
 * URL on the Audio102381 instance, and loaded metadata goes to postTrackInfo together with the
 * item stored here.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Forwards cache errors and loaded metadata for one item.
 */
final class Audio102381_MetadataCallback implements StreamStatusListener {
  final Audio102381 audio;
  /**
   * Fixed at construction, so every callback from this listener reports against the same item.
   */
  final AudioItem item;

  Audio102381_MetadataCallback(Audio102381 a, AudioItem i) {
    this.audio = a;
    this.item = i;
  }

  @Override
  public final void onError(String url, int reason) {
    // Only reasons -3 and -1 record the URL in lastBadHtml. Every other reason is ignored.
    switch (reason) {
      case -3:
      case -1:
        audio.lastBadHtml = url;
        break;
      default:
        break;
    }
  }

  @Override
  public final void onMetadata(TrackMetadata info) {
    // The item captured at construction is posted with the metadata, not one taken from the
    // callback.
    audio.postTrackInfo(item, info);
  }
}
