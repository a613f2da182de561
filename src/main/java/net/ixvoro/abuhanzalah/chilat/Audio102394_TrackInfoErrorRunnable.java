/*
 * Posted runnable for the failure path of an Audio102394 track info request; it touches none of
 * the trackInfo fields and opens no other dialog.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast.
 */
final class Audio102394_TrackInfoErrorRunnable implements Runnable {
    final Audio102394 audio;

    Audio102394_TrackInfoErrorRunnable(Audio102394 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
