package com.ralletix.dsp.datuner.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for writing to and reading from the app's folder in the shared Downloads collection
 * through MediaStore. These MediaStore.Downloads calls need API 29 or later.
 */
public class MediaStoreUtils {

    /**
     * Gives "Download/DaTuner/". findDownloadUri compares RELATIVE_PATH with this exact string,
     * trailing slash included.
     */
    final public static String RELATIVE_DOWNLOAD_PATH = String.format("%s/%s/", Environment.DIRECTORY_DOWNLOADS, "DaTuner");

    /**
     * Copy source file to downloads and return the new file's uri if success, null if failed
     */
    public static Uri saveToDownloads(Context ctx, File srcFile, String fileName) {
        return insertDownload(ctx, srcFile, fileName, false);
    }

    /**
     * Move source file to downloads and return the new file's uri if success, null if failed
     */
    public static Uri moveToDownloads(Context ctx, File srcFile, String fileName) {
        return insertDownload(ctx, srcFile, fileName, true);
    }

    /**
     * Insert download and return the new file's uri if success, null if failed
     */
    private static Uri insertDownload(Context ctx, File srcFile, String fileName, boolean removeSourceFile) {
        Uri outputUri = null;
        ContentResolver resolver = ctx.getContentResolver();
        Uri extVolumeUri;
        ContentValues newFileDetails;

        try {
            newFileDetails = new ContentValues();
            newFileDetails.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            newFileDetails.put(MediaStore.Downloads.RELATIVE_PATH, RELATIVE_DOWNLOAD_PATH);
            // While IS_PENDING is 1, other apps do not see the entry, so a half-copied file never
            // shows up.
            newFileDetails.put(MediaStore.Downloads.IS_PENDING, 1);

            extVolumeUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            Uri fileUriInsert =  resolver.insert(extVolumeUri, newFileDetails);

            // A null insert result is turned into an exception, so failure takes the single catch
            // path.
            if (fileUriInsert == null)
                throw new FileNotFoundException();

            // Set only after a row exists, so the catch block deletes only a row this call
            // created.
            outputUri = fileUriInsert;

            //Do the actual copy
            try (InputStream inputStream = new FileInputStream(srcFile);
                 OutputStream outputStream = resolver.openOutputStream(outputUri)) {
                byte[] buffer = new byte[1024];
                int count;
                while((count = inputStream.read(buffer)) > 0 ) {
                    outputStream.write(buffer, 0, count);
                }
            }

            //Enable file
            newFileDetails.clear();
            // Uses the same is_pending column as Downloads.IS_PENDING. Setting it to 0 makes the
            // finished file visible.
            newFileDetails.put(MediaStore.Images.Media.IS_PENDING, 0);

            resolver.update(outputUri, newFileDetails, null, null);

            //Delete the source file and parent folder if requested
            if (removeSourceFile) {
                srcFile.delete();
                File parentFile = srcFile.getParentFile();

                if (parentFile != null) {
                    parentFile.delete();
                }
            }


            return outputUri;

        } catch (Exception ex) {
            ex.printStackTrace();
            // Removes the pending row so no partial file is left in Downloads.
            if (outputUri != null) //If fail, delete the new file
                resolver.delete(outputUri, null, null);
        }

        return null;
    }

    /**
     * Returns the uri for the desired content name within the APP bundle downloads folder or null if not existing
     */
    public static Uri findDownloadUri(Context ctx, String fileName) {
        Uri fileUri = null;
        ContentResolver contentResolver = ctx.getContentResolver();

        // Both path and name must match exactly. When several rows match, the first row returned
        // is used.
        String whereClause = String.format("%s = ? and %s = ?", MediaStore.Downloads.RELATIVE_PATH, MediaStore.Downloads.DISPLAY_NAME);
        Cursor cursor = null;
        try {
            Uri downloadUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;

            String[] whereArgs = new String[]{
                    RELATIVE_DOWNLOAD_PATH,
                    fileName
            };

            cursor = contentResolver.query(downloadUri, new String[]{MediaStore.Downloads._ID},
                    whereClause, whereArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                long mediaId = cursor.getLong(idColumnIndex);
                fileUri = ContentUris.withAppendedId(downloadUri, mediaId);
            }
        } catch (Exception e) {
            // Query errors are printed and give null, the same result as "not found".
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return fileUri;
    }

    /**
     * Find file uri and return file name if exists. If null is returned then it does not exist
     */
    public static String getDisplayName(Context ctx, Uri fileUri) {
        ContentResolver contentResolver = ctx.getContentResolver();
        String result = null;

        // Exceptions from the query are not caught here and reach the caller. The result is null
        // when the URI has no row.
        try (Cursor returnCursor = contentResolver.query(fileUri, null, null, null, null, null)) {

            if (returnCursor != null && returnCursor.moveToFirst()) {
                int displayNameIdx = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                result = returnCursor.getString(displayNameIdx);
            }

        }

        return result;
    }

    /**
     * Get input stream from received uri or null if not possible
     */
    public static InputStream openUriStream(Context ctx, Uri fileUri) {
        try {
            // The caller owns the returned stream and must close it. Any failure, including a
            // missing file, gives null.
            return ctx.getContentResolver().openInputStream(fileUri);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Save memory bytes to the app's folder within Downloads under the given file name
     * @return a Uri to the saved file if success, null if something went wrong
     */
    public static Uri saveBytesToDownloads(Context ctx, byte[] buffer, String fileName) {
        // Same pending-insert, write, then publish order as insertDownload, with the same cleanup
        // on failure.
        Uri outputUri = null;
        ContentResolver resolver = ctx.getContentResolver();
        Uri extVolumeUri;
        ContentValues newFileDetails;

        try {
            newFileDetails = new ContentValues();
            newFileDetails.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            newFileDetails.put(MediaStore.Downloads.RELATIVE_PATH, RELATIVE_DOWNLOAD_PATH);
            newFileDetails.put(MediaStore.Downloads.IS_PENDING, 1);

            extVolumeUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            Uri fileUriInsert =  resolver.insert(extVolumeUri, newFileDetails);

            if (fileUriInsert == null)
                throw new FileNotFoundException();

            outputUri = fileUriInsert;

            //Do the actual copy
            try (OutputStream outputStream = resolver.openOutputStream(outputUri)) {
                // The whole array is written in one call. An empty array produces an empty file.
                outputStream.write(buffer, 0, buffer.length);
            }

            //Enable file
            newFileDetails.clear();
            newFileDetails.put(MediaStore.Images.Media.IS_PENDING, 0);

            resolver.update(outputUri, newFileDetails, null, null);

            return outputUri;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (outputUri != null) //If fail, delete the new file
                resolver.delete(outputUri, null, null);
        }

        return null;
    }
}
