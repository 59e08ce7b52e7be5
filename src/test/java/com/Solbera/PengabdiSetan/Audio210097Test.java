package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The Audio210097 screen, used as a user would, with its manager and a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio210097Test {

    private static ScreenRunner<Audio210097> open() {
        return new ScreenRunner<>(Audio210097.class);
    }

    private static String rowTitle(ScreenRunner<Audio210097> runner, int position) {
        return ((TextView) runner.row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Saves a fresh playlist of the given tracks as the screen's file, which its LOAD then finds. */
    private static void savePlaylist(String[] files, String[] titles, String[] types) throws Exception {
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio210097/playlist_686963_633959_210097", "Tones")
                .expand(files, titles, new String[] {"A short tone", "On air"}, types).build())
                .save(RuntimeEnvironment.getApplication(), "Audio210097_playlist.json");
    }

    /** The text the screen shares with the ACTION_SEND it starts. */
    private static String shared(ScreenRunner<Audio210097> runner) {
        Intent send = shadowOf(runner.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void openingLoadsExpandsAndListsThePlaylistThroughItsManager() {
        ScreenRunner<Audio210097> runner = open();
        assertEquals(3, runner.list().getAdapter().getItemCount());
        assertEquals("Tone 2", rowTitle(runner, 1));
        assertEquals(PlaylistStatus.SAVED, Audio210097_PlaylistManager.readStatus(runner.screen));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        ScreenRunner<Audio210097> runner = open();
        runner.row(1).performClick();
        runner.run();
        assertTrue(runner.audio.isPlaying());
        assertEquals("Audio210097_track2.wav", runner.audio.getCurrentItem().url);
        assertEquals("Tone 2", runner.text(R.id.track_title));
        assertEquals("1:00", runner.text(R.id.time_total));
        assertTrue(runner.row(1).isActivated());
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
        runner.controller.pause().stop().destroy();

        ScreenRunner<Audio210097> again = open();
        Menu menu = shadowOf(again.screen).getOptionsMenu();
        again.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        again.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, again.audio.getRepeatMode());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio210097_track1.wav");
        DataSource tagged = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        ScreenRunner<Audio210097> runner = open();
        runner.longPress(0, R.string.audio_context_menu_track_info);
        runner.await(() -> runner.screen.showingTrackInfo);
        assertEquals("Tone 1", ScreenRunner.dialogText(R.id.title_text));
        assertEquals("Artist", ScreenRunner.dialogText(R.id.artist_text));
        assertEquals("Album", ScreenRunner.dialogText(R.id.album_text));
        assertEquals("1999", ScreenRunner.dialogText(R.id.year_text));
        assertEquals("A short tone", ScreenRunner.dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>3,1,7,100,2,128,Live Song</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        savePlaylist(new String[] {"Audio210097_track1.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/"},
                new String[] {"Tone 1", "Radio"}, new String[] {"asset", "stream"});

        ScreenRunner<Audio210097> runner = open();
        runner.longPress(1, R.string.audio_context_menu_track_info);
        runner.await(() -> runner.screen.showingTrackInfo);
        server.stop(0);
        String newline = System.lineSeparator();
        assertEquals("Radio" + newline + newline + "Live Song", ScreenRunner.dialogText(R.id.title_text));
        assertEquals(String.join(newline, "Stream is online", "Listeners: 3 (2 unique)", "Peak listeners: 7",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), ScreenRunner.dialogText(R.id.shoutcast_text));
        assertEquals("On air", ScreenRunner.dialogText(R.id.description_text));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheTrack() throws Exception {
        AudioServiceTest.MediaTable media = new AudioServiceTest.MediaTable();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ERRORED);
        ScreenRunner<Audio210097> runner = open();

        runner.longPress(1, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        runner.idle(0);
        Intent settings = shadowOf(runner.screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(runner.screen).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(runner.screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        runner.screen.onRequestPermissionsResult(shadowOf(runner.screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        runner.run();

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "Audio210097_track2.wav");
        try (InputStream asset = runner.app.getAssets().open("Audio210097_track2.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Tone 2", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void shareSendsTheChosenOrPlayingTrack() {
        ScreenRunner<Audio210097> runner = open();
        runner.longPress(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 3", shared(runner));

        runner.row(1).performClick();
        runner.run();
        runner.menu(R.id.share);
        assertEquals("Listening to Tone 2", shared(runner));
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndListsIt() throws Exception {
        savePlaylist(new String[] {"Audio210097_track1.wav"}, new String[] {"Old tone"}, new String[] {"asset"});
        ScreenRunner<Audio210097> runner = open();
        assertEquals("Old tone", rowTitle(runner, 0));

        MenuItem refresh = shadowOf(runner.screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(runner.screen).clickMenuItem(R.id.refresh);
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        runner.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(PlaylistStatus.SAVED, Audio210097_PlaylistManager.readStatus(runner.screen));
        assertEquals(3, runner.list().getAdapter().getItemCount());
        assertEquals("Tone 1", rowTitle(runner, 0));
    }
}
