/*
 * Drives the Audio210097 screen through ScreenRunner and checks the AudioService behind
 * runner.audio and the screen's views, with Audio210097_PlaylistManager holding the playlist
 * status. Opening with nothing saved lists three expanded tones. A playlist written beforehand by
 * savePlaylist is listed instead, and the refresh test uses this to tell a loaded list from a
 * freshly expanded one. Shuffle and repeat modes are shown to outlive a destroyed screen, and the
 * ringtone, share, track info and recreation tests follow the same steps as for the other screens.
 */
package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The Audio210097 screen, used as a user would, with its manager and a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio210097Test {

    /**
     * Each call builds a new runner, so a second call opens a separate screen.
     */
    private static ScreenRunner<Audio210097> open() {
        return new ScreenRunner<>(Audio210097.class);
    }

    /** Saves a fresh playlist of the given tracks as the screen's file, which its LOAD then finds. */
    private static void savePlaylist(String[] files, String[] titles, String[] types) throws Exception {
        // Only the files, titles and types vary between calls. The descriptions are always the
        // asset's and the stream's, and the track info tests read them back.
        ScreenRunner.savePlaylist(Audio210097.class, files, titles,
                new String[] {"A short tone", "On air"}, types);
    }

    @Test
    public void openingLoadsExpandsAndListsThePlaylistThroughItsManager() {
        ScreenRunner<Audio210097> runner = open();
        assertEquals(3, runner.list().getAdapter().getItemCount());
        assertEquals("Tone 2", runner.rowTitle(1));
        assertEquals(PlaylistStatus.SAVED, Audio210097_PlaylistManager.readStatus(runner.screen));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        ScreenRunner<Audio210097> runner = open();
        runner.row(1).performClick();
        runner.run();
        assertTrue(runner.audio.isPlaying());
        // For an asset track, the item's url is the asset's file name.
        assertEquals("Audio210097_track2.wav", runner.audio.getCurrentItem().url);
        assertEquals("Tone 2", runner.text(R.id.track_title));
        assertEquals("1:00", runner.text(R.id.time_total));
        // The playing row is marked activated in the list.
        assertTrue(runner.row(1).isActivated());
        // 5500 ms on the clock reads as 0:05 on the current-time label.
        runner.idle(5500);
        assertEquals("0:05", runner.text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThePlayer() {
        ScreenRunner<Audio210097> runner = open();
        runner.row(0).performClick();
        runner.run();
        runner.click(R.id.next);
        assertEquals("Tone 2", runner.audio.getCurrentItem().title);
        runner.click(R.id.prev);
        assertEquals("Tone 1", runner.audio.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatAreSetAndKeptForTheNextVisit() {
        ScreenRunner<Audio210097> runner = open();
        runner.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, runner.audio.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        runner.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, runner.audio.getRepeatMode());
        runner.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, runner.audio.getRepeatMode());
        // The first screen is destroyed before the second opens, so the modes must have been kept
        // outside the activity.
        runner.controller.pause().stop().destroy();

        ScreenRunner<Audio210097> again = open();
        Menu menu = shadowOf(again.screen).getOptionsMenu();
        // Calling onPrepareOptionsMenu sets the check marks from the current modes before they are
        // read.
        again.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // From ALL_TRACKS, the repeat indicator goes to OFF.
        again.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, again.audio.getRepeatMode());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() {
        // Tags are put on the assets before the screen opens, so the dialog has tags to show.
        ScreenRunner.tagAssets();

        ScreenRunner<Audio210097> runner = open();
        runner.longPress(0, R.string.audio_context_menu_track_info);
        // The dialog is not up at once after the pick, so the test waits on the screen's
        // showingTrackInfo flag.
        runner.await(() -> runner.screen.showingTrackInfo);
        assertEquals("Tone 1", ScreenRunner.dialogText(R.id.title_text));
        ScreenRunner.assertTagsShown();
        assertEquals("A short tone", ScreenRunner.dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        HttpServer server = ScreenRunner.serveStatusPage();
        // Row 1 is a stream at the local server's root, on the port the server was given.
        savePlaylist(new String[] {"Audio210097_track1.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/"},
                new String[] {"Tone 1", "Radio"}, new String[] {"asset", "stream"});

        ScreenRunner<Audio210097> runner = open();
        runner.longPress(1, R.string.audio_context_menu_track_info);
        runner.await(() -> runner.screen.showingTrackInfo);
        // The server stops only after the dialog is up; the checks that follow read the dialog.
        server.stop(0);
        ScreenRunner.assertStatusPageShown("Radio");
        assertEquals("On air", ScreenRunner.dialogText(R.id.description_text));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheTrack() throws Exception {
        ScreenRunner<Audio210097> runner = open();
        // Row 1 is the second track, so Audio210097_track2.wav is copied and the title Tone 2 is
        // recorded.
        AudioServiceTest.MediaTable media = runner.setAsRingtone(1);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "Audio210097_track2.wav");
        try (InputStream asset = runner.app.getAssets().open("Audio210097_track2.wav")) {
            // The copy in the ringtones directory must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Tone 2", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void shareSendsTheChosenOrPlayingTrack() {
        ScreenRunner<Audio210097> runner = open();
        // A long press shares the chosen row even though nothing is playing; the options-menu
        // share below names the playing track.
        runner.longPress(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 3", runner.shared());

        runner.row(1).performClick();
        runner.run();
        runner.menu(R.id.share);
        assertEquals("Listening to Tone 2", runner.shared());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndListsIt() throws Exception {
        // A one-track playlist titled Old tone is saved first. The opened screen then shows a
        // loaded list that a fresh expansion would not produce.
        savePlaylist(new String[] {"Audio210097_track1.wav"}, new String[] {"Old tone"}, new String[] {"asset"});
        ScreenRunner<Audio210097> runner = open();
        assertEquals("Old tone", runner.rowTitle(0));

        MenuItem refresh = shadowOf(runner.screen).getOptionsMenu().findItem(R.id.refresh);
        // The item is clicked through the shadow so its ProgressBar can be seen before run() lets
        // the refresh finish.
        shadowOf(runner.screen).clickMenuItem(R.id.refresh);
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        runner.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        // After the refresh the status is SAVED again and the list holds the three expanded tones,
        // so Old tone is gone.
        assertEquals(PlaylistStatus.SAVED, Audio210097_PlaylistManager.readStatus(runner.screen));
        assertEquals(3, runner.list().getAdapter().getItemCount());
        assertEquals("Tone 1", runner.rowTitle(0));
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
        ScreenRunner.saveLongPlaylist(Audio210097.class);
        ScreenRunner<Audio210097> runner = open();
        assertTrue(runner.goToCurrentTrackShowsLastRow());
    }

    @Test
    public void leavingBeforeTheServiceConnectsLetsGoOfTheBind() {
        // The helper reports whether the screen released its bind when it was left before the
        // AudioService connected.
        assertTrue(ScreenRunner.leavingBeforeTheServiceConnectsUnbinds(Audio210097.class));
    }

    @Test
    public void trackInfoPendingAcrossARecreationIsShown() {
        ScreenRunner.tagAssets();
        // The runner returned is the recreated screen, which must still show the track info
        // requested before recreation.
        ScreenRunner<Audio210097> again = new ScreenRunner<>(Audio210097.class).recreateWhileTrackInfoIsPending(3);
        again.await(() -> again.screen.showingTrackInfo);
        ScreenRunner.assertTagsShown();
    }
}
