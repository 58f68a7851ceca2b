package com.mivorio.dev137436.app235593;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;

/**
 * TODO(cache helper): skeleton.
 */
public final class HttpDownloader {
    public interface ProgressListener {
        int getChunkSize();
        void setTotalBytes(long totalBytes);
        /** @return true when the download is to stop */
        boolean publishProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    public static HttpURLConnection open(String uri, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        return null;
    }

    public static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        return false;
    }

    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
    }
}
