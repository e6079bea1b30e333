/*
 * Sends each request as a POST with a content type, streams the body from an InputStream, closes
 * both streams and returns the status code. The connection is disconnected afterwards whether the
 * request succeeds or fails. The registration sends JSON bytes. Both log uploads go through
 * sendZip, which adds the user name, app code and encryption headers and streams the zip file. The
 * settings download is left to FileDownloader, with an address built from the manifest meta-data.
 */
package com.belrefen.manager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.belrefen.helper.FileDownloader;
import com.belrefen.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's HTTP calls: settings files from the settings address (the application's
 * com.belrefen.SETTINGS_URL meta-data), the user registration and the zipped log uploads to the
 * addresses the settings give. Each call returns the HTTP status.
 */
final class Downloader {

    private final AppComponents sdk;

    Downloader(@NonNull AppComponents sdk) {
        this.sdk = sdk;
    }

    private String getSettingsUrl() throws PackageManager.NameNotFoundException {
        ApplicationInfo info = sdk.context.getPackageManager().getApplicationInfo(sdk.context.getPackageName(), PackageManager.GET_META_DATA);
        return info.metaData.getString("com.belrefen.SETTINGS_URL");
    }

    /**
     * Saves the settings file `name`.json to path. The file is written only on a 200 answer.
     */
    int download(@NonNull String name, @NonNull String path) throws PackageManager.NameNotFoundException {
        // The meta-data value is used as a bare prefix: with name "settings" the address is that
        // value followed directly by "settings.json", so any separator must already end the value.
        return FileDownloader.download(getSettingsUrl() + name + ".json", path).responseCode;
    }

    /**
     * Posts the registration JSON to the settings' SdkCreateUserUrl.
     */
    int post(@NonNull String json) throws IOException {
        HttpURLConnection connection = open(sdk.settings.SdkCreateUserUrl, "application/json");
        // The JSON is encoded as UTF-8 bytes before being streamed.
        return send(connection, new ByteArrayInputStream(json.getBytes("UTF-8")));
    }

    /**
     * Posts the zipped goal logs to the settings' SdkGoalLogsUrl.
     */
    int post(@NonNull String zipPath, String username, String appCode, String encryption) throws IOException {
        return sendZip(sdk.settings.SdkGoalLogsUrl, zipPath, username, appCode, encryption);
    }

    /**
     * Posts the zipped poll logs to the settings' SdkPollLogsUrl.
     */
    int upload(@NonNull String zipPath, String username, String appCode, String encryption) throws IOException {
        return sendZip(sdk.settings.SdkPollLogsUrl, zipPath, username, appCode, encryption);
    }

    private int sendZip(String url, String zipPath, String username, String appCode, String encryption) throws IOException {
        HttpURLConnection connection = open(url, "application/zip");
        connection.setRequestProperty("Username", username);
        connection.setRequestProperty("AppCode", appCode);
        connection.setRequestProperty("Encryption", encryption);
        return send(connection, new FileInputStream(new File(zipPath)));
    }

    private static HttpURLConnection open(String url, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // Output must be enabled before send calls getOutputStream, or the connection cannot write
        // a body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        return connection;
    }

    private static int send(HttpURLConnection connection, InputStream body) throws IOException {
        try {
            // copy closes the output stream, which ends the request body, before the status is
            // read. getResponseCode then waits for the answer; a network failure throws to the
            // caller after the disconnect.
            copy(body, connection.getOutputStream());
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Loops until read reports the end with -1. Each chunk of at most 8192 bytes is
            // written as it is read, so a zip file is never held in memory whole.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }
}
