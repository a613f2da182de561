/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched. The pending task
 * and item fields are not touched.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.Toast;

final class TrackInfoErrorRunnableV2 implements Runnable {
  final Audio102381 audio;

  TrackInfoErrorRunnableV2(Audio102381 a) {
    this.audio = a;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
