/*
 * Immutable value: DefaultListPairListener sums weight per activity, and the history tasks write
 * and read all three fields as XML attributes.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;

/**
 * One choice in an {@link ActivityHistory}: the activity chosen, when, and with what weight.
 */
final class HistoryRecord {

    final ComponentName activity;
    final long time;
    final float weight;

    HistoryRecord(ComponentName activity, long time, float weight) {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }
}
