// Stand-in for Google Play services location (not served here): a request for fixes; only its interval is used.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval = 3600000;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    long getInterval() {
        return mInterval;
    }
}
