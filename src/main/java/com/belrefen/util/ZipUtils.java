/*
 * Streams one file's bytes into a new zip archive as a single entry and reports success as a
 * boolean. Both streams are closed on every path through IoUtils.closeQuietly.
 */
package com.belrefen.util;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs one file into a zip archive for upload.
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Writes zipFile holding a single entry named file.getName() with file's content. Returns
     * false on any error, e.g. a missing input file; zipFile may then be left partly written.
     */
    public static boolean zip(@NonNull File file, @NonNull File zipFile) {
        InputStream input = null;
        ZipOutputStream output = null;
        try {
            input = new FileInputStream(file);
            output = new ZipOutputStream(new FileOutputStream(zipFile));
            output.putNextEntry(new ZipEntry(file.getName()));

            // Copies in 8 KB chunks until read returns -1 at end of stream; count limits each
            // write to the bytes actually read.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            output.closeEntry();
            // Closed here rather than only in finally so a failure to finish the archive returns
            // false.
            output.close();
            // Cleared so the finally block does not close the archive a second time.
            output = null;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The input is closed on success and on failure; a null stream from an early failure
            // is skipped by closeQuietly.
            IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(output);
        }
    }
}
