package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

    private Audio102398 activity;

    DialogClickListener(Audio102398 activity) {
        this.activity = activity;
    }

    /**
     * Any button, whatever the value of which, clears showingTrackInfo.
     */
    @Override public final void onClick(DialogInterface di, int which) {
        activity.showingTrackInfo = false;
    }
}
