package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnCancelListener {

    private Audio102399 activity;

    DialogDismissListener(Audio102399 activity) {
        this.activity = activity;
    }

    /**
     * Cancelling with the back key clears showingTrackInfo, just like the OK button.
     */
    @Override public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
