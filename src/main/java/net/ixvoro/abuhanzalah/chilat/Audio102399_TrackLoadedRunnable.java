/*
 * Holds an AudioItem and its TrackMetadata until run, then hands both to the activity's
 * setTrackInfo and shows dialog 2 with the result.
 */
package net.ixvoro.abuhanzalah.chilat;

final class Audio102399_TrackLoadedRunnable implements Runnable {

    private final Audio102399 activity;
    private final AudioItem item;
    /**
     * Passed to setTrackInfo as given, with no null check here.
     */
    private final TrackMetadata result;

    Audio102399_TrackLoadedRunnable(Audio102399 activity, AudioItem item,
            TrackMetadata result) {
        this.activity = activity;
        this.item = item;
        this.result = result;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set first so it is already
     * true while dialog 2 is created.
     */
    @Override public final void run() {
        activity.removeDialog(3);
        activity.setTrackInfo(item, result);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
