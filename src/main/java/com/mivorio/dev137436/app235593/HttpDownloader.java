package com.mivorio.dev137436.app235593;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener that can stop it.
 */
public final class HttpDownloader {
    public interface ProgressListener {
        /** How many bytes to read between two progress reports. */
        int getChunkSize();

        /** The length the server gave, or -1 when it gave none. */
        void setTotalBytes(long totalBytes);

        /** @return true when the download is to stop */
        boolean publishProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Connects to uri with an Accept header (when not null) and a User-Agent (when not null),
     * following redirects. A response other than 2xx is an IOException.
     */
    public static HttpURLConnection open(String uri, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + uri);
        }
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of the given types.
     */
    public static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        type = type.trim().toLowerCase(Locale.US);
        for (String unacceptable : unacceptableMimeTypes) {
            if (type.equals(unacceptable.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file, reporting progress after each chunk and at the end. A
     * download that the listener stops ends at once and leaves no partial file.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        listener.setTotalBytes(connection.getContentLengthLong());
        long progress = 0;
        long nextReport = listener.getChunkSize();
        boolean stopped = false;
        try (InputStream in = new BufferedInputStream(connection.getInputStream());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                progress += n;
                if (progress >= nextReport) {
                    nextReport = progress + listener.getChunkSize();
                    if (listener.publishProgress(progress)) {
                        stopped = true;
                        break;
                    }
                }
            }
            if (!stopped) {
                stopped = listener.publishProgress(progress);
            }
        } finally {
            connection.disconnect();
        }
        if (stopped) {
            file.delete();
        }
    }
}
