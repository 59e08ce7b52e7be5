/*
 * Tests the two track-info fetchers against local data. Before each test an HTTP server on a free
 * loopback port starts, serving /7.html with whatever the test has put in page. fetch runs
 * MetadataFetchTask against it and records each callback in heard, in order. readAsset registers
 * tags for an asset's data source and runs AssetInfoTask. finish waits for the background work,
 * then idles the main looper so callbacks posted there have run before the asserts.
 */
package com.Solbera.PengabdiSetan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track info fetchers: a stream server's status page and the tags of an asset. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    private String page;
    /**
     * Collects IcecastMetadata objects and "url code" failure strings in arrival order, so one
     * list checks both kinds and their order.
     */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; tests read it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // page is read at request time, so a test can set it after the server has started.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void fetch(String streamUrl) throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.TrackCallback() {
            @Override
            public void onMetadata(IcecastMetadata metadata) {
                heard.add(metadata);
            }

            @Override
            public void onFailure(String url, int code) {
                heard.add(url + " " + code);
            }
        });
        finish(task.execute(streamUrl));
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until doInBackground has finished; the idle then runs the results posted to
        // the main looper.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageFiguresAndSongReachTheMetadata() throws Exception {
        // The body's fields, in order, are current listeners 12, online 1, peak 40, maximum 500,
        // unique 9 and bitrate 128. The text after the sixth comma is the song and keeps its own
        // commas: "Band, The - Song, Part 2".
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,9,128,Band, The - Song, Part 2</body></html>";
        // The server serves only /7.html, so metadata arriving from a URL ending in /stream; shows
        // the task asked for that page on the same host and port.
        fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/stream;");
        assertEquals(1, heard.size());
        IcecastMetadata metadata = (IcecastMetadata) heard.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(40, metadata.peakListeners);
        assertEquals(500, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band, The - Song, Part 2", metadata.getNowPlaying());
    }

    @Test
    public void failuresReportTheUrlAndCodeThenNone() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        page = "<html><head><title>Radio</title></head><body><p>Welcome, listen in</p></body></html>";
        fetch(url);
        // A server without the page is remembered as bad too; one that cannot be reached is not.
        server.removeContext("/7.html");
        fetch(url);
        server.stop(0);
        fetch(url);
        // Each failure reports its code and is then followed by the empty metadata. A page without
        // figures gives -1, a missing page (404) gives -3, and a stopped server gives -2.
        assertEquals(List.of(url + " -1", IcecastMetadata.none(), url + " -3", IcecastMetadata.none(),
                url + " -2", IcecastMetadata.none()), heard);
    }

    /**
     * The tags are keyed by the same descriptor, offset and length that the task opens, so the
     * shadow retriever can match them.
     */
    private TrackInfo[] readAsset(String name, boolean tagged) throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(name);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        if (tagged) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        // Prefilled with a non-null TrackInfo, so a null afterwards shows the callback ran and
        // delivered null rather than never being called.
        TrackInfo[] heard = {new TrackInfo()};
        finish(new AssetInfoTask(info -> heard[0] = info).execute(asset));
        return heard;
    }

    @Test
    public void assetTagsReachTheCallbackAndNoTagsGiveNull() throws Exception {
        TrackInfo info = readAsset("Audio210095_track1.wav", true)[0];
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        assertNull(readAsset("Audio210095_track2.wav", false)[0]);
    }
}
