package com.mivorio.dev137436.app235593;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the 7.html status line of a live stream's Shoutcast server in the background and reports
 * it on the main thread; a failed fetch reports {@link ShoutcastInfo#empty()}.
 */
public class HiddenShoutcastTrackInfoLoader extends TrackInfoLoader<String> {
    public interface Callback {
        void onInfoReady(ShoutcastInfo info);
    }

    /** Shoutcast servers answer 7.html to browsers; other clients may get the stream instead. */
    static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MILLIS = 10000;
    /** A 7.html page is one short line; more than this is not one. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final Callback callback;
    private ShoutcastInfo info = ShoutcastInfo.empty();

    public HiddenShoutcastTrackInfoLoader(Callback callback) {
        this.callback = callback;
    }

    /** The 7.html page of the server of streamUrl: its scheme://host:port/7.html. */
    static String statusUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    @Override
    protected Void doInBackground(String... urls) {
        try {
            HttpURLConnection connection = HttpDownloader.open(statusUrl(urls[0]), "text/html",
                    USER_AGENT, TIMEOUT_MILLIS, TIMEOUT_MILLIS);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1 && page.size() < MAX_PAGE_BYTES) {
                    page.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            ShoutcastInfo parsed = ShoutcastInfo.parse(page.toString("UTF-8"));
            if (parsed != null) {
                info = parsed;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        callback.onInfoReady(info);
    }
}
