package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

    private Audio102398 activity;

    DialogCancelListener(Audio102398 activity) {
        this.activity = activity;
    }

    /**
     * Cancelling with the back key clears showingTrackInfo, just as a button click does.
     */
    @Override public final void onCancel(DialogInterface di) {
        activity.showingTrackInfo = false;
    }
}
