package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class CancelLoadListener implements android.content.DialogInterface.OnCancelListener {
    final Audio102383 activity;

    CancelLoadListener(Audio102383 activity) {
        this.activity = activity;
    }

    /**
     * With no pending task, cancelling does nothing and dialog 3 stays. cancel(true) may interrupt
     * the running worker.
     */
    public final void onCancel(DialogInterface dialoginterface) {
        if (activity.pendingTask != null) {
            activity.pendingTask.cancel(true);
            Audio102383.access$5400(activity);
            Audio102383.access$5100(activity);
            activity.removeDialog(3);
        }
    }
}
