/*
 * Cancel listener for dialog 2 on Audio102403. It resets only the showingTrackInfo flag that the
 * track-info callback set before it showed the dialog.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

/**
 * A cancel by back key or outside touch clears showingTrackInfo, as the OK button does.
 */
final class Audio102403_TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Audio102403 audio;

    Audio102403_TrackInfoCancelListener(Audio102403 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.audio.showingTrackInfo = false;
    }
}
