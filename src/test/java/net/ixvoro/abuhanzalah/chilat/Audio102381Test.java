/*
 * Single Robolectric scenario across two Audio102381 instances that share one playback service.
 * The first screen pauses a track. The second joins later and must take over the service's
 * playlist, track, time and paused state. Resuming from the second must then stop the blinking on
 * both screens.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What Audio102381's own helpers do: BlinkRunnable blinks the elapsed time while paused, and
 * PlaybackServiceConnection makes a screen opened on its playlist, paused in the service, take
 * that playlist and its place over.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio102381Test {
    @Test
    public void pausedTimeBlinksAndAScreenOpenedLaterTakesThePlayerOver() {
        ScreenHarness<Audio102381> h = ScreenHarness.open(Audio102381.class);
        h.tapRow(1);
        h.play(1000);
        h.click(R.id.pause);
        View time = h.screen.findViewById(R.id.time_current);
        // While paused the elapsed label toggles every 500 ms: it is hidden after one step and
        // shown after the next.
        h.play(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        h.play(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        Audio102381 again = Robolectric.buildActivity(Audio102381.class).setup().get();
        // Idling lets the new screen's service connection complete before its views are checked.
        h.idle();
        assertSame(h.service.getPlaylist(), again.playlist);
        assertEquals("Track two", ((TextView) again.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:01", ((TextView) again.findViewById(R.id.time_current)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.play).getVisibility());
        h.play(500);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.time_current).getVisibility());

        again.findViewById(R.id.play).performClick();
        // After delivery and one more second, both screens show the elapsed time steadily.
        h.deliver();
        h.play(1000);
        assertEquals(PlaybackState.Playing, h.service.getState());
        assertEquals(View.VISIBLE, again.findViewById(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
