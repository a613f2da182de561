/*
 * Robolectric test of Audio102383's remote track at row 2: the track-info dialog reads the remote
 * file's tags, and sharing adds the track's URL to the shared text.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** What Audio102383 does differently from Audio102379: its remote track. */
@RunWith(RobolectricTestRunner.class)
public class Audio102383Test {
    private static final String TALK = "http://audio.example.org/episodes/talk.wav";

    @Test
    public void remoteTrackShowsTheTagsOfItsFileAndIsSharedWithItsUrl() {
        // Tags are registered under the URL before the screen opens, so the retriever already
        // knows them when the lookup reads that URL.
        ShadowMediaMetadataRetriever.addMetadata(TALK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The speaker");
        ScreenHarness<Audio102383> h = ScreenHarness.open(Audio102383.class);

        h.contextItem(2, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Remote talk", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The speaker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A talk downloaded from the audio host", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        h.contextItem(2, R.string.audio_context_menu_share);
        // Unlike an asset's shared text, the remote track's shared text ends with its URL after a
        // space.
        assertEquals("Listening to Remote talk " + TALK, shadowOf(h.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
