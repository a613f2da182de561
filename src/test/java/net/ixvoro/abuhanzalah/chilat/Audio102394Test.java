/*
 * Robolectric test that pauses Audio102394's track through the service while the screen is
 * stopped, then brings the screen back and checks the blink, the play button and seeking.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What Audio102394's own helpers do differently from Audio102379's: its service connection, coming
 * back to a track paused while the screen was away, takes up the paused track, blinks the elapsed
 * time and hands the seek bar to its own listener.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio102394Test {

    @Test
    public void comingBackToAPausedTrackBlinksTheTimeAndSeeks() {
        ScreenHarness<Audio102394> h = ScreenHarness.open(Audio102394.class);
        h.tapRow(1);
        // The screen is stopped before the pause intent reaches the service, so it learns of the
        // pause only when it reconnects.
        h.controller.pause().stop();
        h.service.onStartCommand(new Intent(h.service.getPauseAction()), 0, 1);
        h.controller.restart().start().resume();
        h.deliver();

        View elapsed = h.screen.findViewById(R.id.time_current);
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            h.play(500);
            hidden |= elapsed.getVisibility() != View.VISIBLE;
        }
        assertTrue(hidden);
        assertEquals(View.VISIBLE, h.screen.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) h.screen.findViewById(R.id.seekbar);
        // The seek bar is enabled with the track's 3000 ms length, which shows that the
        // reconnected screen has set it up.
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        seekBar.setProgress(2000);
        // The listener is called by hand with fromUser true, because setProgress alone reports a
        // change that did not come from the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        h.idle();
        assertEquals(2000, h.service.getCurrentPosition());
        assertEquals("0:02", ((TextView) elapsed).getText().toString());
    }
}
