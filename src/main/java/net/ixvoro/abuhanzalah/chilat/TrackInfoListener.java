/*
 * Single-method callback through which a finished track-info lookup hands over its result.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Receives the tags an asset or remote track-info task read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
