/*
 * Singleton around the Google Play services fused location provider. init must run first, since it
 * stores the application context and listener and builds the API client and request. connect()
 * then leads to onConnected, which publishes the last known location or, if there is none, starts
 * periodic updates. Each new location is stored, passed to the listener, and sent as a local
 * broadcast with action ACTION_LOCATION_UPDATED and the location under ARGS_LOCATION.
 */
package com.dalteno.android;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dalteno.android.util.LogUtil;

public class LocationMgr implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    private static final String TAG = LocationMgr.class.getSimpleName();

    public static final String ACTION_LOCATION_UPDATED = "action_location_updated";
    public static final String ARGS_LOCATION = "args_location";

    /**
     * Application context taken in init; used to build the client and to send local broadcasts.
     */
    private Context mContext;
    private Location mCurrentLocation;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    private static final LocationMgr INSTANCE = new LocationMgr();
    public static LocationMgr getInstance() {
        return INSTANCE;
    }

    private Listener mListener;

    private LocationMgr() {}

    public void init(Context context, Listener listener) {
        // Keeping the application context means the singleton holds no reference to the caller's
        // own context.
        mContext = context.getApplicationContext();
        // Only one listener is kept; calling init again replaces it and also builds a new client.
        mListener = listener;
        buildGoogleApiClient();
        createLocationRequest();
    }

    /**
     * Does nothing before init, because the client is still null.
     */
    public void connect() {
        if(mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    public void disConnet() {
        if(mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Unlike connect, there is no null check, so this needs init to have run and the client to be
     * connected.
     */
    public void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    public void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // This can be null when no fix is cached, and then continuous updates are requested
        // instead.
        mCurrentLocation = LocationServices.FusedLocationApi
                .getLastLocation(mGoogleApiClient);
        LogUtil.d(TAG, "[onConnected] getLastLocation = " + mCurrentLocation);

        if (mCurrentLocation != null) {
            notifyLocationUpdated(mCurrentLocation);
        } else {
            startLocationUpdates();
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        LogUtil.i(TAG, "[onConnectionSuspended] i = " + i);
        // Reconnects straight away after a suspension; onConnected then runs again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtil.i(TAG, "[onConnectionFailed] connectionResult = " + connectionResult);
    }

    @Override
    public void onLocationChanged(Location location) {
        LogUtil.d(TAG, "[onLocationChanged] location = " + location);

        mCurrentLocation = location;
        notifyLocationUpdated(mCurrentLocation);
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    protected void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Asks for updates every 5 s, never faster than every 2 s, and the request expires after
        // 100 * 60 * 1000 ms, which is 100 minutes.
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setExpirationDuration(100 * 60 * 1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * The listener is told first, then the location goes out as a Parcelable extra in a local
     * broadcast.
     */
    private void notifyLocationUpdated(Location newLocation) {
        if (mListener != null) {
            mListener.onLocationUpdated(newLocation);
        }

        Intent intent = new Intent();
        intent.setAction(ACTION_LOCATION_UPDATED);
        intent.putExtra(ARGS_LOCATION, newLocation);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public interface Listener {
        public void onLocationUpdated(Location newLocation);
    }
}
