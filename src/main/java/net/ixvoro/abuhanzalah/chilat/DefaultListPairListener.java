/*
 * Gives each WeightedResolveInfo a weight equal to the summed weights of the HistoryRecords naming
 * its component, then sorts the list in place by WeightedResolveInfo's own ordering.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;

import java.util.Collections;
import java.util.List;

/**
 * Weighs each activity by the sum of its history records' weights and sorts the activities,
 * heaviest first, so the most chosen one becomes the default.
 */
final class DefaultListPairListener implements ListPairListener {

    final ActivityHistory history;

    // The byte only tells this constructor apart; it is unused.
    DefaultListPairListener(ActivityHistory history, byte unused) {
        this.history = history;
    }

    @Override
    public void onListsChanged(List activities, List historyRecords) {
        for (int i = 0; i < activities.size(); i++) {
            WeightedResolveInfo info = (WeightedResolveInfo) activities.get(i);
            ComponentName name = new ComponentName(info.resolveInfo.activityInfo.packageName,
                    info.resolveInfo.activityInfo.name);
            // Reset first so repeated calls do not add onto the last result; with records A 1.0, B
            // 1.0 and A 0.5, activity A ends at 1.5 and one with no record stays at 0.
            info.weight = 0.0f;

            for (int j = 0; j < historyRecords.size(); j++) {
                HistoryRecord record = (HistoryRecord) historyRecords.get(j);

                if (name.equals(record.activity)) {
                    info.weight += record.weight;
                }
            }
        }

        Collections.sort(activities);
    }
}
