package com.E.L.I.lab.dev3939.andapps071;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Fetches the Shoutcast v1 status page (/7.html) of a live stream and parses it into a
 * ShoutcastInfo.
 */
final class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** The server answered, but not with a 7-field status line. */
    static final int ERROR_BAD_HTML = -1;
    /** The page could not be fetched: I/O error, timeout, unknown host. */
    static final int ERROR_NETWORK = -2;
    /** The server answered with a status other than 200, or the uri is not a URL. */
    static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_BYTES = 16 * 1024;

    /** Hears the result of a MetadataTask. */
    interface Listener {

        /** The parsed status, or null after a failure reported through onError. Main thread. */
        void onResult(ShoutcastInfo info);

        /** The status page of the stream badHtml is unusable; code is -1, -2 or -3. Worker thread. */
        void onError(String badHtml, int code);
    }

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uri) {
        // Only the first argument is used.
        String streamUri = uri[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            // A URL without a host, such as "file:/x", is reported as ERROR_HTTP.
            if (stream.getHost() == null || stream.getHost().length() == 0) {
                return fail(streamUri, ERROR_HTTP);
            }
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // HttpURLConnection follows redirects only within the same protocol; any answer other
            // than 200 then fails.
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(streamUri, ERROR_HTTP);
            }
            String page = read(connection);
            // A cancel while reading returns null without calling onError.
            if (isCancelled()) {
                return null;
            }
            ShoutcastInfo info = parse(page);
            return info != null ? info : fail(streamUri, ERROR_BAD_HTML);
        } catch (MalformedURLException | ClassCastException e) {
            return fail(streamUri, ERROR_HTTP);
        } catch (IOException e) {
            return fail(streamUri, ERROR_NETWORK);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onResult(info);
    }

    private ShoutcastInfo fail(String streamUri, int code) {
        // A cancelled task reports nothing.
        if (!isCancelled()) {
            listener.onError(streamUri, code);
        }
        return null;
    }

    /** The body of the page, at most MAX_BYTES, in the charset the server names (else UTF-8). */
    private static String read(HttpURLConnection connection) throws IOException {
        // Longer pages are cut at 16 KiB.
        byte[] buffer = new byte[MAX_BYTES];
        int length = 0;
        InputStream in = connection.getInputStream();
        try {
            int count;
            // Reads until the buffer is full or the stream ends.
            while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) != -1) {
                length += count;
            }
        } finally {
            in.close();
        }
        Charset charset = Charset.forName("UTF-8");
        String type = connection.getContentType();
        int at = type != null ? type.toLowerCase(Locale.US).indexOf("charset=") : -1;
        if (at >= 0) {
            try {
                // "text/html; charset=ISO-8859-1" gives "ISO-8859-1"; a charset followed by more
                // parameters fails to resolve and keeps UTF-8.
                charset = Charset.forName(type.substring(at + 8).replace("\"", "").trim());
            } catch (RuntimeException e) {
                // Unknown charset: keep UTF-8.
            }
        }
        return new String(buffer, 0, length, charset);
    }

    /**
     * Parses CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
     * SONGTITLE; null when the page is not such a line.
     */
    @SuppressWarnings("deprecation")
    private static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = start >= 0 ? lower.indexOf("</body>", start) : -1;
        // Without a body element, every tag is stripped from the whole page:
        // "<html><body>12,1,40,100,9,128,A - B</body></html>" gives "12,1,40,100,9,128,A - B".
        String line = start >= 0 && end >= 0 ? page.substring(start + 6, end) : page.replaceAll("<[^>]*>", "");
        // The limit of 7 keeps commas of the title inside the seventh field.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Any of the six that is not an integer rejects the page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Entities in the title are decoded, e.g. "&amp;" becomes "&".
        String title = Html.fromHtml(fields[6].trim()).toString().trim();
        // Page order is current, status, peak, max, unique, bitrate; the constructor takes title,
        // status, current, unique, peak, max, bitrate.
        return new ShoutcastInfo(title, numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5]);
    }
}
