package com.mivorio.dev137436.app235593;

import java.util.Locale;

/**
 * A Shoutcast server's status line from its 7.html page; {@link #empty()} stands for "no data".
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String title = "";

    /** The one shared instance that means there is no stream data; callers compare it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Parses a 7.html page, whose body is "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
     * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE". The song title is the rest of the line and
     * may hold commas.
     *
     * @return the parsed info, or null when the page is not such a line
     */
    static ShoutcastInfo parse(String page) {
        String line = page;
        int start = page.toLowerCase(Locale.US).indexOf("<body>");
        if (start >= 0) {
            line = page.substring(start + "<body>".length());
        }
        int end = line.toLowerCase(Locale.US).lastIndexOf("</body>");
        if (end >= 0) {
            line = line.substring(0, end);
        }
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.title = fields[6];
        return info;
    }
}
