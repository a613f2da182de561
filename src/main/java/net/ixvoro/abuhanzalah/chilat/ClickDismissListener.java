/*
 * Clears the screen's showingTrackInfo flag when a button of the dialog it is attached to is
 * clicked.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class ClickDismissListener implements DialogInterface.OnClickListener {
    final Audio102394 audio;

    ClickDismissListener(Audio102394 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        audio.showingTrackInfo = false;
    }
}
