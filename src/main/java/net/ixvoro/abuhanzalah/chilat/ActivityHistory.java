/*
 * Keeps one shared model per history file name, holding the activities that can handle an intent
 * and a capped list of past choices, and notifies observers when either changes. getInstance looks
 * up or creates the model under a global lock. The first time, it queues a history read on a
 * background thread shared by every model. Choosing an activity or setting a default appends a
 * record, trims the oldest ones, queues a write on that same thread and passes both lists to the
 * persistence listener. The per-instance lock guards the activity list, the records and the
 * read/write flags.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ActivityHistory extends DataSetObservable {

    // ==========================================================================
    // Constants
    // ==========================================================================

    static final String TAG = ActivityHistory.class.getSimpleName();

    /**
     * Held across lookup, creation and the load check, so two callers never build two models for
     * one name.
     */
    private static final Object sRegistryLock = new Object();

    /**
     * Keyed by the name exactly as passed to getInstance, not by the .xml form, so "history" and
     * "history.xml" give separate models.
     */
    private static final Map sRegistries = new HashMap();

    /**
     * One thread serves every model, so queued reads and writes run one at a time in the order
     * they were submitted.
     */
    private static final Executor sExecutor =
            Executors.newSingleThreadExecutor();

    // ==========================================================================
    // Members
    // ==========================================================================

    final Object lock = new Object();
    final Context context;

    private final List activities = new ArrayList();
    final List historyRecords = new ArrayList();
    final String historyFileName;

    /**
     * Receives the activity list and a read-only view of the records in notifyHistoryChanged;
     * while it is null, neither the listener nor the observers are told of changes.
     */
    private ListPairListener persistence = new DefaultListPairListener(this, (byte) 0);

    private Intent intent;

    private ActivityChooseListener listener;

    /**
     * Largest number of records kept; trimHistory drops the oldest ones beyond this count.
     */
    private int historySize = 50;
    /**
     * canReadHistory and historyChanged both start true, so the first getInstance call queues a
     * read; readHistoricalData must be set before any record can be added.
     */
    private boolean canReadHistory = true;
    private boolean readHistoricalData = false;
    boolean historyChanged = true;

    final Handler handler = new Handler();

    // ==========================================================================
    // Constructor
    // ==========================================================================
    private ActivityHistory(Context context, String historyFileName) {
        // Uses the application context so the long-lived shared model holds no screen.
        this.context = context.getApplicationContext();

        // Adds the suffix only when it is missing, e.g. "history" becomes "history.xml"; a null or
        // empty name stays as it is, and no read or write is then queued.
        if (!TextUtils.isEmpty(historyFileName)
                && !historyFileName.endsWith(".xml")) {
            this.historyFileName = historyFileName + ".xml";
        } else {
            this.historyFileName = historyFileName;
        }
    }

    public static ActivityHistory getInstance(Context context,
            String historyFileName) {
        synchronized (sRegistryLock) {
            ActivityHistory dataModel = (ActivityHistory)
                    sRegistries.get(historyFileName);

            if (dataModel == null) {
                dataModel = new ActivityHistory(context, historyFileName);
                sRegistries.put(historyFileName, dataModel);
            }

            synchronized (dataModel.lock) {
                // Ensure the history is loaded.
                if (dataModel.canReadHistory && dataModel.historyChanged) {
                    dataModel.canReadHistory = false;
                    dataModel.readHistoricalData = true;

                    if (!TextUtils.isEmpty(dataModel.historyFileName)) {
                        sExecutor.execute(new HistoryReadTask(dataModel, (byte) 0));
                    }
                }
            }

            return dataModel;
        }
    }

    /**
     * Appends a record and, when it is added, trims, queues a write and notifies; throws
     * IllegalStateException if getInstance never scheduled a read for this model.
     */
    private boolean addHistoryRecord(HistoryRecord record) {

        synchronized (lock) {
            final boolean added = historyRecords.add(record);

            if (added) {
                historyChanged = true;
                // Trim the historical data if there's too much.
                trimHistory();
                // Write the historical data.
                synchronized (lock) {
                    if (!readHistoricalData) {
                        throw new IllegalStateException("No preceding call to"
                                + " #readHistoricalData");
                    }

                    // Clearing historyChanged marks the records as saved, so a later getInstance
                    // will not queue a read over them.
                    if (historyChanged) {
                        historyChanged = false;
                        canReadHistory = true;

                        if (!TextUtils.isEmpty(historyFileName)) {
                            sExecutor.execute(new HistoryWriteTask(this, (byte) 0));
                        }
                    }
                }

                notifyHistoryChanged();
            }

            return added;
        }
    }

    final void notifyHistoryChanged() {
        synchronized (lock) {
            // With no activities there is nothing to weigh, so both the listener and the observers
            // are skipped.
            if (persistence == null || activities.isEmpty()) {
                return;
            }

            persistence.onListsChanged(activities,
                    Collections.unmodifiableList(historyRecords));
            notifyChanged();
        }
    }

    /**
     * Removes from the front, where the oldest records sit: with 53 records and a cap of 50, three
     * are removed. Callers hold lock.
     */
    final void trimHistory() {
        List historyRecords = this.historyRecords;
        final int recordCount = historyRecords.size();
        final int trimCount = recordCount - historySize;

        if (trimCount > 0) {
            historyChanged = true;

            for (int i = 0; i < trimCount; ++i) {
                historyRecords.remove(0);
            }
        }
    }

    public final int getActivityCount() {
        synchronized (lock) {
            return activities.size();
        }
    }

    /**
     * Matches by reference, not equality, so only ResolveInfo objects obtained from this model are
     * found; returns -1 when there is no match.
     */
    public final int findActivityIndex(ResolveInfo activity) {
        List activities = this.activities;
        int activityCount = activities.size();

        for (int i = 0; i < activityCount; ++i) {
            WeightedResolveInfo chooseActivity =
                    (WeightedResolveInfo) activities.get(i);

            if (chooseActivity.resolveInfo == activity) {
                return i;
            }
        }

        return -1;
    }

    public final ResolveInfo getActivity(int index) {
        synchronized (lock) {
            return ((WeightedResolveInfo) activities.get(index)).resolveInfo;
        }
    }

    public final void setIntent(Intent intent) {
        synchronized (lock) {
            // The same reference is a no-op and skips the package manager query.
            if (this.intent == intent) {
                return;
            }

            this.intent = intent;
            activities.clear();

            if (this.intent != null) {
                List resolveInfos = context.getPackageManager()
                        .queryIntentActivities(this.intent, 0);
                final int resolveInfoCount = resolveInfos.size();

                for (int i = 0; i < resolveInfoCount; ++i) {
                    ResolveInfo  resolveInfo = (ResolveInfo) resolveInfos.get(i);
                    activities.add(new WeightedResolveInfo(this, resolveInfo));
                }

                notifyHistoryChanged();
            } else {
                // The list is now empty and notifyHistoryChanged would return early, so observers
                // are told directly.
                notifyChanged();
            }
        }
    }

    public final void setListener(ActivityChooseListener listener) {
        this.listener = listener;
    }

    /**
     * Builds an explicit copy of the intent aimed at the chosen component. If the listener returns
     * true, it returns null and records nothing; otherwise it records the choice with weight 1.0.
     */
    public final Intent chooseActivity(int index) {
        WeightedResolveInfo chooseActivity = (WeightedResolveInfo)
                activities.get(index);
        final ComponentName chosenName = new ComponentName(
                chooseActivity.resolveInfo.activityInfo.packageName,
                chooseActivity.resolveInfo.activityInfo.name);
        Intent choiceIntent = new Intent(intent);
        choiceIntent.setComponent(chosenName);

        if (listener != null) {
            final Intent choice = new Intent(choiceIntent);

            if (listener.onActivityChosen()) {
                return null;
            }
        }

        addHistoryRecord(new HistoryRecord(chosenName,
                System.currentTimeMillis(), 1.0f));

        return choiceIntent;
    }

    /**
     * The entry at index 0 counts as the default; returns null when the list is empty.
     */
    public final ResolveInfo getDefaultActivity() {
        synchronized (lock) {
            if (!activities.isEmpty()) {
                return ((WeightedResolveInfo) activities.get(0)).resolveInfo;
            }
        }

        return null;
    }

    public final void setDefaultActivity(int index) {
        WeightedResolveInfo newDefaultActivity = (WeightedResolveInfo)
                activities.get(index);
        WeightedResolveInfo oldDefaultActivity = (WeightedResolveInfo)
                activities.get(0);
        final float weight;

        // The record gets the old default's weight minus the new one's, plus 5: with an old weight
        // of 3.0 and a new weight of 1.0, the record weighs 7.0.
        if (oldDefaultActivity != null) {
            weight = oldDefaultActivity.weight - newDefaultActivity.weight
                    + 5.0f;
        } else {
            weight = 1.0f;
        }

        final ComponentName defaultName = new ComponentName(
                newDefaultActivity.resolveInfo.activityInfo.packageName,
                newDefaultActivity.resolveInfo.activityInfo.name);
        addHistoryRecord(new HistoryRecord(defaultName,
                System.currentTimeMillis(), weight));
    }
}
