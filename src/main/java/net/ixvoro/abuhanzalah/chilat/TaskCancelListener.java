/*
 * On dialog cancel, cancels the fetch task with interruption, clears it and the track info item,
 * and removes dialog 3; it does nothing without a task.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {

    private Audio102398 activity;

    TaskCancelListener(Audio102398 activity) {
        this.activity = activity;
    }

    @Override public final void onCancel(DialogInterface dialog) {
        if (activity.fetchTask != null) {
            activity.fetchTask.cancel(true);

            activity.fetchTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
