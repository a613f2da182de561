package net.ixvoro.abuhanzalah.chilat;

/**
 * Opens the track-info dialog from the item alone, with no metadata lookup.
 */
final class ShowTrackRunnableV2 implements Runnable {
  final Audio102381 audio;
  final AudioItem item;

  ShowTrackRunnableV2(Audio102381 a, AudioItem i) {
    this.audio = a;
    this.item = i;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio102381.resetTrackInfo(audio);
    // Unlike the listener, prepareTrackInfo runs here before the fields are assigned.
    Audio102381.prepareTrackInfo(audio);
    audio.trackInfoTitle = item.getTitle();
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoUrl = item.getUrl();
    Audio102381.bindTrackInfoFields(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
