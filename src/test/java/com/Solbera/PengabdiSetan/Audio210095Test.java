package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;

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

    /** Saves a fresh playlist of an asset track and a live stream, which the screen then loads. */
    private static void savePlaylist(String stream) throws Exception {
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio210095/playlist_686963_633959_210095", "Tones")
                .expand(new String[] {"Audio210095_track1.wav", stream}, new String[] {"Tone 1", "Radio"},
                        new String[] {"A short tone", "On air"}, new String[] {"asset", "stream"}).build())
                .save(RuntimeEnvironment.getApplication(), "Audio210095_playlist.json");
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        savePlaylist("http://127.0.0.1:9/");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio210095_track1.wav");
        DataSource tagged = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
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
        savePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/");

        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        runner.longPress(1, R.string.audio_context_menu_track_info);
        runner.await(() -> runner.screen.showingTrackInfo);
        server.stop(0);
        assertEquals("Radio\n\nLive Song", ScreenRunner.dialogText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMaximum listeners: 100\nBitrate: 128 kbps",
                ScreenRunner.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void setAsRingtoneAfterThePromptsAreGranted() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new AudioServiceTest.MediaTable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) runner.app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), runner.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        runner.longPress(2, R.string.audio_context_menu_ringtone);

        // Writing system settings is asked for first, through the system's settings screen.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.idle(0);
        Intent settings = shadowOf(runner.screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), runner.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(runner.screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then the storage permission, which the system grants.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(runner.screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        runner.screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        runner.run();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "Audio210095_track3.wav").exists());
    }

    @Test
    public void shareSendsTheTracksText() {
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        runner.longPress(0, R.string.audio_context_menu_share);
        Intent shared = shadowOf(runner.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Tone 1", shared.getStringExtra(Intent.EXTRA_TEXT));

        runner.row(1).performClick();
        runner.run();
        runner.menu(R.id.share);
        assertEquals("Listening to Tone 2", shadowOf(runner.screen).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndListsIt() {
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        Playlist before = Audio210095_PlaylistManager.getCurrentPlaylist();
        runner.menu(R.id.refresh);
        Playlist after = Audio210095_PlaylistManager.getCurrentPlaylist();
        assertNotSame(before, after);
        PlaylistAdapter adapter = (PlaylistAdapter) runner.list().getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertSame(after.getItem(0), adapter.getItem(0));
    }

    @Test
    public void actionOnARowThatIsNoLongerThereIsReported() {
        ScreenRunner<Audio210095> runner = new ScreenRunner<>(Audio210095.class);
        runner.row(2).performLongClick();
        // Meanwhile the playlist manager hands over a shorter list.
        Audio210095_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                "Audio210095/playlist_686963_633959_210095", "Tones").expand(new String[] {"Audio210095_track1.wav"},
                new String[] {"Tone 1"}, new String[] {""}, new String[] {"asset"}).build());
        runner.app.sendBroadcast(new Intent("com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        runner.idle(0);
        runner.pick(R.string.audio_context_menu_share);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }
}
