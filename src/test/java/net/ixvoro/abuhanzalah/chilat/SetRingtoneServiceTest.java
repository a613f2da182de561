/*
 * Runs SetRingtoneService directly as an IntentService, with extras keyed under the prefix P, and
 * returns the action of the last broadcast it sent. An asset track must become the default
 * notification sound: its media row is flagged as a notification and not as a ringtone, and its
 * copy must be complete. A file that can't be copied must answer with the ERROR action.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The service's extra keys and broadcast actions all share this prefix.
     */
    private static final String P = "net.ixvoro.abuhanzalah.chilat.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    private String set(String file) {
        AudioItem item = new AudioItem(file, "Track one", "", TrackType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio102379").putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast counts, so any sent earlier in the test don't matter. The call
        // throws if the service sent none.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void assetTrackBecomesTheNotificationSound() throws Exception {
        assertEquals(P + "RINGTONE_SET", set("track1.wav"));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        Cursor row = app.getContentResolver().query(sound, null, null, null, null);
        assertTrue(row.moveToFirst());
        // The media row behind the default notification URI must mark the copy as a notification
        // sound only.
        assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        InputStream copy = app.getContentResolver().openInputStream(sound);
        // The copy's stream is read to its end and its length must equal 2444 bytes.
        assertEquals(2444, readAll(copy));
    }

    private static int readAll(InputStream in) throws Exception {
        int total = 0;
        // The byte counts are summed until read returns -1. A new buffer is used on each pass and
        // its contents are never looked at.
        for (int n; (n = in.read(new byte[4096])) != -1; ) {
            total += n;
        }
        return total;
    }

    @Test
    public void trackThatCannotBeCopiedGivesError() {
        // Here the service reports failure through the ERROR action and not through an exception.
        assertEquals(P + "ERROR", set("missing.wav"));
    }
}
