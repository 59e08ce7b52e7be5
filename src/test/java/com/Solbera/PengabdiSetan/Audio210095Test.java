package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Audio210095 screen, used as a user would, with its manager and a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio210095Test {

    @Test
    public void openingLoadsExpandsAndListsThePlaylist() {
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        assertEquals(3, runner.list().getAdapter().getItemCount());
        assertEquals("Tone 1", ((android.widget.TextView) runner.row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio210095_PlaylistManager.readStatus(runner.screen));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        runner.row(1).performClick();
        runner.run();
        assertTrue(runner.audio.isPlaying());
        assertEquals(1, runner.audio.getCurrentPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, runner.screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, runner.screen.findViewById(R.id.play).getVisibility());
        assertEquals("Tone 2", runner.text(R.id.track_title));
        assertEquals("1:00", runner.text(R.id.time_total));
        runner.idle(5500);
        assertEquals("0:05", runner.text(R.id.time_current));
    }

    @Test
    public void controlsPausePlayStopMoveAndSeek() {
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        runner.row(0).performClick();
        runner.run();

        runner.click(R.id.pause);
        assertTrue(runner.audio.isPaused());
        assertEquals(View.VISIBLE, runner.screen.findViewById(R.id.play).getVisibility());
        runner.click(R.id.play);
        assertTrue(runner.audio.isPlaying());

        runner.click(R.id.next);
        assertEquals("Tone 2", runner.audio.getCurrentItem().title);
        runner.click(R.id.prev);
        assertEquals("Tone 1", runner.audio.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) runner.screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        runner.idle(0);
        assertEquals(30000, runner.audio.getPosition());
        assertEquals("0:30", runner.text(R.id.time_current));

        runner.menu(R.id.stop);
        assertTrue(runner.audio.isStopped());
        assertEquals(View.VISIBLE, runner.screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", runner.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetAndKeptForTheNextVisit() {
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        runner.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, runner.audio.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        runner.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, runner.audio.getRepeatMode());
        runner.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, runner.audio.getRepeatMode());
        runner.controller.pause().stop().destroy();

        ScreenRunner<Audio210095> again = new ScreenRunner<>(Audio210095.class);
        Menu menu = shadowOf(again.screen).getOptionsMenu();
        again.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        again.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, again.audio.getRepeatMode());
    }
}
