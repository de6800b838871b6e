package com.ralsator.souratalkahfmuhammadayyub;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live Shoutcast stream. execute(streamUrl) fetches "/7.html" from the
 * stream's server, whose body is one comma-separated line:
 * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
 * (the title may itself contain commas). Reports null when the page cannot be read or parsed.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_BYTES = 16 * 1024;

    public StreamTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata readTrackInfo(String streamUrl) throws Exception {
        URL stream = new URL(streamUrl);
        URL statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Shoutcast answers a non-browser client with the audio stream instead of the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            return parse(readBody(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static String readBody(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_BYTES && (n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * The status line without its html tags and entities, split into the seven fields.
     */
    static StreamMetadata parse(String page) {
        String line = Html.fromHtml(page).toString().trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            return new StreamMetadata(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
