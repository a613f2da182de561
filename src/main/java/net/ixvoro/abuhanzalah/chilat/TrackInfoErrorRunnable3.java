/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info; it must run on a thread
 * with a Looper, normally the UI thread.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.Toast;

final class TrackInfoErrorRunnable3 implements Runnable {

    final Audio102403 audio;

    TrackInfoErrorRunnable3(Audio102403 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
