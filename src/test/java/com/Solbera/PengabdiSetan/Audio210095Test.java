/*
 * Drives the Audio210095 screen through ScreenRunner as a user would, using taps, long presses,
 * options-menu picks and a seek. Each test then checks two places: the AudioService behind
 * runner.audio and the screen's views. Every test opens its own runner, but some state outlives a
 * single screen, such as the playlist held by Audio210095_PlaylistManager and the shuffle and
 * repeat modes, which one test carries from a destroyed screen to a new one. Tests that need a
 * particular playlist or tagged assets set these up before the runner is built, so the screen
 * finds them when it opens.
 */
package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The Audio210095 screen, used as a user would, with its manager and a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio210095Test {

    @Test
    public void openingLoadsExpandsAndListsThePlaylist() {
        // No load or refresh call is made here, so building the runner alone must leave three rows
        // listed and the manager's status at SAVED.
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        assertEquals(3, runner.list().getAdapter().getItemCount());
        assertEquals("Tone 1", runner.rowTitle(0));
        assertEquals(PlaylistStatus.SAVED, Audio210095_PlaylistManager.readStatus(runner.screen));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        runner.row(1).performClick();
        // The tap is not checked on its own; the assertions follow run(), so the playback state is
        // read after it.
        runner.run();
        assertTrue(runner.audio.isPlaying());
        assertEquals(1, runner.audio.getCurrentPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, runner.screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, runner.screen.findViewById(R.id.play).getVisibility());
        assertEquals("Tone 2", runner.text(R.id.track_title));
        // Times read as minutes, a colon and two-digit seconds, so a one-minute track shows 1:00.
        assertEquals("1:00", runner.text(R.id.time_total));
        // Moving the clock 5500 ms on a playing track makes the current time read 0:05, so the
        // label shows whole seconds.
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
        // The seek bar's listener is called directly with fromUser true. Progress is in
        // milliseconds: 30000 becomes a player position of 30000 and a label of 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // idle(0) runs what is queued without moving the clock, so the position is read just after
        // the seek.
        runner.idle(0);
        assertEquals(30000, runner.audio.getPosition());
        assertEquals("0:30", runner.text(R.id.time_current));

        // Stop is reached through the options menu. It brings back the play button and resets the
        // current time to 0:00.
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
        // From a fresh screen, the first press on the repeat indicator gives ONE_TRACK. The menu
        // item then sets ALL_TRACKS directly.
        runner.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, runner.audio.getRepeatMode());
        runner.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, runner.audio.getRepeatMode());
        // The first screen is paused, stopped and destroyed before the second opens, so the second
        // can only find these modes if they were kept outside the activity.
        runner.controller.pause().stop().destroy();

        ScreenRunner<Audio210095> again = new ScreenRunner<>(Audio210095.class);
        Menu menu = shadowOf(again.screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check marks are set from the current modes
        // before they are read.
        again.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // From ALL_TRACKS, a press on the repeat indicator gives OFF.
        again.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, again.audio.getRepeatMode());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() {
        // Tags are put on the assets before the screen opens, so the track info has tags to show.
        ScreenRunner.tagAssets();
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        runner.longPress(0, R.string.audio_context_menu_track_info);
        // The dialog does not appear as soon as the menu item is picked, so the test waits on the
        // screen's showingTrackInfo flag.
        runner.await(() -> runner.screen.showingTrackInfo);
        assertEquals("Tone 1", ScreenRunner.dialogText(R.id.title_text));
        ScreenRunner.assertTagsShown();
        assertEquals("A short tone", ScreenRunner.dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        // The stream's URL points at this local server on whatever port it was given. The playlist
        // is saved before the runner opens, so the screen lists that one-row playlist.
        HttpServer server = ScreenRunner.serveStatusPage();
        ScreenRunner.savePlaylist(Audio210095.class, new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/"},
                new String[] {"Radio"}, new String[] {"On air"}, new String[] {"stream"});
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        runner.longPress(0, R.string.audio_context_menu_track_info);
        runner.await(() -> runner.screen.showingTrackInfo);
        // The server stops only once the dialog is up; the status check that follows reads the
        // dialog.
        server.stop(0);
        ScreenRunner.assertStatusPageShown("Radio");
    }

    @Test
    public void setAsRingtoneAfterThePromptsAreGranted() {
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        // Row 2 is the third track, so the copied file is Audio210095_track3.wav.
        runner.setAsRingtone(2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "Audio210095_track3.wav").exists());
    }

    @Test
    public void shareSendsTheTracksText() {
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        runner.longPress(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 1", runner.shared());

        runner.row(1).performClick();
        runner.run();
        // With no row chosen, the options-menu share names the playing track, here row 1.
        runner.menu(R.id.share);
        assertEquals("Listening to Tone 2", runner.shared());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndListsIt() {
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        Playlist before = Audio210095_PlaylistManager.getCurrentPlaylist();
        runner.menu(R.id.refresh);
        Playlist after = Audio210095_PlaylistManager.getCurrentPlaylist();
        // Refresh gives the manager a new Playlist object. The adapter then holds that new
        // playlist's own items, as the assertSame below shows.
        assertNotSame(before, after);
        PlaylistAdapter adapter = (PlaylistAdapter) runner.list().getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertSame(after.getItem(0), adapter.getItem(0));
    }

    @Test
    public void actionOnARowThatIsNoLongerThereIsReported() {
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        // The context menu is opened on row 2 while the list still has three rows.
        runner.row(2).performLongClick();
        // Meanwhile the playlist manager hands over a shorter list.
        Audio210095_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                "Audio210095/playlist_686963_633959_210095", "Tones").expand(new String[] {"Audio210095_track1.wav"},
                new String[] {"Tone 1"}, new String[] {""}, new String[] {"asset"}).build());
        // Announcing the expanded playlist makes the screen take the one-track list while the menu
        // for row 2 is still open.
        runner.app.sendBroadcast(new Intent("com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        runner.idle(0);
        // Share now points at row 2 of a one-row list, so a toast reports the failure and nothing
        // is shared.
        runner.pick(R.string.audio_context_menu_share);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        ScreenRunner.saveLongPlaylist(Audio210095.class);
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        assertTrue(runner.goToCurrentTrackShowsLastRow());
    }

    @Test
    public void leavingBeforeTheServiceConnectsLetsGoOfTheBind() {
        // The helper reports whether the screen released its bind when it was left before the
        // AudioService connected.
        assertTrue(ScreenRunner.leavingBeforeTheServiceConnectsUnbinds(Audio210095.class));
    }

    @Test
    public void trackInfoPendingAcrossARecreationIsShown() {
        ScreenRunner.tagAssets();
        // The runner returned is the recreated screen. The track info request made before
        // recreation must still end in a dialog on that screen.
        ScreenRunner<Audio210095> again = new ScreenRunner<>(Audio210095.class).recreateWhileTrackInfoIsPending(3);
        again.await(() -> again.screen.showingTrackInfo);
        ScreenRunner.assertTagsShown();
    }
}
