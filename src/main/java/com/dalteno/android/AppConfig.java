/*
 * Holds two global compile-time boolean switches, both set to false.
 */
package com.dalteno.android;

public class AppConfig {
    /*
    * Global config
    * */

    public static final boolean TEST_URL = false;

    public static final boolean LOG_ENABLE = false;
}
