/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example by the back key.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class CancelFlagListenerV2 implements DialogInterface.OnCancelListener {
  final Audio102381 audio;

  CancelFlagListenerV2(Audio102381 a) {
    this.audio = a;
  }

  @Override
  public final void onCancel(DialogInterface d) {
    audio.showingTrackInfo = false;
  }
}
