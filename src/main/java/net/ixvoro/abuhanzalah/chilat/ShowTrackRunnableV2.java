/*
 * Removes dialog 3, clears the pending item and task, and then opens dialog 2 with the item's
 * title and description only. The artist, album, year and shoutcast fields are blanked. It sets
 * showingTrackInfo, which the OK and cancel flag listeners later clear.
 */
package net.ixvoro.abuhanzalah.chilat;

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
    audio.pendingItem = null;
    // Unlike the listener, the task is cleared here before the fields are assigned.
    audio.pendingTask = null;
    audio.trackInfoTitle = item.getTitle();
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.getDescription();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
