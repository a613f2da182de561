/*
 * Copies historyRecords under the lock, then writes the copy as XML without holding it, so records
 * added meanwhile wait for the next write.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes an {@link ActivityHistory}'s records to its history file; {@link HistoryReadTask} reads
 * them back.
 */
final class HistoryWriteTask implements Runnable {

    final ActivityHistory history;

    // The byte only tells this constructor apart; it is unused.
    HistoryWriteTask(ActivityHistory history, byte unused) {
        this.history = history;
    }

    @Override
    public void run() {
        List records;

        synchronized (history.lock) {
            // The copy keeps the lock short and keeps the loop free of concurrent changes.
            records = new ArrayList(history.historyRecords);
        }

        FileOutputStream out = null;

        try {
            // MODE_PRIVATE replaces the whole file each time.
            out = history.context.openFileOutput(history.historyFileName, Context.MODE_PRIVATE);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            // The root historical-records holds one historical-record element per record, in list
            // order, whose activity, time and weight attributes are what HistoryReadTask parses.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "historical-records");

            for (int i = 0; i < records.size(); i++) {
                HistoryRecord record = (HistoryRecord) records.get(i);
                serializer.startTag(null, "historical-record");
                // flattenToString pairs with ComponentName.unflattenFromString on read.
                serializer.attribute(null, "activity", record.activity.flattenToString());
                serializer.attribute(null, "time", String.valueOf(record.time));
                // String.valueOf of a float reads back exactly with Float.parseFloat.
                serializer.attribute(null, "weight", String.valueOf(record.weight));
                serializer.endTag(null, "historical-record");
            }

            serializer.endTag(null, "historical-records");
            serializer.endDocument();
        } catch (Exception e) {
            // The history is kept in memory; only the file is not updated.
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
