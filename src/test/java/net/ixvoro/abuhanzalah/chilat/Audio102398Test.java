/*
 * Robolectric tests of Audio102398. One test holds track-info lookups in a PausedExecutorService
 * so the wait dialog can be cancelled before the lookup runs, then shows that a second lookup
 * still works. The other checks every registered receiver filter against an intent that carries
 * CATEGORY_DEFAULT.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What Audio102398's own track-info helpers do that no other screen's test reaches: cancelling
 * the wait for a track's info stops that lookup, and the next lookup runs as usual. The lookups
 * wait here until the test runs them. Its receivers' filters match what the service and its
 * playlist manager send, as a device matches them (Robolectric delivers by action alone).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio102398Test {

    @Test
    public void cancellingTheWaitStopsTheLookup() {
        ScreenHarness<Audio102398> h = ScreenHarness.open(Audio102398.class);
        PausedExecutorService lookups = new PausedExecutorService();
        // Set after open(), so only the lookups the test starts are held back until runAll.
        ShadowPausedAsyncTask.overrideExecutor(lookups);

        h.contextItem(0, R.string.audio_context_menu_track_info);
        Dialog wait = ShadowDialog.getLatestDialog();
        wait.cancel();
        h.idle();
        lookups.runAll();
        h.idle();
        assertFalse(wait.isShowing());
        // The latest dialog has no title view, so the cancelled lookup opened no track-info dialog
        // even when it ran afterwards.
        assertNull("no track info", ShadowDialog.getLatestDialog().findViewById(R.id.title_text));

        // A second lookup after the cancel must reach its dialog, so the cancel left nothing
        // behind that blocks it.
        h.contextItem(1, R.string.audio_context_menu_track_info);
        lookups.runAll();
        h.idle();
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Track two", title.getText().toString());
    }

    /** The service and the playlist manager send every broadcast with CATEGORY_DEFAULT. */
    @Test
    public void receiversMatchWhatTheServiceAndItsManagerSend() {
        ScreenHarness<Audio102398> h = ScreenHarness.open(Audio102398.class);
        for (ShadowApplication.Wrapper receiver : shadowOf(h.app).getRegisteredReceivers()) {
            IntentFilter filter = receiver.getIntentFilter();
            for (int i = 0; i < filter.countActions(); i++) {
                // Each action is sent with the category the service and manager add, so a filter
                // without CATEGORY_DEFAULT would reject it.
                Intent sent = new Intent(filter.getAction(i)).addCategory(Intent.CATEGORY_DEFAULT);
                // match returns a negative code on a mismatch, so any filter that a device would
                // skip fails here with the action as the message.
                assertTrue(sent.getAction(), filter.match(null, sent, false, "test") >= 0);
            }
        }
    }
}
