package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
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

/** The Audio210096 screen, used as a user would, with its own manager and a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio210096Test {

    private static ScreenRunner<Audio210096> open() {
        return new ScreenRunner<>(Audio210096.class);
    }

    private static String rowTitle(ScreenRunner<Audio210096> runner, int position) {
        return ((TextView) runner.row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Saves a fresh playlist of an asset track and a live stream, which the screen then loads. */
    private static void savePlaylist(String stream) throws Exception {
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio210096/playlist_686963_633959_210096", "Tones")
                .expand(new String[] {"Audio210096_track1.wav", stream}, new String[] {"Tone 1", "Radio"},
                        new String[] {"A short tone", "On air"}, new String[] {"asset", "stream"}).build())
                .save(RuntimeEnvironment.getApplication(), "Audio210096_playlist.json");
    }

    /** The text of the ACTION_SEND intent the screen started last. */
    private static String shared(ScreenRunner<Audio210096> runner) {
        Intent send = shadowOf(runner.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedThroughItsManager() throws Exception {
        ScreenRunner<Audio210096> runner = open();
        assertEquals(3, runner.list().getAdapter().getItemCount());
        assertEquals("Tone 2", rowTitle(runner, 1));
        assertEquals(PlaylistStatus.SAVED, Audio210096_PlaylistManager.getStatus(runner.app));
        runner.controller.pause().stop().destroy();
        runner.run();

        savePlaylist("http://127.0.0.1:9/");
        ScreenRunner<Audio210096> again = open();
        assertEquals(2, again.list().getAdapter().getItemCount());
        assertEquals("Radio", rowTitle(again, 1));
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
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        runner.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, runner.audio.getRepeatMode());
        Menu menu = shadowOf(runner.screen).getOptionsMenu();
        runner.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        runner.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, runner.audio.getShuffleMode());
        runner.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, runner.audio.getRepeatMode());
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        savePlaylist("http://127.0.0.1:9/");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio210096_track1.wav");
        DataSource tagged = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        ScreenRunner<Audio210096> runner = open();
        runner.longPress(0, R.string.audio_context_menu_track_info);
        runner.await(() -> runner.screen.showingTrackInfo);
        assertEquals("Tone 1", ScreenRunner.dialogText(R.id.title_text));
        assertEquals("Artist", ScreenRunner.dialogText(R.id.artist_text));
        assertEquals("Album", ScreenRunner.dialogText(R.id.album_text));
        assertEquals("1999", ScreenRunner.dialogText(R.id.year_text));
        assertEquals("A short tone", ScreenRunner.dialogText(R.id.description_text));
        assertNull(runner.screen.trackInfoTask);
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
        savePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/");

        ScreenRunner<Audio210096> runner = open();
        runner.longPress(1, R.string.audio_context_menu_track_info);
        runner.await(() -> runner.screen.showingTrackInfo);
        server.stop(0);
        assertEquals("Radio\n\nLive Song", ScreenRunner.dialogText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMaximum listeners: 100\nBitrate: 128 kbps",
                ScreenRunner.dialogText(R.id.shoutcast_text));
        assertEquals("On air", ScreenRunner.dialogText(R.id.description_text));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsAndSetsTheTrack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioServiceTest.MediaTable media = new AudioServiceTest.MediaTable();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        ScreenRunner<Audio210096> runner = open();

        runner.longPress(0, R.string.audio_context_menu_ringtone);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.idle(0);
        ShadowActivity.IntentForResult settings = shadowOf(runner.screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(runner.screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest request = shadowOf(runner.screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        runner.screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        runner.run();

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "Audio210096_track1.wav");
        try (InputStream track = app.getAssets().open("Audio210096_track1.wav")) {
            assertArrayEquals(track.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Tone 1", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void shareSendsTheTrackOrWhatIsPlaying() {
        ScreenRunner<Audio210096> runner = open();
        runner.longPress(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 3", shared(runner));
        runner.row(1).performClick();
        runner.run();
        runner.menu(R.id.share);
        assertEquals("Listening to Tone 2", shared(runner));
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndKeepsTheTrackPlaying() {
        ScreenRunner<Audio210096> runner = open();
        runner.row(1).performClick();
        runner.run();
        Playlist before = runner.audio.getCurrentPlaylist();
        MenuItem refresh = shadowOf(runner.screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(runner.screen).clickMenuItem(R.id.refresh);
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        runner.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        Playlist after = runner.audio.getCurrentPlaylist();
        assertNotSame(before, after);
        assertEquals(1, after.getCurrentIndex());
        assertTrue(runner.audio.isPlaying());
        assertEquals(3, runner.list().getAdapter().getItemCount());
        assertEquals("Tone 3", rowTitle(runner, 2));
        assertTrue(runner.row(1).isActivated());
    }
}
