/*
 * Exercises the playback services through their start intents under Robolectric and checks the
 * broadcasts they send, along with the ringtone service's copy of an asset into the media store.
 * setUp builds a three-track asset playlist and registers one receiver that turns each broadcast
 * into a short string in broadcasts. service() creates a service bound to that playlist, send()
 * delivers an action with an optional track index, and idle() runs the main looper so that
 * preparation, play time and completion take place. Every source reports 1000 ms and no
 * preparation delay, so idling N ms moves the position by N and idling 1000 ms ends a track.
 */
package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService and SoundboardService driven by their start actions over a playlist of the asset
 * tones, with Robolectric's MediaPlayer taking every source as a 1 s track; and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the player extras read and written here: CURRENT_ITEM, STATE, ERROR_MESSAGE and
     * TRACK_INDEX.
     */
    private static final String EXTRA = "com.Solbera.PengabdiSetan.extra.";
    /**
     * Prefix of the ringtone service's result actions and of its AUDIO_ITEM and RINGTONE_TYPE
     * extras.
     */
    private static final String RINGTONE = "com.Solbera.PengabdiSetan.SetRingtoneService.";
    /**
     * Prefix of the soundboard actions PLAY, PAUSE_IF_PLAYING, PLAY_IF_PAUSED and URL.
     */
    private static final String SOUNDBOARD = "com.Solbera.PengabdiSetan.soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** "STATE item-title" for each STATE_CHANGED, else the action's last word (ERROR: with its message). */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Rebuilt before each test, so a folder change or a moved current index does not carry over to
     * the next test.
     */
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0): every data source is 1000 ms long and prepares with no delay, so a
        // position equals the looper time idled since play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Parallel arrays with one entry per track: asset file name, title, empty description and
        // asset type; the titles One, Two and Three are what the recorded broadcasts show.
        playlist = new Playlist.PlaylistExpander(app).expand(
                new String[] {"Audio210095_track1.wav", "Audio210095_track2.wav", "Audio210095_track3.wav"},
                new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "asset"}).build();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.Solbera.PengabdiSetan.broadcast." + action);
        }
        filter.addAction(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        // A filter that lacks a category listed on an intent does not match that intent, so the
        // default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A state change records its STATE extra and the item's title, e.g. "Playing Two",
                // or "Paused null" when no item is attached.
                if (action.endsWith("STATE_CHANGED")) {
                    AudioItem item = intent.getParcelableExtra(EXTRA + "CURRENT_ITEM");
                    broadcasts.add(intent.getStringExtra(EXTRA + "STATE") + " " + (item == null ? null : item.title));
                } else if (action.endsWith("broadcast.ERROR")) {
                    broadcasts.add("ERROR " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                } else {
                    // Keeps the text after the last dot, so TRACK_CHANGED and RINGTONE_SET are
                    // recorded by name.
                    broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
                }
            }
        }, filter);
    }

    /**
     * Only create() runs, so the playlist is in place before the first action reaches
     * onStartCommand.
     */
    private <T extends AudioService> T service(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * Calls onStartCommand directly with start id 1; TRACK_INDEX is added only when a track is
     * given, so null sends the bare action.
     */
    private static void send(AudioService service, String action, Integer track) {
        Intent intent = new Intent(action);
        if (track != null) {
            intent.putExtra(EXTRA + "TRACK_INDEX", track);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * idleFor advances the fake clock by millis and runs each task due by then; idle(0) runs only
     * what is already queued, such as a finished preparation.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void actionsPlayPauseMoveAndStopTheTracks() {
        AudioService service = service(AudioService.class);
        // Index 1 selects the second track: one TRACK_CHANGED, then Preparing and Playing once the
        // looper runs.
        send(service, service.getPlayAction(), 1);
        idle(0);
        assertEquals(List.of("TRACK_CHANGED", "Preparing Two", "Playing Two"), broadcasts);
        // 300 ms of looper time gives position 300 against the 1000 ms duration set in setUp.
        idle(300);
        assertEquals(300, service.getPosition());
        assertEquals(1000, service.getDuration());

        send(service, service.getPauseAction(), null);
        // Time idled while paused does not move the position, which stays at 300.
        idle(300);
        assertEquals("Paused Two", last());
        assertEquals(300, service.getPosition());
        // Play names the paused track: it resumes where it was.
        send(service, service.getPlayAction(), 1);
        idle(0);
        assertEquals("Playing Two", last());
        assertEquals(300, service.getPosition());

        // Next from index 1 goes to index 2, and Previous goes back to index 1.
        send(service, service.getNextAction(), null);
        idle(0);
        assertEquals("Playing Three", last());
        assertEquals(2, playlist.getCurrentIndex());
        send(service, service.getPreviousAction(), null);
        idle(0);
        assertEquals("Playing Two", last());

        send(service, service.getStopAction(), null);
        idle(0);
        assertEquals("Stopped Two", last());
        assertFalse(service.isActive());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void completedTrackRepeatsWrapsOrStopsAsTheRepeatModeSays() {
        AudioService service = service(AudioService.class);
        // ONE_TRACK: the 1000 ms idle ends Three once and replays it, so "Playing Three" is
        // recorded twice.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 2);
        idle(1000);
        assertEquals("Playing Three", last());
        assertEquals(2, broadcasts.stream().filter("Playing Three"::equals).count());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        broadcasts.clear();
        // ALL_TRACKS: Three, restarted at 1000 ms, ends at 2000 ms, and playback wraps from the
        // last index to index 0 with a new TRACK_CHANGED.
        idle(1000);
        assertEquals(List.of("TRACK_CHANGED", "Preparing One", "Playing One"), broadcasts);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // OFF: when Three ends there is no next track, so the service stops and the playlist's
        // current index becomes -1.
        send(service, service.getPlayAction(), 2);
        idle(1000);
        assertEquals("Stopped Three", last());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void trackThatFailsToOpenBroadcastsError() {
        // A folder without the asset makes opening fail: the service stops, then reports the error
        // with the track title.
        playlist.folder = "missing";
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 0);
        idle(0);
        assertEquals(List.of("TRACK_CHANGED", "Stopped One", "ERROR Unable to play One"), broadcasts);
    }

    @Test
    public void soundboardRestartsPlayAndPausesOrResumesOnlyFromItsStates() {
        SoundboardService service = service(SoundboardService.class);
        // With nothing playing, PLAY_IF_PAUSED leaves the service stopped.
        send(service, SOUNDBOARD + "PLAY_IF_PAUSED", null);
        assertTrue(service.isStopped());

        send(service, SOUNDBOARD + "PLAY", 0);
        // Sent before the looper runs, while the first PLAY is still preparing, so nothing is
        // paused and 400 ms later the track is at 400.
        send(service, SOUNDBOARD + "PAUSE_IF_PLAYING", null);
        idle(400);
        assertTrue(service.isPlaying());
        assertEquals(400, service.getPosition());
        // PLAY on the track that is playing restarts it from 0 rather than resuming it.
        send(service, SOUNDBOARD + "PLAY", 0);
        idle(0);
        assertEquals(0, service.getPosition());
        assertEquals("One (Playing)", service.getNowPlayingText());

        // Pause and resume take effect at once, without running the looper.
        send(service, SOUNDBOARD + "PAUSE_IF_PLAYING", null);
        assertTrue(service.isPaused());
        send(service, SOUNDBOARD + "PLAY_IF_PAUSED", null);
        assertTrue(service.isPlaying());

        // URL plays the intent's data URI as a new item whose url is that URI string.
        service.onStartCommand(new Intent(SOUNDBOARD + "URL", Uri.parse("http://127.0.0.1/sound.mp3")), 0, 1);
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals("http://127.0.0.1/sound.mp3", service.getCurrentItem().url);
    }

    /** Stands in for the device's MediaStore, which takes a file path (_data) from an app of this target SDK. */
    public static class MediaTable extends ContentProvider {
        /**
         * Inserted rows in order; the id handed back is the row count, so the first insert gets id
         * 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /**
         * The remaining operations are stubs: query and getType give null, and delete and update
         * change nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void ringtoneServiceCopiesAnAssetAsTheDefaultAndRefusesALiveStream() throws Exception {
        MediaTable media = new MediaTable();
        // Registers the recording provider under the media store authority, so the service's
        // inserts land in media.rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(RINGTONE + "AUDIO_ITEM", playlist.getItem(0))
                .putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent does the work on the test thread; idle(0) then delivers the result
        // broadcast.
        service.onHandleIntent(intent);
        idle(0);
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "Audio210095_track1.wav");
        try (InputStream asset = app.getAssets().open("Audio210095_track1.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone must point at the content URI for the copy's path with id 1, the id
        // MediaTable gave the first insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 1), ringtone);
        assertEquals(copy.getAbsolutePath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

        // Replacing the item with a STREAM one must end in the ringtone service's ERROR, which the
        // receiver records as plain "ERROR".
        service.onHandleIntent(intent.putExtra(RINGTONE + "AUDIO_ITEM",
                new AudioItem("http://127.0.0.1/live", "Live", "", StreamType.STREAM)));
        idle(0);
        assertEquals("ERROR", last());
    }
}
