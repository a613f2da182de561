/*
 * On cancel of the loading dialog, cancels the running info task with interruption, drops the task
 * and pendingTrackInfoItem, and removes dialog 3; with no task set, it does nothing.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class LoadCancelListener implements DialogInterface.OnCancelListener {

    final Audio102403 audio;

    LoadCancelListener(Audio102403 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.audio.infoTask != null) {
            this.audio.infoTask.cancel(true);
            this.audio.infoTask = null;
            this.audio.pendingTrackInfoItem = null;
            this.audio.removeDialog(3);
        }
    }
}
