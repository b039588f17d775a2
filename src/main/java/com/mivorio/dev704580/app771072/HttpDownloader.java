/*
 * Fetches a URL in two stages: openConnection sends the GET and follows redirect responses itself,
 * one fresh connection per hop, until a non-redirect response arrives. The caller may then vet
 * that response with hasUnacceptableContentType and hand it to download, which copies the body
 * into a file and disconnects on every path. Progress flows back through a ProgressListener, whose
 * return value is also the only way to cancel a running copy. The class keeps no state between
 * calls.
 */
package com.mivorio.dev704580.app771072;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP GET for FileDownloader: opens a connection that follows redirects (also from http to
 * https, which HttpURLConnection does not do by itself), checks the content type, and streams
 * the body into a file with progress reports.
 */
final class HttpDownloader {
    /**
     * The count is checked only after a further redirect arrives, so ten hops are followed and an
     * eleventh redirect response throws.
     */
    private static final int MAX_REDIRECTS = 10;
    /**
     * Each read takes at most this many bytes, so a listener step smaller than this still gets one
     * report per read, not several.
     */
    private static final int COPY_BUFFER_SIZE = 16 * 1024;

    /**
     * Told how a transfer goes; publishProgress returning true stops it.
     */
    interface ProgressListener {
        /**
         * Bytes between two publishProgress calls.
         */
        int getBufferSize();

        /**
         * Called once before the first byte, with the Content-Length, or -1 when the server
         * gives none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Gets the running byte total; returning true cancels the transfer and the partly written
         * file is deleted.
         */
        boolean publishProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Sends the request and follows up to ten redirects, so the connection returned holds the
     * final response (its code is not checked here). The Accept header is sent when acceptHeader
     * is not null, and every extra header on each request. Never returns null: a URL that is not
     * http or https, a redirect without a Location or too many redirects throw an IOException.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> extraHeaders,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // A malformed URL fails here with MalformedURLException, which is an IOException.
        URL current = new URL(url);
        for (int redirects = 0; ; redirects++) {
            URLConnection urlConnection = current.openConnection();
            // Schemes such as file or ftp give a non-HTTP connection and end the loop at once.
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not an http or https URL: " + current);
            }
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            // Redirects are followed by this loop instead, so each hop gets the timeouts and
            // headers again and may switch between http and https.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (extraHeaders != null) {
                for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code;
            try {
                // getResponseCode sends the request and waits for the status; a connection that
                // fails here is released before the error is rethrown.
                code = connection.getResponseCode();
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
            if (!isRedirect(code)) {
                return connection;
            }
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null) {
                throw new IOException("HTTP " + code + " without a Location header: " + current);
            }
            if (redirects >= MAX_REDIRECTS) {
                throw new IOException("Too many redirects: " + url);
            }
            // Location may be relative to the URL that answered.
            current = new URL(current, location);
        }
    }

    private static boolean isRedirect(int code) {
        // 307 and 308 are written as numbers because HttpURLConnection has no named constants for
        // them; 304 and every other 3xx code are returned as final responses.
        return code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308;
    }

    /**
     * True when the response's MIME type (the content type without parameters such as charset)
     * equals one of mimeTypes, ignoring case. A response without a content type is acceptable.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null || mimeTypes == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        // For example text/html; charset=UTF-8 becomes text/html, which matches an entry written
        // TEXT/HTML with spaces around it, since both sides are trimmed and compared without case.
        String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String unacceptable : mimeTypes) {
            if (unacceptable != null && mimeType.equalsIgnoreCase(unacceptable.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the response body into target (creating its folder) and disconnects. A response
     * other than 2xx throws an IOException before the file is touched. publishProgress is called
     * every getBufferSize() bytes and once at the end; when it returns true the transfer stops and
     * this returns normally with the file deleted. A failed transfer deletes the file and throws.
     * listener may be null.
     */
    static void download(HttpURLConnection connection, File target, ProgressListener listener) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        boolean opened = false;
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            // The status is checked before the file is opened, so an error page never replaces an
            // existing target.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + connection.getURL());
            }
            long totalBytes = contentLength(connection);
            if (listener != null) {
                listener.setTotalBytes(totalBytes);
            }
            // Example: a buffer size of 40000 with full 16384-byte reads reports at 49152 and then
            // after every third read; a size of zero or less becomes 1, reporting after every
            // read.
            int step = (listener != null) ? Math.max(1, listener.getBufferSize()) : 0;

            in = connection.getInputStream();
            // getAbsoluteFile gives a bare relative name a parent as well; if mkdirs cannot create
            // the folder, opening the stream below throws instead.
            File folder = target.getAbsoluteFile().getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            out = new FileOutputStream(target);
            // From here on target may hold partial data, so any exit without complete set deletes
            // it; a failure before this point leaves an existing file alone.
            opened = true;
            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            long doneBytes = 0;
            long unreported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                doneBytes += count;
                unreported += count;
                // The counter restarts at zero rather than subtracting step, so any overshoot is
                // not carried into the next interval.
                if (listener != null && unreported >= step) {
                    unreported = 0;
                    if (listener.publishProgress(doneBytes)) {
                        // Returning from inside try still runs finally, where complete is false,
                        // so the partial file is deleted.
                        return;
                    }
                }
            }
            // Closed here rather than in finally, so that a failed final write is an error.
            out.close();
            out = null;
            // The final report comes even when it repeats the last total; cancelling at this point
            // still deletes the fully written file.
            if (listener != null && listener.publishProgress(doneBytes)) {
                return;
            }
            complete = true;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            connection.disconnect();
            if (opened && !complete) {
                target.delete();
            }
        }
    }

    /**
     * The Content-Length header as a long (getContentLength is an int, getContentLengthLong needs
     * API 24), or -1.
     */
    private static long contentLength(HttpURLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // treated as unknown
            }
        }
        return -1;
    }

    private static void closeQuietly(Closeable closeable) {
        // Null is skipped, so this can be called for a stream that was never opened or was already
        // closed and cleared.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to do with a stream that is being abandoned
            }
        }
    }
}
