/*
 * Same as NoTrackInfoRunnable but for an Audio102384 screen; it must run on the main thread since
 * it changes dialogs and shows a toast.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
    final Audio102384 activity;

    NoTrackRunnable(Audio102384 activity) {
        this.activity = activity;
    }

    /**
     * Closes dialog 3 before showing the long failure toast.
     */
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
