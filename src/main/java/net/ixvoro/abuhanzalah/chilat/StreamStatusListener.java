/*
 * ShoutcastInfoCallback implements it; onError gives the failing URL and a numeric code.
 */
package net.ixvoro.abuhanzalah.chilat;

/**
 * Receives the status of a live stream's server, or the error that kept it from being read.
 */
interface StreamStatusListener {
    void onMetadata(TrackMetadata metadata);

    void onError(String url, int code);
}
