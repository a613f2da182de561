/*
 * Runnable that takes a loaded item and its metadata. It removes dialog 3, passes both values to
 * setTrackInfo, then opens dialog 2 on the same Audio102383.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Runs later to show a loaded track. Its captured activity, item and result are used together in
 * one pass.
 */
final class Audio102383_TrackLoadedRunnable implements Runnable {
    final Audio102383 activity;
    final AudioItem item;
    final TrackMetadata result;

    Audio102383_TrackLoadedRunnable(Audio102383 activity, AudioItem item, TrackMetadata result) {
        this.activity = activity;
        this.item = item;
        this.result = result;
    }

    public final void run() {
        // Removed before dialog 2 is shown, so the two dialogs are not up together.
        activity.removeDialog(3);
        activity.setTrackInfo(item, result);
        // The flag is set before showDialog(2), so it is already true when dialog 2 opens.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
