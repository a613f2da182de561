/*
 * Robolectric tests of Audio102384's track-info lookup, which runs as an AsyncTask whose work is
 * captured in lookups so that each test decides when it runs. One test lets the lookup finish and
 * reads the dialog. The other cancels the progress dialog first and checks that no info dialog
 * follows and that the pending fields are cleared.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What Audio102384 does differently from Audio102379: its own track-info helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio102384Test {
    private ScreenHarness<Audio102384> h;
    /** The track-info lookups the screen started, held until the test runs them. */
    private final List<Runnable> lookups = new ArrayList<>();

    @Before
    public void open() {
        h = ScreenHarness.open(Audio102384.class);
        // Redirecting the executor after open() catches only the lookups the tests start, not
        // anything the screen ran while opening.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
    }

    private void runLookups() {
        lookups.forEach(Runnable::run);
        h.idle();
    }

    @Test
    public void trackInfoShowsTheAsset() {
        h.contextItem(1, R.string.audio_context_menu_track_info);
        runLookups();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone in E", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void cancellingTheLookupShowsNoTrackInfo() {
        h.contextItem(0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        h.idle();
        runLookups();
        // The latest dialog is still the cancelled progress dialog, so the lookup that ran late
        // opened no info dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertNull(h.screen.pendingTask);
        assertNull(h.screen.pendingItem);
    }
}
