/*
 * Drives the Audio210096 screen through ScreenRunner and checks it against the AudioService behind
 * runner.audio and against its views. Its manager's status is read through
 * Audio210096_PlaylistManager.getStatus with the application context. When nothing is saved, the
 * screen expands a playlist of three tones on first opening. Otherwise it lists the file saved
 * beforehand by savePlaylist, whose first row is an asset tone and whose second is a stream.
 * Beyond the checks shared with the other screens, these tests cover refresh keeping the current
 * track playing, and the ringtone copy matching its asset byte for byte.
 */
package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The Audio210096 screen, used as a user would, with its own manager and a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio210096Test {

    /**
     * Each call builds a new runner, so a test that calls it twice gets two separate screens.
     */
    private static ScreenRunner<Audio210096> open() {
        return new ScreenRunner<>(Audio210096.class);
    }

    /** Saves a fresh playlist of an asset track and a live stream, which the screen then loads. */
    private static void savePlaylist(String stream) throws Exception {
        // The four arrays run in parallel: index 0 of each describes the asset tone and index 1
        // the stream.
        ScreenRunner.savePlaylist(Audio210096.class, new String[] {"Audio210096_track1.wav", stream},
                new String[] {"Tone 1", "Radio"}, new String[] {"A short tone", "On air"}, new String[] {"asset", "stream"});
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedThroughItsManager() throws Exception {
        ScreenRunner<Audio210096> runner = open();
        assertEquals(3, runner.list().getAdapter().getItemCount());
        assertEquals("Tone 2", runner.rowTitle(1));
        assertEquals(PlaylistStatus.SAVED, Audio210096_PlaylistManager.getStatus(runner.app));
        // The first screen is taken all the way to destroy, and run() follows, before the saved
        // playlist is replaced for the second visit.
        runner.controller.pause().stop().destroy();
        runner.run();

        // This stream URL is never fetched in this test; only its title is checked.
        savePlaylist("http://127.0.0.1:9/");
        ScreenRunner<Audio210096> again = open();
        // Two rows, not three: the second screen lists the saved file instead of expanding the
        // playlist again.
        assertEquals(2, again.list().getAdapter().getItemCount());
        assertEquals("Radio", again.rowTitle(1));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        ScreenRunner<Audio210096> runner = open();
        runner.row(1).performClick();
        runner.run();
        assertTrue(runner.audio.isPlaying());
        assertEquals(1, runner.audio.getCurrentPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, runner.screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Tone 2", runner.text(R.id.track_title));
        // A one-minute track reads 1:00.
        assertEquals("1:00", runner.text(R.id.time_total));
    }

    @Test
    public void previousAndNextMoveThroughThePlaylist() {
        ScreenRunner<Audio210096> runner = open();
        runner.row(0).performClick();
        runner.run();
        runner.click(R.id.next);
        assertEquals("Tone 2", runner.audio.getCurrentItem().title);
        assertEquals("Tone 2", runner.text(R.id.track_title));
        runner.click(R.id.prev);
        assertEquals("Tone 1", runner.audio.getCurrentItem().title);
        // Moving forward and back keeps the player playing.
        assertTrue(runner.audio.isPlaying());
    }

    @Test
    public void shuffleAndRepeatAreSetAndShownInTheMenu() {
        ScreenRunner<Audio210096> runner = open();
        runner.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, runner.audio.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        runner.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, runner.audio.getRepeatMode());
        // Each indicator press shows a toast naming the new mode.
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        runner.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, runner.audio.getRepeatMode());
        Menu menu = shadowOf(runner.screen).getOptionsMenu();
        // The menu's check marks are set by calling onPrepareOptionsMenu before they are read.
        runner.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        runner.menu(R.id.shuffle_mode_off);
        // Turning shuffle off through the menu gives SEQUENTIAL.
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, runner.audio.getShuffleMode());
        // From ALL_TRACKS, the repeat indicator goes to OFF.
        runner.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, runner.audio.getRepeatMode());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() {
        ScreenRunner.tagAssets();

        ScreenRunner<Audio210096> runner = open();
        runner.longPress(0, R.string.audio_context_menu_track_info);
        runner.await(() -> runner.screen.showingTrackInfo);
        assertEquals("Tone 1", ScreenRunner.dialogText(R.id.title_text));
        ScreenRunner.assertTagsShown();
        assertEquals("A short tone", ScreenRunner.dialogText(R.id.description_text));
        // Once the dialog is up, the screen no longer holds a track info task.
        assertNull(runner.screen.trackInfoTask);
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        HttpServer server = ScreenRunner.serveStatusPage();
        savePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/");

        ScreenRunner<Audio210096> runner = open();
        // Row 1 is the stream, pointed at the local status server.
        runner.longPress(1, R.string.audio_context_menu_track_info);
        runner.await(() -> runner.screen.showingTrackInfo);
        server.stop(0);
        ScreenRunner.assertStatusPageShown("Radio");
        // The description still comes from the saved playlist and is shown alongside the status
        // page.
        assertEquals("On air", ScreenRunner.dialogText(R.id.description_text));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsAndSetsTheTrack() throws Exception {
        ScreenRunner<Audio210096> runner = open();
        // setAsRingtone returns the media table that the track was entered in; its title is read
        // below.
        AudioServiceTest.MediaTable media = runner.setAsRingtone(0);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "Audio210096_track1.wav");
        try (InputStream track = runner.app.getAssets().open("Audio210096_track1.wav")) {
            // The ringtone file must match the asset byte for byte.
            assertArrayEquals(track.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_RINGTONE));
        // The media row takes the track's playlist title, not its file name.
        assertEquals("Tone 1", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlaying() {
        ScreenRunner<Audio210096> runner = open();
        // A long press shares the chosen row, Tone 3, even though nothing is playing.
        runner.longPress(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 3", runner.shared());
        runner.row(1).performClick();
        runner.run();
        // The options-menu share names the playing track instead.
        runner.menu(R.id.share);
        assertEquals("Listening to Tone 2", runner.shared());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndKeepsTheTrackPlaying() {
        ScreenRunner<Audio210096> runner = open();
        runner.row(1).performClick();
        runner.run();
        Playlist before = runner.audio.getCurrentPlaylist();
        MenuItem refresh = shadowOf(runner.screen).getOptionsMenu().findItem(R.id.refresh);
        // The item is clicked through the shadow rather than runner.menu, so the action view can
        // be checked before run() lets the refresh finish.
        shadowOf(runner.screen).clickMenuItem(R.id.refresh);
        // While the refresh is under way the item shows a ProgressBar, and the ProgressBar is gone
        // once run() returns.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        runner.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        Playlist after = runner.audio.getCurrentPlaylist();
        assertNotSame(before, after);
        // The new playlist keeps index 1 current, the player is still playing and row 1 stays
        // activated, so the refresh does not interrupt the track.
        assertEquals(1, after.getCurrentIndex());
        assertTrue(runner.audio.isPlaying());
        assertEquals(3, runner.list().getAdapter().getItemCount());
        assertEquals("Tone 3", runner.rowTitle(2));
        assertTrue(runner.row(1).isActivated());
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        ScreenRunner.saveLongPlaylist(Audio210096.class);
        ScreenRunner<Audio210096> runner = open();
        assertTrue(runner.goToCurrentTrackShowsLastRow());
    }

    @Test
    public void leavingBeforeTheServiceConnectsLetsGoOfTheBind() {
        assertTrue(ScreenRunner.leavingBeforeTheServiceConnectsUnbinds(Audio210096.class));
    }

    @Test
    public void trackInfoPendingAcrossARecreationIsShown() {
        ScreenRunner.tagAssets();
        // The runner returned is the recreated screen. It must still show the track info that was
        // requested before recreation.
        ScreenRunner<Audio210096> again = new ScreenRunner<>(Audio210096.class).recreateWhileTrackInfoIsPending(3);
        again.await(() -> again.screen.showingTrackInfo);
        ScreenRunner.assertTagsShown();
    }
}
