/*
 * Clears showingTrackInfo when the dialog is clicked, whichever button index i reports, so the
 * track-info dialog counts as closed.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class DialogOkListener22 implements DialogInterface.OnClickListener {

    final Audio102404 audio;

    DialogOkListener22(Audio102404 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.audio.showingTrackInfo = false;
    }
}
