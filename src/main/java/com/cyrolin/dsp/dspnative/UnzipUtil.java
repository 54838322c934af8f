/*
 * Copies one entry out of a zip archive into a directory, streaming it through an 8 KB buffer.
 */
package com.cyrolin.dsp.dspnative;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipUtil {
    /**
     * Copies one entry of a zip file (such as the installed APK) into destDir under the entry's
     * file name.
     */
    public static void extractFile(String zipPath, String entryName, String destDir) throws IOException {
        // Try-with-resources closes the archive even when the entry is missing.
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null)
                throw new IOException(entryName + " not found in " + zipPath);
            // Only the last path segment is kept, so lib/arm64/libx.so lands at destDir/libx.so,
            // truncating any file already there.
            File dest = new File(destDir, new File(entryName).getName());
            try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the entry, which ends the loop.
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            }
        }
    }
}
