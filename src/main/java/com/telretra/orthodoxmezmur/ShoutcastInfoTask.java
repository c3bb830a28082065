package com.telretra.orthodoxmezmur;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Looks up a live stream's server status on its status page (scheme://host:port/7.html), whose
 * body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE (the title may hold commas).
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    /** Receives the outcome on the main thread. */
    public interface DownloadListener {
        /** Gets the status, or {@link TrackMetadata#empty()} right after a failure. */
        void onDownloadComplete(TrackMetadata metadata);

        /**
         * @param body the page for -1 (not a status page) and -3 (parse error), else null
         * @param status -1, -3, or -2 for a connection or read error
         */
        void onDownloadFailed(String body, int status);
    }

    private final DownloadListener downloadListener;
    private int status;
    private String body;

    public ShoutcastInfoTask(DownloadListener listener) {
        // onPostExecute is overridden, so the base class's callback is never used.
        super(null);
        downloadListener = listener;
    }

    /** Fetches the status page of the one given stream URL. */
    @Override
    protected TrackMetadata doInBackground(String... params) {
        try {
            URL stream = new URL(params[0]);
            // Keeps the stream's scheme, host and port; a port of -1 means the protocol's default.
            // The stream's path and query are dropped.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection)page.openConnection();
            // The servers send this page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                body = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // body stays null here, and that null is what the listener gets.
            status = -2;
            return TrackMetadata.empty();
        }
        // Locale.ROOT keeps the tag search independent of the device language.
        String lower = body.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            status = -1;
            return TrackMetadata.empty();
        }
        // Six is the length of "<body>". The limit of 7 leaves every comma after the sixth inside
        // the song title.
        String[] fields = body.substring(start + 6, end).split(",", 7);
        try {
            // Fewer than seven fields, or a number that does not parse, gives -3.
            if (fields.length == 7) {
                return new TrackMetadata(parse(fields[0]), parse(fields[1]), parse(fields[2]),
                        parse(fields[3]), parse(fields[4]), parse(fields[5]), fields[6]);
            }
        } catch (NumberFormatException e) {
            // Reported below.
        }
        status = -3;
        return TrackMetadata.empty();
    }

    private static int parse(String field) {
        return Integer.parseInt(field.trim());
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // Status stays 0 on success. A failure is reported first, then the empty result is passed
        // on as well.
        if (status < 0) {
            downloadListener.onDownloadFailed(body, status);
        }
        downloadListener.onDownloadComplete(result);
    }
}
