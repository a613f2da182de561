/*
 * When its dialog is cancelled, it cancels the running metadata task with interruption, clears the
 * task and the pending track-info item, and removes dialog 3. With no task running it does nothing
 * at all.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class CancelLoadListener implements android.content.DialogInterface.OnCancelListener {
    final Audio102383 activity;

    CancelLoadListener(Audio102383 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        if (activity.metadataTask != null) {
            activity.metadataTask.cancel(true);
            activity.metadataTask = null;
            activity.gettingTrackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
