/*
 * Puts this screen in the background, lets a second screen start its own playlist on the shared
 * playback service, then brings this screen back to see what it does with that foreign playlist. A
 * row tap on this screen then hands the service this screen's playlist, which a freshly built
 * instance must recognise as its own.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What Audio102399's own service connection (AudioServiceConnection4) decides when it finds the
 * service holding a playlist: it takes that playlist over only when it is this screen's, and
 * leaves another screen's playlist playing with this screen's controls off.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio102399Test {
    @Test
    public void takesOverOnlyItsOwnPlaylistFromTheService() {
        ScreenHarness<Audio102399> h = ScreenHarness.open(Audio102399.class);
        // Pausing and stopping first puts this screen in the background, so the other screen's row
        // click changes the service's playlist while this screen is not resumed.
        h.controller.pause().stop();
        Audio102379 other = Robolectric.buildActivity(Audio102379.class).setup().get();
        h.deliver();
        ListView otherList = other.getListView();
        otherList.performItemClick(otherList.getAdapter().getView(0, null, otherList), 0, 0);
        h.deliver();

        // Restarting runs this screen's connection handling against a service that now holds the
        // other screen's playlist.
        h.controller.restart().start().resume();
        h.deliver();
        // The list still shows this screen's own two tracks, even though the service keeps the
        // other playlist and keeps it playing.
        assertEquals(2, h.list().getAdapter().getCount());
        assertSame(other.playlist, h.service.getPlaylist());
        assertEquals(PlaybackState.Playing, h.service.getState());
        assertFalse(h.screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, h.screen.findViewById(R.id.play).getVisibility());

        // Tapping the second row makes the service take this screen's playlist; the new instance
        // built next must adopt that playlist and show the pause button.
        h.tapRow(1);
        Audio102399 again = Robolectric.buildActivity(Audio102399.class).setup().get();
        h.idle();
        assertSame(h.service.getPlaylist(), again.playlist);
        assertEquals("Track two", h.service.getCurrentItem().getTitle());
        assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());
    }
}
