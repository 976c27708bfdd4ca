// Stand-in for Fabric (crash reporting, not served): starts nothing and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
