/*
 * Clears showingTrackInfo on Audio102384 when the dialog it is attached to is cancelled; no other
 * field of the activity is touched, and the dialog itself is not removed.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements android.content.DialogInterface.OnCancelListener {
    final Audio102384 activity;

    TrackInfoCancelListener(Audio102384 activity) {
        this.activity = activity;
    }

    /**
     * Cancelling with back or an outside touch also clears showingTrackInfo, as a button click
     * does.
     */
    public final void onCancel(DialogInterface dialoginterface) {
        activity.showingTrackInfo = false;
    }
}
