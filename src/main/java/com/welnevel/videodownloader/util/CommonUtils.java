/*
 * Static helpers for size text, free space, unique file names, share choosers and OK-only dialogs.
 * Each method stands alone.
 */
package com.welnevel.videodownloader.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.StatFs;

import java.io.File;
import java.util.Locale;

public class CommonUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    /**
     * Divides by 1024 until the value is under 1024 or the unit is GB, the last unit. Example:
     * 1536 gives "1.5 KB", 500 stays "500 B" with no decimal, and 5 TB shows as "5120.0 GB".
     * Negative values skip the loop and print as bytes.
     */
    public static String formatSize(long bytes) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " " + UNITS[0] : String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }

    /**
     * Bytes free for the app on the file system that holds dir.
     */
    public static long getFreeSpace(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        // Casting to long before multiplying keeps large volumes from overflowing int.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * Returns name, or while a file of that name exists in dir, name with a number put before its
     * extension: "clip.mp4", "clip-1.mp4", "clip-2.mp4".
     */
    public static String uniqueFileName(File dir, String name) {
        int dot = name.lastIndexOf('.');
        // Using dot > 0 keeps a leading dot as part of the base. Example: ".nomedia" has no
        // extension and becomes ".nomedia-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String unique = name;
        // Counts up from 1, checking the disk once per candidate, until a name is free in dir.
        for (int i = 1; new File(dir, unique).exists(); i++) {
            unique = base + "-" + i + extension;
        }
        return unique;
    }

    public static void startChooser(int titleRes, Context context, Intent intent) {
        Intent chooser = Intent.createChooser(intent, context.getString(titleRes));
        // NEW_TASK lets the chooser start from a non-activity context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static Dialog createDialog(Context context, int messageRes) {
        return new AlertDialog.Builder(context)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
