package com.dalteno.android.volley;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Formats a time given in unix seconds, as a string, with the formatter.
     */
    public static String formatUnixTime(String unixSeconds, SimpleDateFormat formatter) {
        return formatter.format(new Date(Long.parseLong(unixSeconds) * 1000L));
    }

    /**
     * The local time zone's offset from GMT in seconds at this moment, negative west of
     * Greenwich: -18000 for New York in winter.
     */
    public static long getLocalGMTOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }
}
