/*
 * Runs the playlist manager intent services by hand. It expands resource arrays into a playlist
 * that is saved and loaded back, and loads saved files of various ages and contents to see the
 * status each gives. It also expands a podcast feed from a local host and cancels an expansion.
 * Each screen's manager keeps a static current playlist and a status that readStatus returns, so
 * each test sets the current playlist first and checks the broadcasts in the order they were sent.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "net.ixvoro.abuhanzalah.chilat.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Action names carry the screen prefix, and the playlist file is that screen's name with
     * _playlist.json, which load writes for Audio102383.
     */
    private Intent intent(String screen, String action) {
        return new Intent(P + screen + ".PlaylistManager.action." + action)
                .putExtra(P + "PlaylistManager.extra.FILENAME", screen + "_playlist.json");
    }

    /**
     * Passes the four resource array ids and asks for a save after expanding, so one handleIntent
     * sends both EXPANDED and SAVED.
     */
    private Intent expand(String screen, int files, int titles, int descriptions, int types) {
        return intent(screen, "EXPAND").putExtra(P + "PlaylistManager.extra.FILES_RES_ID", files)
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", titles)
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", types)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Collects the action names of all broadcasts sent so far, in order.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        return actions;
    }

    /**
     * Gives a playlist that has an id but no tracks; it is set as the current playlist for the
     * manager to expand.
     */
    private static Playlist trackless(String id) {
        return new PlaylistExpander(RuntimeEnvironment.getApplication()).setName(id).build();
    }

    @Test
    public void expandSavesAndLoadsBackTheSamePlaylist() {
        // Expansion works on the current playlist, so one with the right id is set first.
        Audio102381_PlaylistManager.setCurrentPlaylist(trackless("Audio102381/playlist_1"));
        Robolectric.buildIntentService(Audio102381_PlaylistManager.class, expand("Audio102381", R.array.Audio102381_track_files,
                R.array.Audio102381_track_titles, R.array.Audio102381_track_descriptions, R.array.Audio102381_track_types))
                .create().handleIntent();
        assertTrue(broadcasts().contains(P + "Audio102381.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        assertTrue(broadcasts().contains(P + "Audio102381.PlaylistManager.broadcast.PLAYLIST_SAVED"));
        Playlist expanded = Audio102381_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());

        // Clearing the current playlist means the one read afterwards can come only from the saved
        // file.
        Audio102381_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.buildIntentService(Audio102381_PlaylistManager.class, intent("Audio102381", "LOAD")).create().handleIntent();
        assertTrue(broadcasts().contains(P + "Audio102381.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Playlist loaded = Audio102381_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals("Audio102381", loaded.getFolder());
        for (int i = 0; i < expanded.size(); i++) {
            assertTrue(AudioItem.isSame(expanded.getItem(i), loaded.getItem(i)));
            assertEquals(expanded.getItem(i).getType(), loaded.getItem(i).getType());
        }
        // A playlist that was just saved reads back as fresh.
        assertEquals(PlaylistStatus.FRESH, Audio102381_PlaylistManager.readStatus(app));
    }

    private PlaylistStatus load(long savedAgo, long maxAge) throws Exception {
        FileOutputStream out = app.openFileOutput("Audio102383_playlist.json", 0);
        // The timestamp is now minus savedAgo, so the file looks saved that many milliseconds ago;
        // the playlist itself has no items.
        out.write(("{\"timestamp\":" + (System.currentTimeMillis() - savedAgo) + ",\"id\":\"Audio102383/p\",\"title\":\"p\","
                + "\"info\":{},\"tags\":[],\"created\":0,\"modified\":0,\"playOrder\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\","
                + "\"items\":[]}").getBytes("UTF-8"));
        out.close();
        Robolectric.buildIntentService(Audio102383_PlaylistManager.class, intent("Audio102383", "LOAD")
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge)).create().handleIntent();
        return Audio102383_PlaylistManager.readStatus(app);
    }

    @Test
    public void loadTellsFreshFromStaleAndMissing() throws Exception {
        Robolectric.buildIntentService(Audio102383_PlaylistManager.class, intent("Audio102383", "LOAD")).create().handleIntent();
        // No file exists yet, so the first broadcast in this test is NOT_LOADED with status
        // NOT_FOUND.
        Intent notLoaded = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(P + "Audio102383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(P + "PlaylistManager.extra.STATUS"));

        // Saved one minute ago with a one-day limit, so the playlist is fresh.
        assertEquals(PlaylistStatus.FRESH, load(60000L, 86400000L));
        // 90000000 ms is 25 hours, past the one-day limit, so it is stale.
        assertEquals(PlaylistStatus.STALE, load(90000000L, 86400000L));
        // A timestamp one minute in the future is also treated as stale.
        assertEquals(PlaylistStatus.STALE, load(-60000L, 86400000L));
        // With a maximum age of 0, even a 25-hour-old file loads as fresh.
        assertEquals(PlaylistStatus.FRESH, load(90000000L, 0L));

        // The old file is replaced by text that is not JSON, which loads with an error.
        new File(app.getFilesDir(), "Audio102383_playlist.json").delete();
        app.openFileOutput("Audio102383_playlist.json", 0).write("not json".getBytes("UTF-8"));
        Robolectric.buildIntentService(Audio102383_PlaylistManager.class, intent("Audio102383", "LOAD")).create().handleIntent();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio102383_PlaylistManager.readStatus(app));

        // An empty file also gives ERROR_LOADING, and the last broadcast is NOT_LOADED carrying
        // that status.
        app.openFileOutput("Audio102383_playlist.json", 0).close();
        Robolectric.buildIntentService(Audio102383_PlaylistManager.class, intent("Audio102383", "LOAD")).create().handleIntent();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio102383_PlaylistManager.readStatus(app));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent emptyFile = sent.get(sent.size() - 1);
        assertEquals(P + "Audio102383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", emptyFile.getAction());
        assertEquals("ERROR_LOADING", emptyFile.getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }

    @Test
    public void podcastFeedExpandsIntoItsAudioEpisodes() throws Exception {
        // The host serves the feed from the stubs folder during expansion and is stopped in
        // finally even if expansion throws.
        PodcastHost host = PodcastHost.start(new File("stubs/podcasthost"));
        try {
            // These arrays count as expandable, so the expansion below has a feed to fetch.
            assertTrue(Playlist.isExpandable(app, R.array.Audio102385_track_types, R.array.Audio102385_track_files));
            Audio102385_PlaylistManager.setCurrentPlaylist(trackless("Audio102385/playlist_1"));
            Robolectric.buildIntentService(Audio102385_PlaylistManager.class, expand("Audio102385", R.array.Audio102385_track_files,
                    R.array.Audio102385_track_titles, R.array.Audio102385_track_descriptions, R.array.Audio102385_track_types))
                    .create().handleIntent();
        } finally {
            host.stop();
        }
        Playlist expanded = Audio102385_PlaylistManager.getCurrentPlaylist();
        // Expansion yields four items, and the feed's episodes sit at indexes 2 and 3.
        assertEquals(4, expanded.size());
        assertEquals("Episode one", expanded.getItem(2).getTitle());
        assertEquals("http://audio.example.org/podcast/episode2.wav", expanded.getItem(3).getUri());
        // The episode's remote URI makes it cacheable.
        assertTrue(expanded.getItem(3).isCacheable());
    }

    @Test
    public void cancelStopsTheExpansion() {
        Playlist before = trackless("Audio102384/playlist_1");
        Audio102384_PlaylistManager.setCurrentPlaylist(before);
        org.robolectric.android.controller.IntentServiceController<Audio102384_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio102384_PlaylistManager.class, expand("Audio102384", R.array.Audio102384_track_files,
                        R.array.Audio102384_track_titles, R.array.Audio102384_track_descriptions, R.array.Audio102384_track_types))
                        .create();
        // CANCEL reaches onStartCommand before the EXPAND intent is handled, so the expansion that
        // follows stops.
        manager.get().onStartCommand(intent("Audio102384", "CANCEL"), 0, 1);
        manager.handleIntent();
        Intent error = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(P + "Audio102384.PlaylistManager.broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(P + "PlaylistManager.extra.STATUS"));
        // The ERROR broadcast is the only one, so nothing was expanded or saved.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio102384_PlaylistManager.readStatus(app));
        // The same playlist instance is still current after the cancel.
        assertTrue(Audio102384_PlaylistManager.getCurrentPlaylist() == before);
    }
}
