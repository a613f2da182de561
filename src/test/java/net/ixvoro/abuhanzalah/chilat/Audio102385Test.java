/*
 * Robolectric tests of Audio102385, whose playlist manager expands a podcast feed served by a
 * local PodcastHost into episode rows. Each test serves a private copy of the host's files, so the
 * refresh test can rewrite the feed without touching the shared stubs. The tests cover expansion
 * and refresh, reopening from the saved playlist with the host down, playing an episode, a lookup
 * that survives recreation, and the blink of the paused time.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import podcasthost.PodcastHost;

/**
 * What Audio102385 does differently from Audio102379: its playlist holds a podcast feed, which its
 * manager expands into the feed's episodes, keeps in a file and fetches again on refresh; and its
 * own helpers play and describe the episodes and blink the elapsed time while paused.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio102385Test {
    @Rule
    public TemporaryFolder hosts = new TemporaryFolder();
    /**
     * The copied feed file that a test may rewrite before asking for a refresh.
     */
    private File feed;
    private PodcastHost host;

    /** Serves a copy of the podcast host's files, so a test can change the feed. */
    @Before
    public void startHost() throws IOException {
        Path from = new File("stubs/podcasthost").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists each directory before its contents, so every directory is copied
            // first and the files inside it then have a parent to land in.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, hosts.getRoot().toPath().resolve(from.relativize(file).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        feed = new File(hosts.getRoot(), "audio.example.org/podcast/feed.xml");
        host = PodcastHost.start(hosts.getRoot());
    }

    @After
    public void stopHost() {
        if (host != null) {
            // The host is stopped only if the field is still set, because the reopen test stops
            // the host itself and nulls the field.
            host.stop();
        }
    }

    /**
     * Collects the titles of the adapter's rows in order, so whole playlists can be compared at
     * once.
     */
    private static List<String> titles(ScreenHarness<Audio102385> h) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < h.list().getAdapter().getCount(); i++) {
            titles.add(((AudioItem) h.list().getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void playlistIsExpandedFromTheFeedAndRefreshFetchesItAgain() throws IOException {
        ScreenHarness<Audio102385> h = ScreenHarness.open(Audio102385.class);
        // The two asset tracks come first, followed by the feed's episodes in place of the podcast
        // entry.
        assertEquals(Arrays.asList("Track one", "Track two", "Episode one", "Episode two"), titles(h));
        // SAVED means the manager has written the expanded playlist, which the reopen test relies
        // on.
        assertEquals(PlaylistStatus.SAVED, Audio102385_PlaylistManager.readStatus(h.app));

        String xml = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
        // Renaming the second episode in the served feed gives refresh a visible change to pick
        // up.
        Files.write(feed.toPath(), xml.replace("Episode two", "Episode three").getBytes("UTF-8"));
        Menu menu = h.optionsMenu();
        h.screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The refresh item shows a progress action view while expanding and loses it once deliver
        // passes on the result.
        assertNotNull("progress while expanding", menu.findItem(R.id.refresh).getActionView());
        h.deliver();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(Arrays.asList("Track one", "Track two", "Episode one", "Episode three"), titles(h));
    }

    @Test
    public void reopenedScreenLoadsTheSavedPlaylistWithoutTheFeed() {
        ScreenHarness.open(Audio102385.class);
        // With the host stopped, the second screen can only get the episodes from the file the
        // first screen saved.
        host.stop();
        host = null;
        ScreenHarness<Audio102385> h = ScreenHarness.open(Audio102385.class);
        assertEquals(Arrays.asList("Track one", "Track two", "Episode one", "Episode two"), titles(h));
    }

    @Test
    public void episodePlaysAndShowsItsInfo() {
        ScreenHarness<Audio102385> h = ScreenHarness.open(Audio102385.class);
        h.tapRow(3);
        assertEquals(PlaybackState.Playing, h.service.getState());
        // Row 3 plays the second episode's remote file as listed in the feed.
        assertEquals("http://audio.example.org/podcast/episode2.wav", h.service.getCurrentItem().getUri());

        AlertDialog info = h.trackInfo(3);
        assertEquals("Episode two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The second episode", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void anAssetLookupRestoredWhileThePlaylistExpandsStillShowsItsInfo() {
        ScreenHarness<Audio102385> h = ScreenHarness.open(Audio102385.class);
        List<Runnable> lookups = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        h.contextItem(0, R.string.audio_context_menu_track_info);
        // The screen is recreated while its manager expands the playlist, so it has none yet.
        h.app.getSharedPreferences("net.ixvoro.abuhanzalah.chilat.Audio102385.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        // recreate rebuilds the activity while lookups still holds the unrun lookup that the old
        // instance started.
        h.controller.recreate();
        // The framework shows the progress dialog again after a restore; Robolectric leaves it to the caller.
        h.controller.get().showDialog(3);
        // Iterating over a copy keeps any work queued during the run from breaking the iteration.
        new ArrayList<Runnable>(lookups).forEach(Runnable::run);
        h.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        // The info dialog still names row 0's track, although the screen was recreated with no
        // playlist.
        assertEquals("Track one", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void elapsedTimeBlinksWhilePaused() {
        ScreenHarness<Audio102385> h = ScreenHarness.open(Audio102385.class);
        View elapsed = h.screen.findViewById(R.id.time_current);
        h.tapRow(0);
        h.click(R.id.pause);
        // Blinking is sampled over four 500 ms steps, so the check passes whatever phase the blink
        // starts in.
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            h.play(500);
            hidden |= elapsed.getVisibility() != View.VISIBLE;
        }
        assertTrue(hidden);
        h.click(R.id.play);
        // After play, the label must be visible at every one of four 300 ms steps, so no blink
        // remains.
        for (int i = 0; i < 4; i++) {
            h.play(300);
            assertEquals(View.VISIBLE, elapsed.getVisibility());
        }
    }
}
