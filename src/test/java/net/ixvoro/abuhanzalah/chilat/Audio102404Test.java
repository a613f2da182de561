/*
 * Runs two scenarios on Audio102404. A track is paused and the screen destroyed, after which a new
 * screen from the same intent must show the paused time, blink it, follow a seek-bar drag and
 * resume at the dragged point. Separately, it reads the info dialog for the second track.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What Audio102404 runs through its own code rather than Audio102379's: a new screen on a paused
 * track (PlaybackServiceConnection2, BlinkRunnable6, SeekBarListener4, its nested receivers) and
 * the track info of an asset (Audio102404_TrackInfoCallback).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio102404Test {
    private ScreenHarness<Audio102404> h;

    @Before
    public void open() {
        h = ScreenHarness.open(Audio102404.class);
    }

    @Test
    public void aNewScreenOnAPausedTrackBlinksSeeksAndResumes() {
        // Index 1 selects the second track, later checked by its title "Track two".
        h.tapRow(1);
        h.play(1000);
        h.click(R.id.pause);
        // Destroying the first screen before building the second leaves the service as the only
        // holder of the paused state.
        h.controller.pause().stop().destroy();
        Audio102404 again = Robolectric.buildActivity(Audio102404.class, h.controller.getIntent()).setup().get();
        h.deliver();

        TextView timeCurrent = (TextView) again.findViewById(R.id.time_current);
        // The label shows the 1 s position reached by play(1000) in whole seconds.
        assertEquals("0:01", timeCurrent.getText().toString());
        h.play(500);
        // A paused track's time label blinks, so 500 ms later it is invisible.
        assertEquals(View.INVISIBLE, timeCurrent.getVisibility());
        SeekBar seekBar = (SeekBar) again.findViewById(R.id.seekbar);
        // The listener is invoked directly as a user drag to 2500 ms; the label reads 0:02 because
        // the half second is dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        assertEquals("0:02", timeCurrent.getText().toString());

        again.findViewById(R.id.play).performClick();
        h.deliver();
        assertEquals(PlaybackState.Playing, h.service.getState());
        assertEquals("Track two", h.service.getCurrentItem().getTitle());
        // Allows up to 50 ms between the dropped bar value and the service's reported position.
        assertEquals("resumed where the bar was dropped", 2500, h.service.getCurrentPosition(), 50);
        // After resuming, the label no longer blinks and is left visible.
        assertEquals(View.VISIBLE, timeCurrent.getVisibility());
    }

    @Test
    public void trackInfoShowsTheTitleAndDescription() {
        AlertDialog info = h.trackInfo(1);
        assertEquals("Track two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone in E", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // This asset track has no artist, so that line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }
}
