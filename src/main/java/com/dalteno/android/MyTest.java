/*
 * Standalone main that prints the result of masking a nine-digit string with '*' and count 3;
 * timeTest prints the default time zone's raw UTC offset in seconds.
 */
package com.dalteno.android;

import com.dalteno.android.util.StringUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class MyTest {
    public static void main(String[] args) {
        String test = "123456789";
        System.out.println(StringUtil.maskAtStart(test, '*', 3));
    }

    private static void timeTest() {
        Calendar c = Calendar.getInstance();
        TimeZone z = c.getTimeZone();
        // raw offset is in ms
        int offset = z.getRawOffset() / 1000;
        System.out.println(offset);
    }
}
