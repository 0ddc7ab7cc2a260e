/*
 * Fetches and parses the status page in the background. doInBackground downloads the body, parse
 * turns it into a StreamInfo, and TrackInfoTask passes that to the listener. Any failure, from a
 * bad uri through a timeout to a malformed body, ends as StreamInfo.empty().
 */
package com.talvebex.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's status page, 7.html beside the stream, whose body holds
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
final class StreamInfoTask extends TrackInfoTask<String> {

    StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        try {
            final URL url = new URL(new URL(uris[0]), "/7.html");
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Ten-second limits on connecting and on each read keep a silent server from holding
            // the worker thread forever.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast answers a browser's agent with the page, others with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                // The loop stops on cancellation, at end of stream, or once 65536 bytes are held.
                // The size is checked before each read, so the body can run up to 1023 bytes past
                // that limit.
                for (int n; !isCancelled() && body.size() < 65536 && (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                // A cancelled task still parses what it read, but AsyncTask does not call
                // onPostExecute for it.
                return parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return StreamInfo.empty();
        }
    }

    // The figures without the markup around them; fewer than seven fields or a field that is not
    // a number gives StreamInfo.empty(). The song title keeps any commas it has.
    static StreamInfo parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps any later commas inside the title. For
        // example, "<body>12,1,30,100,25,128,Artist - Song, Live</body>" gives 12 current, status
        // 1, 30 peak, 100 max, 25 unique, bitrate 128 and the title "Artist - Song, Live".
        final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        try {
            final StreamInfo info = new StreamInfo();
            // The fields follow the page's order, not the order of StreamInfo's fields, so status
            // is the second field.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.setSongTitle(fields[6].trim());
            return info;
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
    }
}
