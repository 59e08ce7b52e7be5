/*
 * Tests AudioCacheService by calling onStartCommand with its action intents, then playing the part
 * of the system: each service it starts is built and run here, one after another, until none is
 * left. A local HttpServer answers downloads with a few audio bytes, or with an HTML page when the
 * path contains error, so both outcomes can be reached. A receiver collects the short names of the
 * cache broadcasts, which each call to send clears and returns. The tests compare that list with
 * the state, file path and progress the service reports.
 */
package com.Solbera.PengabdiSetan;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.Solbera.PengabdiSetan.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService driven by its start actions; the services it starts run as the system would
 * run them, and a server on 127.0.0.1 answers audio, or an HTML page for paths with "error".
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * These are the prefixes for the service's extra names and for its action and broadcast names,
     * as in CACHE + "action.DOWNLOAD".
     */
    private static final String EXTRA = "com.Solbera.PengabdiSetan.extra.";
    private static final String CACHE = "com.Solbera.PengabdiSetan.AudioCache.";
    /**
     * This is the body of every non-error answer, and a finished download must hold it byte for
     * byte.
     */
    private static final byte[] AUDIO = "ID3 audio bytes".getBytes(UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds short broadcast names in the order received. send clears it first, so its result holds
     * only that call's broadcasts.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The services see external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once; their results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths containing error still get a 200 status, but with an HTML body and an HTML
            // content type.
            boolean page = exchange.getRequestURI().getPath().contains("error");
            byte[] body = page ? "<html>Not found</html>".getBytes(UTF_8) : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "DOWNLOADED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the last part of the action, so CACHE + "broadcast.SAVED" is stored
                // as SAVED.
                broadcasts.add(intent.getAction().substring(CACHE.length() + "broadcast.".length()));
            }
        }, filter);
        // There is one service for the whole test; saveThenLoadRestoresTheMap builds a second one
        // to load into.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the cache service with an action, runs what it starts, returns its broadcasts. */
    private List<String> send(String action, String extra, String value) {
        broadcasts.clear();
        service.onStartCommand(new Intent(CACHE + "action." + action).putExtra(EXTRA + extra, value), 0, 1);
        // Idling the main looper first lets the service's posted work run, so the services it
        // starts are on record.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // A service run here can start another, so the loop repeats until none is pending, idling
        // the main looper after each.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Intent intent = parcelled(started);
            String name = started.getComponent().getClassName();
            // Services are told apart by class name. FileDownloader goes through create and
            // startCommand, while the saver and loader have onHandleIntent called directly on this
            // thread. Any other name is treated as the loader.
            if (name.endsWith("FileDownloader")) {
                Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
            } else if (name.endsWith("AudioCacheSaver")) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return new ArrayList<>(broadcasts);
    }

    /** The copy a service gets: start intents cross processes as parcels. */
    private static Intent parcelled(Intent intent) {
        // Writing the intent to a parcel and reading it back gives the service a copy whose extras
        // must be unmarshalled, as they would be after crossing processes.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Extras holding AudioCacheMap objects need its class loader to be read back.
        copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        return copy;
    }

    @Test
    public void downloadFillsTheCacheAndASecondDownloadFindsIt() throws Exception {
        String url = url("/song.mp3");
        assertEquals(List.of("DOWNLOADED"), send("DOWNLOAD", "FROM_URI", url));
        File file = new File(service.getFilePath(url));
        // The cached file sits directly in the service's cache directory.
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        // The second download finds the file and broadcasts ALREADY_IN_CACHE alone, and the status
        // is READY.
        assertEquals(List.of("ALREADY_IN_CACHE"), send("DOWNLOAD", "FROM_URI", url));
        assertEquals(CacheState.READY, service.getStatus(url));
    }

    @Test
    public void anHtmlAnswerEndsInErrorAndLeavesNoFile() {
        String url = url("/error.mp3");
        // Despite the 200 status, an HTML answer ends as ERROR and no file is kept.
        assertEquals(List.of("ERROR"), send("DOWNLOAD", "FROM_URI", url));
        assertEquals(CacheState.ERROR, service.getStatus(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        File file = new File(service.getFilePath(url));
        assertEquals(List.of("DELETED"), send("DELETE", "FROM_URI", url));
        assertFalse(file.exists());
    }

    @Test
    public void deleteFinishingAfterTheServiceIsDestroyedStillReports() {
        String url = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        File file = new File(service.getFilePath(url));
        broadcasts.clear();
        // The service is destroyed before the main looper runs the delete's result. DELETED must
        // still arrive and the file must be gone.
        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("DELETED"), broadcasts);
        assertFalse(file.exists());
    }

    @Test
    public void saveThenLoadRestoresTheMap() {
        String url = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        // A progress value, and a queued entry for a URL never downloaded, are set before saving,
        // so both must survive the round trip.
        service.setProgress(url, 1234);
        service.setStatus(url("/next.mp3"), CacheState.QUEUED);
        String path = service.getFilePath(url);
        assertEquals(List.of("SAVED"), send("SAVE_CACHE", "FILENAME", "other_cache.dat"));

        // A new service starts with no entries, so anything found after LOAD came from
        // other_cache.dat.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        assertEquals(List.of("LOADED"), send("LOAD_CACHE", "FILENAME", "other_cache.dat"));
        CacheItem item = service.getItem(url);
        // The loaded item keeps its cached flag, its path and its progress of 1234, with the state
        // DOWNLOADED.
        assertEquals(List.of(true, CacheState.DOWNLOADED, path, 1234),
                List.of(item.cached, item.state, item.filePath, item.progress));
        assertEquals(CacheState.QUEUED, service.getStatus(url("/next.mp3")));
    }
}
