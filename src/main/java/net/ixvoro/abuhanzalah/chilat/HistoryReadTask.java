/*
 * Parses the history XML into a local list without the lock, then, under the history's lock, puts
 * those records at the head of historyRecords and trims; observers are notified later through the
 * history's handler, so they hear of the change on its thread.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an {@link ActivityHistory}'s history file, written by {@link HistoryWriteTask}, puts its
 * records before any added since, and notifies the history's observers on its handler.
 */
final class HistoryReadTask implements Runnable {

    final ActivityHistory history;

    // The byte only tells this constructor apart; it is unused.
    HistoryReadTask(ActivityHistory history, byte unused) {
        this.history = history;
    }

    @Override
    public void run() {
        List records = new ArrayList();
        FileInputStream in = null;

        try {
            in = history.context.openFileInput(history.historyFileName);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");

            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT;
                    type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "historical-record".equals(parser.getName())) {
                    // A record whose activity string does not unflatten to a ComponentName is
                    // skipped.
                    ComponentName activity = ComponentName.unflattenFromString(
                            parser.getAttributeValue(null, "activity"));

                    if (activity != null) {
                        // A missing or non-numeric time or weight throws here and ends the read;
                        // records parsed before it are still used.
                        records.add(new HistoryRecord(activity,
                                Long.parseLong(parser.getAttributeValue(null, "time")),
                                Float.parseFloat(parser.getAttributeValue(null, "weight"))));
                    }
                }
            }
        } catch (Exception e) {
            // No file yet or a damaged one: the history starts with what was read so far.
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        // No records, whether from an absent, empty or unreadable file, means no change and no
        // notification.
        if (records.isEmpty()) {
            return;
        }

        synchronized (history.lock) {
            history.historyRecords.addAll(0, records);
            // Trimming runs on the merged list, still under the lock.
            history.trimHistory();
        }

        history.handler.post(new Runnable() {
            @Override
            public void run() {
                history.notifyHistoryChanged();
            }
        });
    }
}
