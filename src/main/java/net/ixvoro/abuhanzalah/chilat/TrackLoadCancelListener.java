/*
 * Cancel handler for Audio102384's progress dialog 3 that abandons the track-info lookup in
 * flight.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class TrackLoadCancelListener implements android.content.DialogInterface.OnCancelListener {
    final Audio102384 activity;

    TrackLoadCancelListener(Audio102384 activity) {
        this.activity = activity;
    }

    /**
     * With no pending task, cancelling does nothing and dialog 3 stays. cancel(true) may interrupt
     * the running worker.
     */
    public final void onCancel(DialogInterface dialoginterface) {
        if (activity.pendingTask != null) {
            activity.pendingTask.cancel(true);
            // pendingTask and pendingItem are cleared together, so the activity has no lookup
            // recorded afterwards, as the cancellation test checks.
            activity.pendingTask = null;
            activity.pendingItem = null;
            activity.removeDialog(3);
        }
    }
}
