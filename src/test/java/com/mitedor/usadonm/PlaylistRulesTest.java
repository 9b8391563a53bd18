/*
 * Checks how a Playlist's cursor moves. One helper builds a four-track playlist in a chosen repeat
 * and shuffle mode with a fixed shuffle order. Another calls moveToNext a given number of times
 * and records each index, or -1. The tests cover what a finished track does under each mode, that
 * a manual step ignores repeat-one, and where next and previous land at either end of the play
 * order.
 */
package com.mitedor.usadonm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules that playback rests on: how the playlist's cursor moves on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        String[] names = {"a", "b", "c", "d"};
        builder.setTracks(names, names, names, new String[] {"asset", "asset", "asset", "asset"});
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        Playlist playlist = builder.build();
        // Setting the order after build keeps the expected walks fixed: in shuffle the play order
        // is tracks 2, 0, 3, 1.
        playlist.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        return playlist;
    }

    /** The tracks moved to, -1 where playback ends. */
    private static String walk(Playlist playlist, Playlist.AdvanceReason reason, int steps) {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            // A false from moveToNext is recorded as -1, and the loop keeps stepping from there.
            seen.append(playlist.moveToNext(reason) ? playlist.getCurrentIndex() : -1).append(' ');
        }
        return seen.toString().trim();
    }

    @Test
    public void aTrackEndMovesOnByRepeatAndShuffle() {
        Playlist.AdvanceReason end = Playlist.AdvanceReason.TRACK_COMPLETED;
        assertEquals("1 2 3 -1", walk(playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL), end, 4));
        assertEquals("0 0", walk(playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL), end, 2));
        assertEquals("1 2 3 0 1", walk(playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL), end, 5));
        // Shuffle order 2 0 3 1, from track 0.
        assertEquals("3 1 -1", walk(playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE), end, 3));
        // Track 0 sits at position 1 of the order, so the walk runs 3, 1, then wraps to the
        // order's start, 2, and goes on to 0.
        assertEquals("3 1 2 0", walk(playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE), end, 4));
        // A manual step moves on even under repeat-one, where a finished track stays at 0.
        assertEquals("1 2", walk(playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL),
                Playlist.AdvanceReason.MANUAL, 2));
    }

    @Test
    public void nextAtTheLastAndPreviousAtTheFirst() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        off.setCurrentIndex(3);
        // From the last track, a manual next wraps to 0 even with repeat off.
        assertEquals("0", walk(off, Playlist.AdvanceReason.MANUAL, 1));
        // At the first track, previous still reports true but the index stays at 0, while
        // repeat-all wraps it to 3.
        assertTrue(off.moveToPrevious());
        assertEquals(0, off.getCurrentIndex());
        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.moveToPrevious();
        assertEquals(3, all.getCurrentIndex());
        // In shuffle the first and last are those of the shuffle order.
        Playlist shuffled = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        shuffled.setCurrentIndex(1);
        // Track 1 is last in the order 2 0 3 1, so next goes to 2, the order's first. Previous
        // from there stays at 2 until repeat-all wraps it to 1.
        assertEquals("2", walk(shuffled, Playlist.AdvanceReason.MANUAL, 1));
        shuffled.moveToPrevious();
        assertEquals(2, shuffled.getCurrentIndex());
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shuffled.moveToPrevious();
        assertEquals(1, shuffled.getCurrentIndex());
    }
}
