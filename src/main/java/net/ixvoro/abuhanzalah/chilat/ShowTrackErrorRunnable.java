/*
 * Removes managed dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable {

    private final Audio102399 activity;

    ShowTrackErrorRunnable(Audio102399 activity) {
        this.activity = activity;
    }

    @Override public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
