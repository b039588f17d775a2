package com.mivorio.dev704580.app771072;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Reads a live stream's status from its server's status page ("7.html" at the root of the
 * stream's host), whose body is "current,status,peak,max,unique,bitrate,song title", and reports
 * it on the main thread.
 */
class StreamInfoTask extends MetadataTask<String> {
    /** The status page could not be read as a status line. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -3;

    /**
     * On failure onError(responseText, code) comes first, then onStreamInfo(null).
     */
    interface DownloadListener {
        void onStreamInfo(StreamInfo info);

        void onError(String html, int code);
    }

    private final DownloadListener listener;
    private String errorText;
    private int errorCode;

    StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL statusPage = new URL(stream, "/7.html");
            // Status pages are served to browsers only.
            HttpURLConnection connection = HttpDownloader.openConnection(statusPage.toString(), null,
                    Collections.singletonMap("User-Agent", "Mozilla/5.0"), 15000, 15000);
            try {
                int code = connection.getResponseCode();
                InputStream in = (code / 100 == 2) ? connection.getInputStream() : connection.getErrorStream();
                String page = (in != null) ? read(in) : "";
                if (code / 100 != 2) {
                    return fail(page, ERROR_HTTP);
                }
                StreamInfo info = parse(page);
                return (info != null) ? info : fail(page, ERROR_BAD_PAGE);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(e.toString(), ERROR_CONNECTION);
        }
    }

    private Object fail(String text, int code) {
        errorText = text;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            listener.onError(errorText, errorCode);
        }
        listener.onStreamInfo((StreamInfo) result);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    /**
     * Null when the page holds no status line.
     */
    static StreamInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
