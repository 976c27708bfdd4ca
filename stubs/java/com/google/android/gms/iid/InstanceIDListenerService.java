// Stand-in for Google Play services instance ID (not served here): only the Google Play services app would start it.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {
    public abstract void onTokenRefresh();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
