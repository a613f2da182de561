/*
 * Matching AsyncTask's cancel signature, LocalTrackInfoTask implements it with no code.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * A track-info lookup running in the background, which the screen cancels when its dialog goes.
 */
interface MetadataTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
