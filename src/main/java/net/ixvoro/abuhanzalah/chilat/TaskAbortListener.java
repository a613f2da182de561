/*
 * On dialog cancel, cancels the fetch task with interruption, clears it and its item, and removes
 * dialog 3; it does nothing when no task exists.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class TaskAbortListener implements DialogInterface.OnCancelListener {

    private Audio102399 activity;

    TaskAbortListener(Audio102399 activity) {
        this.activity = activity;
    }

    @Override public final void onCancel(DialogInterface dialog) {
        if (activity.fetchTask != null) {
            activity.fetchTask.cancel(true);

            activity.fetchTask = null;
            activity.fetchItem = null;
            activity.removeDialog(3);
        }
    }
}
