// Stand-in for the Facebook SDK (a sign-in service): app-use reporting, which the stand-in does not send anywhere.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
