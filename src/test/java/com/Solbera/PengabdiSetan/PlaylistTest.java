/*
 * Tests Playlist navigation under each repeat and shuffle mode. Each test builds a list of asset
 * tracks with list(), moves through it with advance, previous and setCurrentIndex, and asserts the
 * current index that results. The shuffle test walks the list with playUntilTheEnd, which advances
 * on COMPLETED until the index is -1, and checks that each track came up once. The last two tests
 * compare two lists built the same way, and check that an AudioItem read back from a Parcel
 * matches the one written.
 */
package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.Solbera.PengabdiSetan.Playlist.AdvanceReason;
import com.Solbera.PengabdiSetan.Playlist.RepeatMode;
import com.Solbera.PengabdiSetan.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Playlist's track navigation under the repeat and shuffle modes, its comparisons, and AudioItem's parcel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds size tracks named trackN.wav and titled "Tone N", all of type asset, with the titles
     * passed again as descriptions. The modes are set on the expander before build() so the list
     * starts out in them.
     */
    private static Playlist list(int size, RepeatMode repeat, ShuffleMode shuffle) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            titles[i] = "Tone " + i;
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "Tones").expand(files, titles, titles, types);
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.build();
    }

    @Test
    public void repeatOffEndsTheListWhenTheLastTrackFinishes() {
        Playlist p = list(3, RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        // A fresh list's first completed advance is expected to land on index 0, and previous() at
        // 0 stays there because OFF does not wrap.
        p.advance(AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // A manual next on the last track keeps it; only a completed last track ends the list with
        // -1.
        p.advance(AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.advance(AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysAFinishedTrackButNextMovesOn() {
        Playlist p = list(3, RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL);
        p.setCurrentIndex(1);
        // ONE_TRACK replays only a track that finished; MANUAL and previous() still move one step.
        p.advance(AdvanceReason.COMPLETED);
        assertEquals(1, p.getCurrentIndex());
        p.advance(AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAroundBothWays() {
        Playlist p = list(3, RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL);
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps from the last index 2 to 0, and previous() from 0 wraps back to 2.
        p.advance(AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist shuffled = list(8, RepeatMode.OFF, ShuffleMode.SHUFFLE);
        shuffled.setCurrentIndex(5);
        // shuffle() is expected to keep the current track, index 5, first in the new order.
        shuffled.shuffle();
        List<Integer> played = playUntilTheEnd(shuffled);
        assertEquals(5, (int) played.get(0));
        assertEquals(8, new HashSet<>(played).size());

        // A list switched to SHUFFLE without shuffle(), as a loaded one is, gets its order at the first move.
        Playlist loaded = list(8, RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        loaded.setCurrentIndex(3);
        loaded.shuffleMode = ShuffleMode.SHUFFLE;
        played = playUntilTheEnd(loaded);
        assertEquals(8, new HashSet<>(played).size());
        // previous() walks the same order back.
        loaded.setCurrentIndex(played.get(7));
        loaded.previous();
        assertEquals(played.get(6), (Integer) loaded.getCurrentIndex());
    }

    /**
     * Records the current index if there is one, then advances on COMPLETED until the index is -1.
     * The bound played.size() <= p.size() stops a list that never ends after size + 1 entries (9
     * for 8 tracks), so the assert below fails instead of the loop running forever.
     */
    private static List<Integer> playUntilTheEnd(Playlist p) {
        List<Integer> played = new ArrayList<>();
        if (p.getCurrentIndex() >= 0) {
            played.add(p.getCurrentIndex());
        }
        for (p.advance(AdvanceReason.COMPLETED); p.getCurrentIndex() != -1 && played.size() <= p.size();
                p.advance(AdvanceReason.COMPLETED)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(p.size(), played.size());
        return played;
    }

    @Test
    public void comparisonsTheScreensUseToFollowTheService() {
        Playlist service = list(3, RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        Playlist reloaded = list(3, RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        // Two fresh lists are equal, but isEqualTo also weighs the current index, while matches
        // and sameTracks still hold after it changes.
        assertTrue(service.isEqualTo(reloaded));
        service.setCurrentIndex(1);
        assertFalse(service.isEqualTo(reloaded));
        assertTrue(service.matches(reloaded) && service.sameTracks(reloaded));
        assertFalse(service.selectIndex(2));
        assertTrue(service.selectIndex(1));
        AudioItem playing = service.getCurrentItem();
        assertEquals(1, reloaded.indexOf(playing));
        playing.title = "Retitled";
        // indexOf finds the item by more than its URL, so a retitled item is no longer found,
        // while indexOfUrl still finds index 1.
        assertEquals(-1, reloaded.indexOf(playing));
        assertEquals(1, reloaded.indexOfUrl(playing.url));
    }

    @Test
    public void audioItemCrossesAParcel() {
        AudioItem item = list(1, RepeatMode.OFF, ShuffleMode.SEQUENTIAL).getItem(0);
        item.artist = "Someone";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed before reading, or the CREATOR would read from past the written
        // data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameItem(item));
        assertEquals("Someone", copy.artist);
        assertTrue(copy.isAsset());
    }
}
