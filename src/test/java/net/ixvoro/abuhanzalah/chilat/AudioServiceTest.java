/*
 * Exercises AudioService by sending play, pause, next and stop start commands and reading the
 * latest state broadcast. The media player is faked, so every track lasts 3 s. Looper time is
 * advanced to move playback forward, which covers resume position, seeking, what happens at end of
 * track under each repeat mode, and a track whose preparation fails.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "net.ixvoro.abuhanzalah.chilat.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track plays for 3 s, as the device's player would report it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The service is created after the media info provider is set, so every player it prepares
        // gets the 3 s duration.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Built from the Audio102381 arrays, whose playlist has two tracks, so index 1 is the last
        // track.
        playlist = new PlaylistExpander(app).setName("Audio102381/playlist").setTracks(app, R.array.Audio102381_track_files,
                R.array.Audio102381_track_titles, R.array.Audio102381_track_descriptions, R.array.Audio102381_track_types).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // The track index extra picks which track a play command starts; the main looper is idled
        // so posted work and its broadcasts finish before any check.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastState() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks the broadcasts from newest to oldest and returns the STATE extra of the latest
        // state change, or null if none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals(P + "broadcast.STATE_CHANGED")) {
                return sent.get(i).getStringExtra(P + "extra.STATE");
            }
        }
        return null;
    }

    @Test
    public void playsPausesResumesSkipsAndSeeks() {
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals("Track one", service.getNowPlayingText());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                && "Track one".equals(i.getStringExtra(P + "extra.NOW_PLAYING_TEXT"))));
        assertEquals(3000, service.getDuration());

        // Advancing the clock by 1000 ms moves playback forward, so resuming after the pause
        // reports position 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(service.getPauseAction(), 0);
        assertEquals("Paused", lastState());
        assertEquals(PlaybackState.Paused, playlist.getPlaybackState());
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(1000, service.getCurrentPosition());

        send(service.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track two", service.getNowPlayingText());
        service.seekTo(2500);
        shadowOf(Looper.getMainLooper()).idle();
        // seekTo needs the idle above before the new position is reported.
        assertEquals(2500, service.getCurrentPosition());

        send(service.getStopAction(), 0);
        assertEquals("Stopped", lastState());
        // After stop the service reports position -1 rather than the last position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        send(service.getPlayAction(), 1);
        // 3100 ms passes the 3000 ms track length, so the last track ends; with the repeat mode as
        // set up, playback stops there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("Stopped", lastState());

        // With one-track repeat, the same end of track restarts track 1 and playback stays on.
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        // With all-tracks repeat, the end of the last track wraps round to index 0.
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
    }

    @Test
    public void trackThatFailsToPrepareGivesErrorAndStopped() {
        String url = "http://audio.example.org/missing.wav";
        // Any prepare of this URL throws, so the play command cannot start the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not found"));
        playlist = new PlaylistExpander("Audio102381/remote", "remote")
                .addTracks(new String[] {url}, new String[] {"Missing"}, new String[] {""}, new String[] {"remote"}).build();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertEquals("Stopped", lastState());
        // The ERROR broadcast is the last one sent, after the Stopped state change; its message
        // names the track by its title.
        Intent error = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Missing", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
