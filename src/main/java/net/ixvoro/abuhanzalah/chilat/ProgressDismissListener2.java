package net.ixvoro.abuhanzalah.chilat;

import android.content.DialogInterface;

/**
 * A cancel by back key or outside touch clears showingTrackInfo, as the OK button does.
 */
final class ProgressDismissListener2 implements DialogInterface.OnCancelListener {

    final Audio102404 audio;

    ProgressDismissListener2(Audio102404 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.audio.showingTrackInfo = false;
    }
}
