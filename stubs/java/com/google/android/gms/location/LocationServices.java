// Stand-in for Google Play services location (not served here): FusedLocationApi hands on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * GoogleApiClient is the served one, which connects only where the Google Play services app is installed
 * (elsewhere it reports onConnectionFailed); FusedLocationApi does its work without the connection.
 */
public class LocationServices {
    /** For GoogleApiClient.Builder.addApi: its client needs no service and connects at once. */
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("LocationServices.API",
            new Api.zza<Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Client zza(Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new Client();
                }
            }, new Api.zzc<Client>());

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> mRelays =
                new HashMap<LocationListener, android.location.LocationListener>();

        /** The newest last known fix of the enabled providers, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = manager(client);
            Location last = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return last;
        }

        /** Fixes from every enabled provider reach the listener on the main thread; the connection is not needed. */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener relay = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            LocationManager manager = manager(client);
            for (String provider : manager.getProviders(true)) {
                // The passive provider only repeats the others' fixes.
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    manager.requestLocationUpdates(provider, request.getInterval(), 0, relay, Looper.getMainLooper());
                }
            }
            mRelays.put(listener, relay);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener relay = mRelays.remove(listener);
            if (relay != null) {
                manager(client).removeUpdates(relay);
            }
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /** The API's client for GoogleApiClient: nothing to bind, so connecting succeeds at once. */
    static class Client implements Api.zzb {
        private boolean mConnected;

        @Override
        public void zza(GoogleApiClient.zza progress) {
            mConnected = true;
            progress.zza(new ConnectionResult(ConnectionResult.SUCCESS));
        }

        @Override
        public void disconnect() {
            mConnected = false;
        }

        @Override
        public boolean isConnected() {
            return mConnected;
        }

        @Override
        public void zza(zzp account, Set<Scope> scopes) {
        }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder zzoT() {
            return null;
        }
    }
}
