/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example by the back key.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class CancelFlagListener implements DialogInterface.OnCancelListener {
  final Audio102379 audio;

  CancelFlagListener(Audio102379 a) {
    this.audio = a;
  }

  @Override
  public final void onCancel(DialogInterface d) {
    audio.showingTrackInfo = false;
  }
}
