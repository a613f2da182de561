/*
 * Clears showingTrackInfo on any button click of its dialog. The button index passed in is
 * ignored.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class DismissOnClickListener implements android.content.DialogInterface.OnClickListener {
    final Audio102383 activity;

    DismissOnClickListener(Audio102383 activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        activity.showingTrackInfo = false;
    }
}
