/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled
 * rather than dismissed by a button.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

final class DismissOnCancelListener implements android.content.DialogInterface.OnCancelListener {
    final Audio102383 activity;

    DismissOnCancelListener(Audio102383 activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        activity.showingTrackInfo = false;
    }
}
