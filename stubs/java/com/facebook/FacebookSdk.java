// Stand-in for the Facebook SDK (a sign-in service): start-up; the stand-in needs no set-up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
