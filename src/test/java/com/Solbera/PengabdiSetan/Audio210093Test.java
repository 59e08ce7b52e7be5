/*
 * Robolectric tests of the Audio210093 screen wired to a real AudioService. Robolectric does not
 * run started services, so open drains the queue of started intents and runs the playlist
 * manager's intents by hand. Tapped rows are played by passing the play intent to onStartCommand.
 * The main looper is idled after each step so that broadcasts and posted work reach the screen.
 * Track-info tests drive the context menu, wait for the background lookup and inspect the latest
 * dialog. ScreenRunner supplies the saved playlists, tagged assets and a local status page.
 */
package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The Audio210093 screen: its playlist through its manager, playing a row, and track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio210093Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio210093 screen;

    /**
     * A bind to AudioService from the app returns this instance's binder, so the screen and the
     * test share one service and its state.
     */
    @Before
    public void bindRealService() {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as broadcasts and posted callbacks,
        // before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the screen and runs the intents it starts on its playlist manager, as the system would,
     * until the playlist is loaded (or expanded and saved when none is saved).
     */
    private void open() {
        screen = Robolectric.buildActivity(Audio210093.class).setup().get();
        Intent intent;
        // A handled intent may lead to further started intents, so the loop goes on until the
        // queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists the screen's bind to the audio service among them too.
            if (intent.getComponent().getClassName().equals(Audio210093_PlaylistManager.class.getName())) {
                // onHandleIntent is called directly on the test thread, so the manager finishes
                // its work before the next intent is taken.
                Robolectric.buildService(Audio210093_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                idle();
            }
        }
    }

    /** Saves a playlist of one track as the screen's playlist file. */
    private static void save(String url, String title, String type) throws Exception {
        ScreenRunner.savePlaylist(Audio210093.class, new String[] {url}, new String[] {title},
                new String[] {"About it"}, new String[] {type});
    }

    private View row(int position) {
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A hidden view counts as no text, so a test can assert null for a field the dialog hides.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Long-presses a row, picks Track info and waits for the lookup; returns the dialog shown. */
    private Dialog trackInfo(int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        assertEquals("Track info", menu.getItem(0).getTitle().toString());
        screen.onContextItemSelected(menu.getItem(0));
        // The lookup runs in the background. get blocks until it is done, and the idle that
        // follows delivers its result on the main looper so the dialog appears. When the screen
        // keeps no task, there is nothing to wait for.
        TrackInfoTask task = screen.trackInfoTask;
        if (task != null) {
            task.get();
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void playlistIsExpandedSavedAndThenLoadedIntoTheList() {
        open();
        // With no saved playlist, the first open expands the three-track playlist and saves it.
        // The second open finds the saved file and reports FRESH.
        assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Tone 2", text(row(1), R.id.row_title));
        assertEquals(PlaylistStatus.SAVED, Audio210093_PlaylistManager.readStatus(app));

        open();
        assertEquals(PlaylistStatus.FRESH, Audio210093_PlaylistManager.readStatus(app));
        assertEquals("Tone 3", text(row(2), R.id.row_title));
    }

    @Test
    public void tappedRowPlaysThroughTheService() {
        open();
        row(1).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(service.getPlayAction(), play.getAction());
        // Positions are zero-based, so tapping row 1 asks for the second track, whose file the
        // test later expects to be Audio210093_track2.wav.
        assertEquals(1, play.getIntExtra("com.Solbera.PengabdiSetan.extra.TRACK_INDEX", -1));

        // Every source is reported as 1000 ms long with no preparation delay, so preparing
        // completes during the idle below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Robolectric does not deliver started-service intents, so the test hands the play intent
        // to the service itself.
        service.onStartCommand(play, 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Audio210093_track2.wav", service.getCurrentItem().url);
        // The service's state broadcasts redraw the rows, marking the one playing.
        assertTrue(row(1).isActivated());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        ScreenRunner.tagAssets();
        open();

        View dialog = trackInfo(0).getWindow().getDecorView();
        assertEquals("Tone 1", text(dialog, R.id.title_text));
        ScreenRunner.assertTagsShown();
        assertEquals("A short tone", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // The server listens on a port of its own choosing, and the saved stream URL points at it.
        // It is stopped even when an assertion fails.
        HttpServer server = ScreenRunner.serveStatusPage();
        try {
            save("http://127.0.0.1:" + server.getAddress().getPort() + "/", "Radio", "stream");
            open();
            View dialog = trackInfo(0).getWindow().getDecorView();
            ScreenRunner.assertStatusPageShown("Radio");
            assertEquals("About it", text(dialog, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingAssetStillShowsTitleAndDescription() throws Exception {
        // An asset that does not exist gives no tags. The dialog still shows the title and
        // description from the playlist, while the artist field stays hidden.
        save("no_such_track.wav", "Lost", "asset");
        open();
        View dialog = trackInfo(0).getWindow().getDecorView();
        assertEquals("Lost", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("About it", text(dialog, R.id.description_text));
    }

    @Test
    public void leavingBeforeTheServiceConnectsLetsGoOfTheBind() {
        assertTrue(ScreenRunner.leavingBeforeTheServiceConnectsUnbinds(Audio210093.class));
    }
}
