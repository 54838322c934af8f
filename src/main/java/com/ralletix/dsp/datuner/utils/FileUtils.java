/*
 * Static helpers for file and zip I/O, dp and sp to pixel conversion, remote config lookups with
 * fallbacks, view outlines, and launching share, support and store screens. Each config reader
 * starts from the remote string for a key and treats an empty value as unset, falling back to a
 * caller default, a string resource or a color resource. The stream readers and copiers move data
 * in 1024-byte chunks until read returns -1, and close their streams in finally blocks that
 * swallow close errors. unzip checks each entry's canonical path against the target directory
 * before it writes anything for that entry.
 */
package com.ralletix.dsp.datuner.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;

import com.ralletix.dsp.datuner.App;
import com.cyrolin.dsp.datuna.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * Delete a file, including all sub-files if it is a directory
     */
    public static void deleteRecursively(File file) {
        // Children are deleted first, because File.delete cannot remove a directory that still has
        // contents.
        if (file.isDirectory()) {
            for (File child : file.listFiles())
                deleteRecursively(child);
        }

        file.delete();
    }

    public static float dpToPx(float dp, Context context){
        // densityDpi divided by DENSITY_DEFAULT (160) gives the scale, so 10dp on a 480dpi screen
        // is 10 * 480 / 160 = 30px; the result stays an unrounded float.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static void openSupportLink(Context ctx) {
        try {
            String supportUrl = ctx.getString(R.string.support_link);
            // The intent's target is parsed from a string resource; if no app handles the intent,
            // startActivity throws and the catch shows a short error toast.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(supportUrl));
            ctx.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(ctx, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean getBooleanConfig(FirebaseRemoteConfig remoteConfig, String key, boolean defaultValue) {
        String configValue = remoteConfig.getString(key);
        // Only the exact text "true" gives true, so "TRUE" or "1" give false; an empty value keeps
        // the caller's default.
        if (!TextUtils.isEmpty(configValue))
            defaultValue = configValue.equals("true");
        return defaultValue;
    }


    public static int getColorConfig(Context context, FirebaseRemoteConfig remoteConfig, String key, int defaultColorId) {
        String color = remoteConfig.getString(key);
        if (!TextUtils.isEmpty(color)) {
            try {
                // parseColor throws for text it cannot read, and that case falls back to the color
                // resource just as an empty value does.
                return Color.parseColor(color);
            } catch (Exception e) {
                return ContextCompat.getColor(context, defaultColorId);
            }
        } else
            return ContextCompat.getColor(context, defaultColorId);
    }

    public static String getStringConfig(Context context, FirebaseRemoteConfig remoteConfig, String key) {
        // Resource id 0 means no fallback resource, so an unset key yields an empty string.
        return getStringConfigOrResource(context, remoteConfig, key, 0);
    }

    public static String getStringConfigOrResource(Context context, FirebaseRemoteConfig remoteConfig, String key, int stringResourceDefaultValue) {
        String configValue = remoteConfig.getString(key);
        if (TextUtils.isEmpty(configValue))
            configValue = stringResourceDefaultValue != 0 ? context.getString(stringResourceDefaultValue) : "";
        return configValue;
    }

    public static String getRawConfig(FirebaseRemoteConfig remoteConfig, String key) {
        // Returns the remote value as is, with no fallback when it is empty.
        return remoteConfig.getString(key);
    }

    public static String getStringConfigOrDefault(FirebaseRemoteConfig remoteConfig, String key, String defaultValue) {
        String configValue = remoteConfig.getString(key);
        // TextUtils.isEmpty covers both null and "", and either gives defaultValue.
        return TextUtils.isEmpty(configValue) ? defaultValue : configValue;
    }

    /**
     * Reads the named entry of a zip stream as UTF-8 text
     * @return the entry's text, or null if the zip has no such entry
     */
    public static String readZipEntry(InputStream inputStream, String entryName) throws IOException {
        int bufferSize = 1024;
        ZipEntry zipEntry = null;
        ZipInputStream zis = null;

        try {
            zis = new ZipInputStream(new BufferedInputStream(inputStream));
            byte[] buffer = new byte[bufferSize];

            // Entries are scanned in stream order, and the first one whose name matches exactly is
            // returned; non-matching entries are skipped with closeEntry.
            while ((zipEntry = zis.getNextEntry()) != null) {
                if (zipEntry.getName().equals(entryName)) {
                    int numReadBytes = 0;
                    // Grows as it reads, since a streamed entry may report its size as -1.
                    java.io.ByteArrayOutputStream zipBytes = new java.io.ByteArrayOutputStream();

                    // Within an entry, read returns -1 at that entry's end, so only this entry's
                    // bytes are collected.
                    while ((numReadBytes = zis.read(buffer)) != -1) {
                        zipBytes.write(buffer, 0, numReadBytes);
                    }

                    return new String(zipBytes.toByteArray(), StandardCharsets.UTF_8);
                } else
                    zis.closeEntry();

            }
        } finally {

            // Closing zis also closes the caller's inputStream, whether the method returns, throws
            // or finds no match.
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception ignored) {

                }
            }
        }

        return null;
    }

    /**
     * Open the Play Store subscription screen for the given product
     */
    public static void openSubscriptions(Activity ctx, String subscriptionProductId) {
        //Linking directly to the Subscription screen
        final String PATTERN = "https://play.google.com/store/account/subscriptions?package=%s&sku=%s";

        // The package name and the product id fill the two query parameters of the pattern, in
        // that order.
        Uri uri = Uri.parse(String.format(PATTERN, ctx.getPackageName(), subscriptionProductId));

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(ctx, R.string.error, Toast.LENGTH_SHORT).show();
        }
        // The event is logged whether or not the store screen could be opened.
        App.getAnalytics().logEvent("opened_store_for_subscriptions");
    }

    /**
     * Reads all lines of the file and joins them without line separators
     * @return the file's content
     * @throws IOException if error reading file
     */
    public static String readFile(File path) throws IOException {
        FileInputStream fis = null;
        BufferedReader bufferedReader = null;

        try {
            fis = new FileInputStream(path);
            // No charset is given, so bytes are decoded with the platform default.
            bufferedReader = new BufferedReader(new InputStreamReader(fis));
            String s;
            StringBuilder sb = new StringBuilder();
            // readLine strips line terminators and none are appended back, so the lines "a" and
            // "b" come out as "ab".
            while ((s = bufferedReader.readLine()) != null) {
                sb.append(s);
            }
            return sb.toString();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {

                }
            }

            if (bufferedReader != null) {

                try {
                    bufferedReader.close();
                } catch (Exception ignored) {

                }
            }
        }
    }

    /**
     * Joins lines exactly as readFile does; closing the reader closes the caller's stream, so the
     * stream cannot be read again afterwards.
     */
    public static String readStream(InputStream stream) throws IOException {

        BufferedReader bufferedReader = null;

        try {

            String s;
            bufferedReader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();

            while ((s = bufferedReader.readLine()) != null) {
                sb.append(s);
            }

            return sb.toString();
        } finally {
            if (bufferedReader != null) {

                try {
                    bufferedReader.close();
                } catch (Exception ignored) {

                }
            }
        }

    }

    /**
     * Apply round corners to a view
     */
    public static void setRoundedOutline(View view, final int radiusPx) {
        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The rectangle is taken from the view's current size on each call, so the rounded
                // corners follow later size changes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
            }
        };
        view.setOutlineProvider(viewOutlineProvider);
        // Without clipping, the outline would only shape shadows and the content would still draw
        // square corners.
        view.setClipToOutline(true);
    }

    /**
     * Function to share the current app
     */
    public static void shareApp(Activity ctx) {


        App.getAnalytics().logEvent("shared_the_app");
        // ShareCompat builds a text/plain send intent carrying the share_copy string and shows it
        // through a chooser.
        new ShareCompat.IntentBuilder(ctx)
                .setType("text/plain")
                .setText(ctx.getString(R.string.share_copy))
                .startChooser();

    }

    /**
     * Copies a source file to a destination file
     * @return boolean indicating if the copy was successful or not
     */
    public static boolean copyFile(File srcFile, File dstFile) {

        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(dstFile);

            // Transfer bytes from in to out
            final int bufferSize = 1024;
            byte[] buf = new byte[bufferSize];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            // The finally block still flushes and closes both streams before this true reaches the
            // caller.
            return true;
        } catch (Exception e) {
            // Any failure while opening or copying is printed and falls through to return false.
            e.printStackTrace();
        } finally {

            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException ignored) {

                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {

                }
            }
        }

        return false;
    }

    /**
     * Convert scaled-pixels (sp) into actual pixels.
     * @return the equivalent pixel value
     */
    public static int spToPx(float sp, Context ctx) {
        // applyDimension uses the scaled density, so the user's font scale counts; the int cast
        // truncates, so 10.7px becomes 10.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, ctx
                .getResources().getDisplayMetrics());
    }

    /**
     * Unzip file to the given directory
     * @throws IOException if zip could not be extracted and saved
     */
    public static void unzip(InputStream is, String directory) throws IOException {
        int bufferSize = 1024;
        ZipEntry zipEntry = null;
        ZipInputStream zis = null;
        FileOutputStream fos=null;

        try {
            zis = new ZipInputStream(new BufferedInputStream(is));
            byte[] buffer = new byte[bufferSize];

            //Create output dirs
            File targetDir = new File(directory);
            // The target directory is created first; if that fails, an IOException with no message
            // is thrown.
            if(!targetDir.exists()) {
                if(!targetDir.mkdirs())
                    throw new IOException();
            }
            // Canonical paths resolve ".." and symbolic links, so the check below compares real
            // locations.
            String targetPath = targetDir.getCanonicalPath();

            while ((zipEntry = zis.getNextEntry()) != null){
                String entryName = zipEntry.getName();
                File destFile = new File(directory, entryName);

                // Reject entries that would land outside the target directory
                String destPath = destFile.getCanonicalPath();
                // With target /data/x, the entry "../y/a" resolves to /data/y/a and is rejected;
                // the separator suffix also keeps /data/xy from passing as a prefix match for
                // /data/x.
                if (!destPath.equals(targetPath) && !destPath.startsWith(targetPath + File.separator))
                    throw new IOException();

                // Directory entries only create folders. File entries create any missing parent
                // folders before their content is written.
                if(zipEntry.isDirectory()) {
                    // A directory entry that already exists on disk is left as it is.
                    if(!destFile.exists()) { //Create dir
                        if(!destFile.mkdirs())
                            throw new IOException();
                    }

                    continue;
                }

                // Make sure another file with the same name does not already exist
                if(destFile.exists()) {
                    // An existing file of the same name is deleted before the entry is written; if
                    // the delete fails, an IOException is thrown.
                    if(!destFile.delete())
                        throw new IOException();
                }

                // Write the file
                File parentDir = destFile.getParentFile();
                // An entry's parent folders may have no directory entries of their own, so they
                // are created here.
                if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs())
                    throw new IOException();
                fos = new FileOutputStream(destFile);
                int count;

                while ((count = zis.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }

                fos.close();
                // The stream is set to null after each entry, so the finally block only closes a
                // stream left open by an exception in the middle of an entry.
                fos = null;
                zis.closeEntry();
            }

        } finally {

            if (zis != null) {
                try {
                    // Closing zis also closes the caller's stream.
                    zis.close();
                } catch (Exception ignored) {

                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {

                }
            }
        }
    }


    /**
     * Write file
     */
    public static boolean writeFile(File file, byte[] content) {
        FileOutputStream outStream = null;

        try {
            outStream = new FileOutputStream(file);
            outStream.write(content);
            // Closing inside the try means a close failure is reported as false, and setting the
            // field to null keeps the finally block from closing it a second time.
            outStream.close();
            outStream = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }
}
