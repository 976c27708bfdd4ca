/*
 * Receives instance-ID token refresh callbacks from Google Play services; its onTokenRefresh
 * override has an empty body.
 */
package com.dalteno.android.servcies;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIDListenerImplService extends InstanceIDListenerService{
	private final static String TAG = InstanceIDListenerImplService.class.getSimpleName();

	@Override
	public void onTokenRefresh() {
	}
}
