/*
 * Runs the four playlist manager services through LOAD, EXPAND, SAVE and CANCEL intents like the
 * ones the screens send. It checks the broadcast actions and the STATUS each manager writes to its
 * shared preferences. onHandleIntent is called directly, reflectively where the class is known
 * only by name, so each intent is handled to the end on the calling thread. Each manager holds its
 * current playlist in static state: the test sets it through setCurrentPlaylist before EXPAND and
 * SAVE, and reads it back after EXPAND and LOAD. actions() drains the recorded broadcasts, so each
 * check sees only what the last call sent.
 */
package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The four playlist managers' LOAD, EXPAND and SAVE, driven with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.Solbera.PengabdiSetan.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 ms; sent as the LOAD max age and used to backdate the saved file by two
     * days.
     */
    private static final long ONE_DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachManagerLoadsExpandsSavesAndLoadsAgain() throws Exception {
        for (String n : new String[] {"210093", "210095", "210096", "210097"}) {
            // Class names are built from the suffix, e.g. "210095" gives
            // Audio210095_PlaylistManager.
            Class<?> type = Class.forName("com.Solbera.PengabdiSetan.Audio" + n + "_PlaylistManager");
            IntentService manager = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
            // onHandleIntent is protected in IntentService, so it is looked up on the class and
            // made accessible before invoke.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            String sent = "com.Solbera.PengabdiSetan.Audio" + n + ".PlaylistManager.broadcast.";

            // Before anything is saved, LOAD finds no file: status NOT_FOUND and a single
            // PLAYLIST_NOT_LOADED.
            handle.invoke(manager, load(n));
            assertEquals(n, "NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
            assertEquals(n, List.of(sent + "PLAYLIST_NOT_LOADED"), actions());

            // A static setter, so the receiver passed to invoke is null.
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, screenInput(n));
            // SAVE_AFTER_EXPANDING makes one EXPAND send both EXPANDED and SAVED, in that order.
            handle.invoke(manager, expand(n));
            assertEquals(n, List.of(sent + "PLAYLIST_EXPANDED", sent + "PLAYLIST_SAVED"), actions());
            Playlist expanded = (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            String[] files = app.getResources().getStringArray(array(n, "files"));
            assertEquals(n, 3, expanded.size());
            // Each track's url is the file at the same index in the files array; tracks are titled
            // "Tone 1" to "Tone 3" and typed as assets.
            for (int i = 0; i < files.length; i++) {
                assertEquals(files[i], expanded.getUrl(i));
                assertEquals("Tone " + (i + 1), expanded.getItem(i).title);
                assertTrue(expanded.getItem(i).isAsset());
            }

            handle.invoke(manager, intent(n, "SAVE"));
            assertEquals(n, List.of(sent + "PLAYLIST_SAVED"), actions());
            // The cast makes invoke pass one null argument rather than a null argument array;
            // clearing the static playlist forces the next LOAD to read the file.
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
            handle.invoke(manager, load(n));
            assertEquals(n, List.of(sent + "PLAYLIST_LOADED"), actions());
            // Just saved, so well inside the one-day max age: FRESH.
            assertEquals(n, "FRESH", status(n));
            Playlist loaded = (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            assertTrue(n, loaded.matches(expanded) && loaded.sameTracks(expanded));
        }
    }

    @Test
    public void savedFileOlderThanTheMaxAgeIsStale() {
        Audio210095_PlaylistManager manager = Robolectric.buildService(Audio210095_PlaylistManager.class).create().get();
        Audio210095_PlaylistManager.setCurrentPlaylist(screenInput("210095"));
        manager.onHandleIntent(intent("210095", "SAVE"));
        // Backdating by two days puts the file past the one-day max age given to LOAD.
        app.getFileStreamPath("Audio210095_playlist.json").setLastModified(System.currentTimeMillis() - 2 * ONE_DAY);

        manager.onHandleIntent(load("210095"));
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals("com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                lastBroadcast().getAction());
    }

    @Test
    public void fileThatIsNotAPlaylistGivesErrorLoading() throws Exception {
        Audio210096_PlaylistManager manager = Robolectric.buildService(Audio210096_PlaylistManager.class).create().get();
        // Writes non-JSON text where the manager expects its saved playlist.
        try (FileOutputStream out = app.openFileOutput("Audio210096_playlist.json", Context.MODE_PRIVATE)) {
            out.write("<not json>".getBytes("UTF-8"));
        }

        manager.onHandleIntent(load("210096"));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        SlowManager manager = Robolectric.buildService(SlowManager.class).create().get();
        Audio210093_PlaylistManager.setCurrentPlaylist(screenInput("210093"));
        // EXPAND runs on a worker thread, so the test thread is free to send CANCEL while the
        // expansion is blocked inside SlowManager.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand("210093")));
        worker.start();
        // Waits until the expansion has reached the resource read; a false result after 10 s fails
        // the test instead of hanging it.
        assertTrue(SlowManager.reading.await(10, TimeUnit.SECONDS));

        // CANCEL arrives through onStartCommand, and only then does the latch let the blocked read
        // return.
        manager.onStartCommand(new Intent("com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.action.CANCEL"), 0, 2);
        SlowManager.cancelSent.countDown();
        worker.join(10000);

        // The cancelled expansion records CANCELLED_EXPANDING and broadcasts only ERROR, with no
        // EXPANDED or SAVED.
        assertEquals("CANCELLED_EXPANDING", status("210093"));
        assertEquals(List.of("com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.broadcast.ERROR"), actions());
    }

    @Test
    public void cancelBeforeAnExpansionIsReportedOnce() throws Exception {
        for (String n : new String[] {"210093", "210095", "210096", "210097"}) {
            Class<?> type = Class.forName("com.Solbera.PengabdiSetan.Audio" + n + "_PlaylistManager");
            IntentService manager = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, screenInput(n));
            // CANCEL comes before EXPAND; the expansion that follows must still end cancelled,
            // with a single ERROR.
            manager.onStartCommand(new Intent("com.Solbera.PengabdiSetan.Audio" + n + ".PlaylistManager.action.CANCEL"), 0, 1);

            handle.invoke(manager, expand(n));
            assertEquals(n, "CANCELLED_EXPANDING", status(n));
            assertEquals(n, List.of("com.Solbera.PengabdiSetan.Audio" + n + ".PlaylistManager.broadcast.ERROR"), actions());
        }
    }

    /** A manager whose resources hold the expansion, once its expander exists, until CANCEL is sent. */
    public static class SlowManager extends Audio210093_PlaylistManager {
        /**
         * One-shot latches of count 1, static so that the worker's resources and the test thread
         * share them.
         */
        static final CountDownLatch reading = new CountDownLatch(1);
        static final CountDownLatch cancelSent = new CountDownLatch(1);

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            // Wraps the real resources and changes only getStringArray: it signals reading, waits
            // up to 10 s for cancelSent, then returns the real array.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    reading.countDown();
                    try {
                        cancelSent.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // An interrupt while waiting fails the test.
                        throw new AssertionError(e);
                    }
                    return base.getStringArray(id);
                }
            };
        }
    }

    /** The empty list a screen hands its manager before EXPAND. */
    private Playlist screenInput(String n) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The storage key is built from the suffix n; with the AUTOMATIC source the list stays
        // empty until EXPAND fills it.
        expander.storageKey = "Audio" + n + "/playlist_686963_633959_" + n;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        return expander.build();
    }

    /**
     * Every action carries FILENAME, so each manager reads and writes its own file, e.g.
     * Audio210095_playlist.json.
     */
    private Intent intent(String n, String action) {
        return new Intent("com.Solbera.PengabdiSetan.Audio" + n + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", "Audio" + n + "_playlist.json");
    }

    private Intent load(String n) {
        return intent(n, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY);
    }

    private Intent expand(String n) {
        // Passes the resource ids of the four parallel arrays and asks for a save once the
        // expansion is done.
        return intent(n, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(n, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(n, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(n, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(n, "types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int array(String n, String kind) {
        // Looks the array up by name, e.g. n "210095" and kind "files" give
        // Audio210095_track_files; getIdentifier returns 0 when no such array exists.
        return app.getResources().getIdentifier("Audio" + n + "_track_" + kind, "array", app.getPackageName());
    }

    private String status(String n) {
        // Preferences are named after the manager; the result is null when STATUS was never
        // written.
        return app.getSharedPreferences("com.Solbera.PengabdiSetan.Audio" + n + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    /** The actions broadcast since the last call. */
    private List<String> actions() {
        // Reads the shadow's list, then clears it, so the next call sees only later broadcasts.
        List<String> actions = shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).toList();
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    private Intent lastBroadcast() {
        // Throws if nothing has been broadcast yet.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
