/*
 * getPlaybackMode never reads its context and always returns STREAM, so every caller gets the same
 * mode.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.Context;

/**
 * The playback settings of the podcast screens. Every track plays as a stream from its source.
 */
final class PodcastPreferences {
    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
