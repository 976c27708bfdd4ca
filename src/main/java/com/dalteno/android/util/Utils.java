/*
 * Static helpers: two checks of the device's Android API level and a writer that saves a bitmap to
 * a file as a JPEG.
 */
package com.dalteno.android.util;

import android.graphics.Bitmap;
import android.os.Build;

import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {

    /**
     * True on API level 11 or newer.
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * True on API level 16 or newer.
     */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Writes the bitmap to path as a JPEG; false when it could not be written.
     */
    public static boolean saveBitmap2JPG(Bitmap bitmap, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // Quality is 90 out of 100; compress's own false result is passed on, and the finally
            // block still closes the stream after this return.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // out stays null when the constructor throws (a missing folder, for one), so there is
            // nothing to close.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
