package com.dalteno.android.data;

/**
 * Whether the provider delivers to the zip code asked about.
 */
public class ZipCodeAvailableRsp {

    private boolean IsAvailable;

    public boolean IsAvailable() {
        return IsAvailable;
    }
}
