/*
 * Robolectric tests that drive Audio102379 through ScreenHarness, which opens the screen with a
 * playback service and exposes taps, clicks, menu picks and clock steps. Each test acts on the UI
 * and then checks both the views and the service, so a change to how the screen talks to the
 * service shows up here. Toasts, dialogs and started intents are read back through Robolectric's
 * shadows.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.internal.view.menu.MenuBuilder;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import podcasthost.PodcastHost;

/** Every job of a playlist screen, on Audio102379, opened from its dashboard item. */
@RunWith(RobolectricTestRunner.class)
public class Audio102379Test {
    private ScreenHarness<Audio102379> h;

    @Before
    public void open() {
        // Rebuilt before every test, so each test starts from the screen's first launch.
        h = ScreenHarness.open(Audio102379.class);
    }

    /**
     * Reads a TextView of the screen by id as a plain string; it throws ClassCastException if the
     * id names another kind of view.
     */
    private String text(int id) {
        return ((TextView) h.screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracks() {
        // The playlist has three rows, and row 2 is the live stream that later tests use for the
        // stream-only paths.
        assertEquals(3, h.list().getAdapter().getCount());
        assertEquals("Track one", ((AudioItem) h.list().getAdapter().getItem(0)).getTitle());
        assertEquals("Morning tones", h.screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void tappedRowPlaysThroughTheService() {
        // Row 1 is the second track, so the checks below show that the service picked the tapped
        // row and not the first.
        h.tapRow(1);
        assertEquals(PlaybackState.Playing, h.service.getState());
        assertEquals("Track two", h.service.getCurrentItem().getTitle());
        assertEquals("Track two", text(R.id.track_title));
        assertEquals(View.VISIBLE, h.screen.findViewById(R.id.pause).getVisibility());
        View row = h.list().getAdapter().getView(1, null, h.list());
        assertEquals(View.VISIBLE, row.findViewById(android.R.id.icon).getVisibility());
    }

    @Test
    public void controlsFollowTheService() {
        // With no track chosen yet, play starts the first row.
        h.click(R.id.play);
        assertEquals("Track one", h.service.getCurrentItem().getTitle());
        assertEquals("Track one", text(R.id.track_title));
        h.click(R.id.pause);
        assertEquals(PlaybackState.Paused, h.service.getState());
        assertEquals(View.VISIBLE, h.screen.findViewById(R.id.play).getVisibility());
        h.click(R.id.play);
        assertEquals(PlaybackState.Playing, h.service.getState());
        h.click(R.id.next);
        assertEquals("Track two", h.service.getCurrentItem().getTitle());
        h.click(R.id.prev);
        assertEquals("Track one", h.service.getCurrentItem().getTitle());
    }

    @Test
    public void seekBarAndTimeLabelsFollowThePlayer() {
        h.tapRow(0);
        SeekBar seekBar = (SeekBar) h.screen.findViewById(R.id.seekbar);
        // The first asset lasts three seconds, and the seek bar's maximum of 3000 shows that
        // progress is counted in milliseconds.
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", text(R.id.time_total));
        // Advancing the clock by 1000 ms lets the elapsed label move to "0:01".
        h.play(1000);
        assertEquals("0:01", text(R.id.time_current));
        seekBar.setProgress(2000);
        // setProgress alone reports fromUser false and is ignored, so the listener is called by
        // hand the way a user drag would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        h.idle();
        assertEquals(2000, h.service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndKeepTheMode() {
        // Picking the menu entry changes the playlist's order and the on-screen shuffle indicator
        // together.
        h.option(R.id.shuffle_mode_on);
        assertEquals(PlayOrder.SHUFFLE, h.screen.playlist.getPlayOrder());
        assertEquals(R.drawable.ic_indicator_shuffle_on,
                shadowOf(((ImageView) h.screen.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
        // One tap on the repeat box moves the mode to ONE_TRACK, which a toast announces and the
        // checked menu item mirrors.
        h.click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current track", h.lastToast());
        assertEquals(RepeatMode.ONE_TRACK, h.screen.playlist.getRepeatMode());
        assertTrue(h.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());

        // A second screen opened afterwards reads back the same order and mode, so both settings
        // outlive the screen.
        Audio102379 reopened = ScreenHarness.open(Audio102379.class).screen;
        assertEquals(PlayOrder.SHUFFLE, reopened.playlist.getPlayOrder());
        assertEquals(RepeatMode.ONE_TRACK, reopened.playlist.getRepeatMode());
    }

    @Test
    public void goToCurrentTrackSelectsItsRowOrTellsThereIsNone() {
        // Before anything plays there is no current track, so the call shows a toast instead of
        // selecting a row.
        h.option(R.id.goto_current_track);
        assertEquals("There is no current track.", h.lastToast());

        h.tapRow(1);
        h.click(R.id.pause);
        // Clearing old toasts lets the later null check prove that this call showed none.
        ShadowToast.reset();
        h.option(R.id.goto_current_track);
        assertEquals(1, h.list().getSelectedItemPosition());
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void trackInfoShowsTheAssetOrTheStreamStatus() throws Exception {
        long offset = h.app.getAssets().openFd("Audio102379/track1.wav").getStartOffset();
        // The transform names a file descriptor by its start offset. Metadata registered under the
        // asset's offset is therefore what the retriever returns when the screen opens that asset.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset at " + start);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset at " + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The tone maker");
        AlertDialog asset = h.trackInfo(0);
        assertEquals("Track one", ((TextView) asset.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The tone maker", ((TextView) asset.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A short tone in A", ((TextView) asset.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, asset.findViewById(R.id.shoutcast_text).getVisibility());
        asset.dismiss();
        // Removing dialog 2 makes the next track-info call build a new dialog instead of reusing
        // this one.
        h.screen.removeDialog(2);

        // The local podcast host answers the live stream's status request from files under
        // stubs/podcasthost, and it is stopped even when an assertion fails.
        PodcastHost host = PodcastHost.start(new File("stubs/podcasthost"));
        try {
            String status = ((TextView) h.trackInfo(2).findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(status, status.contains("On the air") && status.contains("Listeners: 12 (9 unique)"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void setAsSoundChecksTheTrackAndTheDevice() {
        // Row 2, the live stream, is refused as a sound with a toast.
        h.contextItem(2, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream can't be set as the notification sound.", h.lastToast());

        // Unmounted external storage blocks setting an asset as the alarm sound; mounting is
        // restored for the next step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        h.contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Without external storage the alarm sound can't be set.", h.lastToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        h.contextItem(0, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_NOTIFICATION));

        assertEquals(5, h.contextMenu(0).size());
        // Without a phone radio the context menu loses its ringtone entry and drops from 5 items
        // to 4.
        shadowOf((TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("no ringtone entry without a phone", 4, h.contextMenu(0).size());
    }

    @Test
    public void sharesATrackAndTheScreen() {
        h.contextItem(0, R.string.audio_context_menu_share);
        // Sharing a track starts an ACTION_SEND activity whose text names the track.
        Intent share = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track one", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(h.optionsMenu().findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);
    }

    @Test
    public void aboutOpensTheDialogAndHomeGoesBack() {
        h.option(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A home item is built by hand and passed straight to onOptionsItemSelected.
        h.screen.onOptionsItemSelected(new MenuWrapper(new MenuBuilder(h.screen)).add(0, android.R.id.home, 0, "Home"));
        Intent home = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), home.getComponent().getClassName());
        // Home returns to the dashboard with CLEAR_TOP set, so the activities above it are cleared
        // instead of another dashboard being stacked.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
