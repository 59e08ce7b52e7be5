package com.Solbera.PengabdiSetan;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a live stream's server (scheme://host:port/7.html), one line
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    /** Hears the outcome; a failure is followed by onMetadata(IcecastMetadata.none()). */
    public interface TrackCallback {
        void onMetadata(IcecastMetadata metadata);

        /**
         * @param url the stream URL the page was derived from
         * @param code NOT_STATUS_PAGE or NO_STATUS_PAGE when the server has no such page (the
         *        screens then stop asking for this URL), IO_ERROR otherwise
         */
        void onFailure(String url, int code);
    }

    /** The page is not a status line, e.g. an ordinary HTML page. */
    static final int NOT_STATUS_PAGE = -1;
    /** Reading failed; another try may succeed. */
    static final int IO_ERROR = -2;
    /** The server answered with an HTTP error instead of the page. */
    static final int NO_STATUS_PAGE = -3;

    /** The page is one short line; more is not read, as a server may stream audio instead. */
    private static final int MAX_PAGE = 8192;

    private final TrackCallback callback;
    private String url;
    private int failure;

    public MetadataFetchTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        try {
            final URL stream = new URL(url);
            // The page sits on the stream's host and port, whatever path the stream has; a URL
            // without a port gives -1, which keeps the scheme's default port.
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers hand the page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // An HTTP error means the server has no such page, so it is reported as
                // NO_STATUS_PAGE and not as a retryable IO_ERROR.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failure = NO_STATUS_PAGE;
                    return IcecastMetadata.none();
                }
                final Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                final char[] page = new char[MAX_PAGE];
                int length = 0;
                int count;
                // read may return fewer chars than asked, hence the loop; it stops at MAX_PAGE
                // even while the server keeps sending.
                while (length < page.length && (count = reader.read(page, length, page.length - length)) != -1) {
                    length += count;
                }
                final IcecastMetadata metadata = parse(new String(page, 0, length));
                if (metadata == null) {
                    failure = NOT_STATUS_PAGE;
                    return IcecastMetadata.none();
                }
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers a malformed stream URL, as MalformedURLException is an IOException.
            failure = IO_ERROR;
            return IcecastMetadata.none();
        }
    }

    @Override
    protected void onPostExecute(Object metadata) {
        // failure stays 0 on success; on any failure, onFailure comes first and onMetadata still
        // follows with none().
        if (failure != 0) {
            callback.onFailure(url, failure);
        }
        callback.onMetadata((IcecastMetadata) metadata);
    }

    /** Reads the status line out of the page's text; null when the text is not one. */
    @SuppressWarnings("deprecation")
    private static IcecastMetadata parse(String page) {
        // The song title is last and may hold commas itself.
        final String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Example: "5,1,10,100,4,128,Artist - Song, Live" gives seven fields, the last being
        // "Artist - Song, Live"; fewer than seven is not a status line.
        if (fields.length < 7) {
            return null;
        }
        final IcecastMetadata metadata = new IcecastMetadata(fields[6]);
        // One non-numeric figure rejects the whole line rather than leaving a partly filled
        // result.
        try {
            metadata.currentListeners = Integer.parseInt(fields[0]);
            metadata.online = Integer.parseInt(fields[1]);
            metadata.peakListeners = Integer.parseInt(fields[2]);
            metadata.maxListeners = Integer.parseInt(fields[3]);
            metadata.uniqueListeners = Integer.parseInt(fields[4]);
            metadata.bitrate = Integer.parseInt(fields[5]);
        } catch (NumberFormatException e) {
            return null;
        }
        return metadata;
    }
}
