package net.ixvoro.abuhanzalah.chilat;

/**
 * Fills the track-info fields from loaded metadata and shows dialog 2 in place of dialog 3.
 */
final class AudioTrackInfoListenerV2 implements TrackInfoListener {
  final Audio102381 audio;
  final AudioItem item;

  AudioTrackInfoListenerV2(Audio102381 a, AudioItem i) {
    this.audio = a;
    this.item = i;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is closed first, so it is gone even when dialog 2 replaces it.
    audio.removeDialog(3);
    audio.pendingItem = null;
    audio.trackInfoTitle = item.getTitle();
    // A null result still opens the dialog, with blank artist, album and year. Title and
    // description always come from the item.
    if (info != null) {
      audio.trackInfoArtist = info.getArtist();
      audio.trackInfoAlbum = info.getAlbum();
      audio.trackInfoYear = info.getYear();
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.getDescription();
    audio.showingTrackInfo = true;
    // This runs after the fields are set and the flag is set, just before dialog 2 is shown.
    audio.pendingTask = null;
    audio.showDialog(2);
  }
}
