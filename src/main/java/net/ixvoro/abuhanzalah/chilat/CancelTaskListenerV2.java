/*
 * When its dialog is cancelled, cancels any pending task, allowing interruption, clears the
 * pending task and item, and removes dialog 3. With no pending task it does nothing at all.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class CancelTaskListenerV2 implements DialogInterface.OnCancelListener {
  final Audio102381 audio;

  CancelTaskListenerV2(Audio102381 a) {
    this.audio = a;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    if (audio.pendingTask != null) {
      audio.pendingTask.cancel(true);
      audio.pendingTask = null;
      audio.pendingItem = null;
      audio.removeDialog(3);
    }
  }
}
