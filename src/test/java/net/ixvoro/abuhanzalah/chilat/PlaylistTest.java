/*
 * Checks how Playlist moves its current index: next and previous under each repeat mode and each
 * advance mode, and that shuffle order visits every track exactly once before next returns false.
 * Each test builds its playlist through PlaylistExpander with generated track names.
 */
package net.ixvoro.abuhanzalah.chilat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PlaylistTest {
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        // The same name array fills the first three track arrays, and every track gets the type
        // "asset".
        return new PlaylistExpander("Folder/list", "list").addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist(3);
        list.setCurrentIndex(2);
        // At the last index with the default repeat mode, an automatic advance fails and the index
        // stays at 2.
        assertFalse(list.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());

        list.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertTrue(list.next(AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        list.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the current track on an automatic advance, but the manual advance
        // below still moves from 0 to 1.
        assertTrue(list.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertTrue(list.next(AdvanceMode.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        list.setRepeatMode(RepeatMode.OFF);
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shuffledOrderPlaysEveryTrackOnceUntilItEnds() {
        Playlist list = playlist(8);
        list.setPlayOrder(PlayOrder.SHUFFLE);
        list.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        // Starting from -1 makes the first next() land on a shuffled track, so the loop counts all
        // 8.
        list.setCurrentIndex(-1);
        while (list.next(AdvanceMode.AUTOMATIC)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(8, played.size());

        // Switching back to SEQUENTIAL drops the shuffled order, so a manual next from 3 gives 4.
        list.setPlayOrder(PlayOrder.SEQUENTIAL);
        list.setCurrentIndex(3);
        list.next(AdvanceMode.MANUAL);
        assertEquals(4, list.getCurrentIndex());
    }
}
