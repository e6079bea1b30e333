/*
 * Downloads a URL into a file with HttpURLConnection and reports the HTTP status and content type.
 * The body is copied in 8 KB chunks only on a 200 answer, and any other status is reported without
 * touching the file. Every stream and the connection are closed in all cases.
 */
package com.belrefen.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrefen.util.IoUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves the file at a URL to a local path.
 */
public final class FileDownloader {

    /**
     * Stays at -1 with null metadata unless the request gets as far as a status and the copy
     * completes.
     */
    public static final class DownloadResult {
        /**
         * The HTTP status, or -1 when the request failed.
         */
        public int responseCode = -1;
        /**
         * The answer's content type.
         */
        @Nullable
        public String metadata;
    }

    /**
     * Writes the body to path only on a 200 answer.
     */
    @NonNull
    public static DownloadResult download(@NonNull String url, @NonNull String path) {
        DownloadResult result = new DownloadResult();
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request; a network error here lands in the catch with
            // responseCode still -1.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                in = connection.getInputStream();
                out = new FileOutputStream(path);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                result.metadata = connection.getContentType();
            }
            // Set after the copy, so an exception while copying leaves -1 even though the server
            // answered 200.
            result.responseCode = responseCode;
        } catch (Exception ignored) {
        } finally {
            // Closed whether or not the copy finished; when the answer was not 200 both are still
            // null.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
