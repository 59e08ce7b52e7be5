package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs an audio screen as the system would: binds it to a real AudioService, and delivers each
 * service intent it starts (AudioService actions, its playlist manager, SetRingtoneService) to a
 * real instance of that service. Robolectric's MediaPlayer takes every track as a 60 s one.
 */
final class ScreenRunner<A extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final ActivityController<A> controller;
    final A screen;

    ScreenRunner(Class<A> screenClass) {
        this(screenClass, null);
    }

    /** Starts the screen, from a saved state when state is not null. */
    ScreenRunner(Class<A> screenClass, Bundle state) {
        // Every source gets a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        // The screen's bindService gets this instance's binder, so the binding and started
        // commands reach the same AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        controller = state == null ? Robolectric.buildActivity(screenClass).setup()
                : Robolectric.buildActivity(screenClass).setup(state);
        screen = controller.get();
        // Delivers whatever the screen started while it was set up.
        run();
    }

    /** Delivers the started service intents, and what they lead to, until none is left. */
    void run() {
        // Runs posted work first, since it may start services.
        idle(0);
        // Each delivery can start further services. getNextStartedService removes the one it
        // returns, so the loop ends once none is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
            try {
                final Class<?> target = Class.forName(intent.getComponent().getClassName());
                // AudioService intents go to the one bound instance. Every other service gets a
                // fresh instance for each intent, handled synchronously.
                if (target == AudioService.class) {
                    audio.onStartCommand(intent, 0, 1);
                } else {
                    final Method handle = target.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildService(target.asSubclass(android.app.Service.class), intent)
                            .create().get(), intent);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets millis of play time pass on the main looper. */
    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the background work has led to condition (at most 5 s). */
    void await(BooleanSupplier condition) {
        // 250 rounds of 20 ms make the 5 s limit. On timeout it returns quietly, and the caller's
        // assertion fails.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(0);
        }
    }

    /** The text of a view of the dialog on show. */
    static String dialogText(int viewId) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
    }

    RecyclerView list() {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measures and lays the list out at 480×800 so view holders exist for the rows in view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    View row(int position) {
        // Gives null, and so throws, for a position outside the laid-out rows.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    void click(int viewId) {
        screen.findViewById(viewId).performClick();
        run();
    }

    void menu(int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        run();
    }

    /** Long-presses a row and picks the entry with the given title from its context menu. */
    void longPress(int position, int titleRes) {
        row(position).performLongClick();
        idle(0);
        pick(titleRes);
    }

    /** Picks the entry with the given title from the context menu on show. */
    void pick(int titleRes) {
        // Context menus here are platform dialogs. The ringtone prompt below is a support-library
        // AlertDialog.
        final ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        final String title = screen.getString(titleRes);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
                run();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** The text of the ACTION_SEND the screen started last. */
    String shared() {
        final Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Picks "set as ringtone" for a row and answers the prompts as the user and the system would:
     * writing settings is refused at first and allowed in the system's settings screen, then the
     * storage permission is granted. Returns the MediaStore the track went into.
     */
    AudioServiceTest.MediaTable setAsRingtone(int position) {
        final AudioServiceTest.MediaTable media = new AudioServiceTest.MediaTable();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // Refused at first, so the screen has to send the user to the system's settings screen.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        longPress(position, R.string.audio_context_menu_ringtone);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result comes back, so the screen's check then passes.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Granted before the result is delivered, in case the screen checks again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        return media;
    }

    /** Saves a fresh playlist as the screen's playlist file, under its storage key, for its LOAD to find. */
    static void savePlaylist(Class<?> screen, String[] files, String[] titles, String[] descriptions,
                             String[] types) throws IOException {
        final String name = screen.getSimpleName();
        // For a screen "Audio210093", the key is "Audio210093/playlist_686963_633959_210093" and
        // the file "Audio210093_playlist.json", where LOAD looks.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(
                name + "/playlist_686963_633959_" + name.substring(5), "Tones")
                .expand(files, titles, descriptions, types).build())
                .save(RuntimeEnvironment.getApplication(), name + "_playlist.json");
    }

    /** Saves 40 rows of the screen's first tone as its playlist: more than the list shows at once. */
    static void saveLongPlaylist(Class<?> screen) throws IOException {
        final String[] files = new String[40], titles = new String[40], descriptions = new String[40],
                types = new String[40];
        for (int i = 0; i < 40; i++) {
            // Every row plays the same file, and only the titles tell the 40 rows apart.
            files[i] = screen.getSimpleName() + "_track1.wav";
            titles[i] = "Tone " + (i + 1);
            descriptions[i] = "";
            types[i] = "asset";
        }
        savePlaylist(screen, files, titles, descriptions, types);
    }

    /**
     * Plays the last row of saveLongPlaylist's list, scrolls back to the top and picks "Go to
     * current track"; returns whether the playing row is then in view.
     */
    boolean goToCurrentTrackShowsLastRow() {
        final LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        // row() needs the row laid out, so the list scrolls there before clicking it.
        rows.scrollToPosition(39);
        row(39).performClick();
        run();
        rows.scrollToPosition(0);
        // Lays the list out again so the scroll takes effect.
        list();
        // Checks that row 39 is out of view before the menu is picked.
        assertNull(rows.findViewByPosition(39));
        menu(R.id.goto_current_track);
        list();
        return rows.findViewByPosition(39) != null;
    }

    /**
     * Asks for row 0's track info and, while the lookup is still pending, recreates the screen as
     * Android does on rotation: the wait dialog comes back before the playlist manager answers.
     * Returns the recreated screen's runner.
     */
    @SuppressWarnings("unchecked")
    ScreenRunner<A> recreateWhileTrackInfoIsPending(int waitDialogId) {
        // A do-nothing executor leaves the lookup pending. Running tasks inline afterwards lets
        // later background work finish at once.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        longPress(0, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final Bundle state = new Bundle();
        // The same steps Android takes when it recreates the screen on rotation.
        controller.pause().stop().saveInstanceState(state).destroy();
        // Robolectric does not keep managed dialogs; Android keeps the one on show under these keys.
        final Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {waitDialogId});
        dialogs.putBundle("android:dialog_" + waitDialogId, new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        // The new runner binds a new AudioService instance.
        return new ScreenRunner<>((Class<A>) screen.getClass(), state);
    }

    /**
     * Opens a screen and backs out of it before its AudioService bind has connected; returns
     * whether the screen let go of the bind.
     */
    static boolean leavingBeforeTheServiceConnectsUnbinds(Class<? extends Activity> screenClass) {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        // No looper idling happens in between, so the bind has not connected when the screen is
        // destroyed.
        Robolectric.buildActivity(screenClass).create().start().resume().pause().stop().destroy();
        // Empty only if the screen called unbindService.
        return shadowOf(app).getBoundServiceConnections().isEmpty();
    }

    /** Gives every asset a screen opens the tags artist "Artist", album "Album", year "1999". */
    static void tagAssets() {
        // Maps every file descriptor to one key, so all assets share the tags below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        final DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /** Checks that the track-info dialog on show holds the tags tagAssets gave. */
    static void assertTagsShown() {
        assertEquals("Artist", dialogText(R.id.artist_text));
        assertEquals("Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
    }

    /** Checks that the track-info dialog on show holds the figures of serveStatusPage's page. */
    static void assertStatusPageShown(String title) {
        final String newline = System.lineSeparator();
        // Title, a blank line, then the song the status page names.
        assertEquals(title + newline + newline + "Live Song", dialogText(R.id.title_text));
        assertEquals(String.join(newline, "Stream is online", "Listeners: 3 (2 unique)", "Peak listeners: 7",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), dialogText(R.id.shoutcast_text));
    }

    /**
     * Serves a stream server's status page on 127.0.0.1: 3 listeners (2 unique), online, peak 7,
     * maximum 100, 128 kbps, playing "Live Song". The stream's URL is http://127.0.0.1:port/.
     */
    static HttpServer serveStatusPage() throws IOException {
        // Port 0 lets the system pick a free port. Read it from the returned server.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The fields in order: 3 listeners, 1 online, 7 peak, 100 maximum, 2 unique, 128 kbps,
            // then the song title.
            final byte[] page = "<html><body>3,1,7,100,2,128,Live Song</body></html>".getBytes("UTF-8");
            // The length must match the body exactly.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        return server;
    }
}
