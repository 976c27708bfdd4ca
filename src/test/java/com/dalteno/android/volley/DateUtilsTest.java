/*
 * Sets the default zone to Etc/GMT+5, which is five hours behind UTC, and expects an offset of
 * -18000 seconds. It also expects 172800 seconds (two days) after the epoch to format as 19:00 on
 * 1970-01-02 local time. The finally restores the zone for other tests.
 */
package com.dalteno.android.volley;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;

public class DateUtilsTest {
    @Test
    public void unixSecondsAreFormattedAndTheOffsetIsInSeconds() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+5"));
            assertEquals(-18000, DateUtils.getLocalGMTOffset());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            assertEquals("1970-01-02 19:00", DateUtils.formatUnixTime("172800", format));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
