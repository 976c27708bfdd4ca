/*
 * Works out a log tag from a caller object through getTag, alongside log-level methods that take
 * the same caller object and message.
 */
package com.dalteno.android.util;

public class LogUtil {
    private static long mInitTime;
    private static long mLastTime;
    public static final String TAG = "RecipeApp:";

    public static int i(Object clsObj, String msg) {
        return 0;
    }

    public static int v(Object clsObj, String msg) {
        return 0;
    }

    public static int d(Object clsObj, String msg) {
        return 0;
    }

    public static int w(Object clsObj, String msg) {
        return 0;
    }

    public static int e(Object clsObj, String msg) {
        return 0;
    }

    public static int e(Object clsObj, String msg, Throwable tr) {
        return 0;
    }

    public static String getTag(Object clsObj) {
        String tag = TAG;

        // A null caller gives the shared TAG, and a String is used as the tag itself. Any other
        // object gives its class's simple name, so passing a DishWebActivity yields
        // DishWebActivity.
        if (clsObj == null) {
            tag = TAG;
        } else if (clsObj instanceof String) {
            tag = (String) clsObj;
        } else {
            tag = clsObj.getClass().getSimpleName();
        }
        return tag;
    }

    public static void printTime(Object clsObj, String tip) {
    }

    public static long initTime() {
        return 0L;
    }

    private static String genenateLogPrefix(String tag) {
        return "";
    }

}
