/*
 * Handles the OK button by clearing the activity's showingTrackInfo flag. The dialog itself is
 * dismissed by the standard button behaviour.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class OkFlagListener implements DialogInterface.OnClickListener {
  final Audio102379 audio;

  OkFlagListener(Audio102379 a) {
    this.audio = a;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    audio.showingTrackInfo = false;
  }
}
