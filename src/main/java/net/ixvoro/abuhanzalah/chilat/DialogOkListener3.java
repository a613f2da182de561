/*
 * Clears showingTrackInfo when the dialog is clicked, ignoring the button index i, so the host no
 * longer treats track info as shown.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class DialogOkListener3 implements DialogInterface.OnClickListener {

    final Audio102403 audio;

    DialogOkListener3(Audio102403 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.audio.showingTrackInfo = false;
    }
}
