/*
 * Starts a track-info lookup and keeps it from running by capturing background tasks, then
 * recreates the screen so the lookup is still pending. The new instance's progress dialog is shown
 * by hand, the captured tasks are run, and the resulting info dialog must carry the second track's
 * title and description.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What Audio102403 runs through its own code that its siblings' tests leave out: a track-info
 * lookup still running when the screen is recreated is kept in the saved state and done again by
 * the new screen, through its own track-info helpers (Audio102403_TrackInfoCallback).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio102403Test {
    @Test
    public void aLookupPendingWhenTheScreenIsRecreatedIsDoneByTheNewScreen() {
        ScreenHarness<Audio102403> h = ScreenHarness.open(Audio102403.class);
        List<Runnable> lookups = new ArrayList<>();
        // Background tasks are collected in the list instead of run, so the lookup started by the
        // context item cannot finish before the recreate.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        h.contextItem(1, R.string.audio_context_menu_track_info);
        h.controller.recreate();
        h.deliver();
        Audio102403 again = h.controller.get();
        // Proves the recreate produced a new activity, so the info that follows must come through
        // the restored state.
        assertNotSame(h.screen, again);

        // The framework shows the progress dialog again after a restore; Robolectric leaves it to the caller.
        again.showDialog(3);
        // The list is copied first, so a task that queues another while running does not change
        // the list being iterated.
        new ArrayList<>(lookups).forEach(Runnable::run);
        h.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone in E", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // The shoutcast line is hidden for this asset track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
