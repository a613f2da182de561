/*
 * Click listener that lowers Audio102384's showingTrackInfo flag when a button of the dialog it is
 * attached to is pressed.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class TrackInfoOkListener implements android.content.DialogInterface.OnClickListener {
    final Audio102384 activity;

    TrackInfoOkListener(Audio102384 activity) {
        this.activity = activity;
    }

    /**
     * Any button clears the flag; the button index is ignored.
     */
    public final void onClick(DialogInterface dialoginterface, int i) {
        activity.showingTrackInfo = false;
    }
}
