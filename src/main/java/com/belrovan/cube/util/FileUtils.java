/*
 * Writes a string to a file as UTF-8, replacing anything the file held; the finally block closes
 * the stream even when the write throws.
 */
package com.belrovan.cube.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Writes the text as UTF-8, replacing whatever the file held.
     */
    public static void saveFile(File file, String text) throws IOException {
        // The false append flag truncates an existing file before writing.
        OutputStream out = new FileOutputStream(file, false);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
