/*
 * Clears the screen's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
    final Audio102394 audio;

    CancelDialogListener(Audio102394 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        audio.showingTrackInfo = false;
    }
}
