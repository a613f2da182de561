package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {

    private Audio102399 activity;

    DialogOkListener(Audio102399 activity) {
        this.activity = activity;
    }

    /**
     * Any button, whatever the value of which, clears showingTrackInfo.
     */
    @Override public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
