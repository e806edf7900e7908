/*
 * Base activity that gets the device location through Google Play services and hands each update
 * to a subclass. The chain runs from requestLocation through the permission check,
 * buildGoogleApiClient, onConnected, setupLocationClient and a location settings check to
 * startLocationUpdates. When the settings need changing, a system dialog is shown, and its result
 * resumes the chain in onActivityResult. Each fix is stored in the protected location field before
 * onLocationUpdate is called, and a denied permission goes to onLocationPermissionDenied instead.
 */
package com.altevo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.altevo.BaseActivity;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationBaseActivity extends BaseActivity implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener {
    /**
     * Request code for the permission request; onRequestPermissionsResult ignores other codes.
     */
    public final int locationRequestCode = 10;
    private com.google.android.gms.common.api.GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Latest known fix: seeded from the last known location when updates start, then replaced by
     * each update; null until one is available.
     */
    protected Location location;

    public LocationBaseActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Entry point for subclasses. When permission is held, the client is built at once; otherwise
     * the build waits for onRequestPermissionsResult.
     */
    public void requestLocation() {
        if (!checkLocationPermission()) {
            buildGoogleApiClient();
        }
    }

    /*get location permission*/
    public boolean checkLocationPermission() {
        // Returns false when fine location is already granted; otherwise it starts a request with
        // locationRequestCode and returns true.
        List<String> permissionsNeeded = new ArrayList<>();

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add("android.permission.ACCESS_FINE_LOCATION");
        }

        if (permissionsNeeded.size() == 0)
            return false;

        int size = permissionsNeeded.size();
        android.support.v4.app.ActivityCompat.requestPermissions(this,
                permissionsNeeded.toArray(new String[size]),
                locationRequestCode);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case locationRequestCode: {
                // Fill with results
                String permissionDenied = "";
                // Empty arrays, as after an interrupted request, leave the message empty and so
                // build the client anyway; startLocationUpdates still checks the permission before
                // asking for updates.
                for (int i = 0, len = permissions.length; i < len; i++) {
                    String permission = permissions[i];
                    if(grantResults[i]==PackageManager.PERMISSION_DENIED){
                        if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)){
                            permissionDenied = Manifest.permission.ACCESS_FINE_LOCATION;
                        }
                    }
                }

                if (!TextUtils.isEmpty(permissionDenied)) {
                    onLocationPermissionDenied();
                } else {
                    buildGoogleApiClient();
                }
            }
            break;
        }
    }

    /**
     * Exceptions are only logged, and the subclass then receives neither updates nor a denial
     * call. A client built before is released first.
     */
    private synchronized void buildGoogleApiClient() {
        stopLocationUpdates();
        try {
            // This activity receives the connection callbacks, so a successful connect continues
            // in onConnected.
            googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(com.google.android.gms.location.LocationServices.API)
                    .build();
            if (googleApiClient != null) {
                googleApiClient.connect();
                AppLog.logDebug("connect ");
            }
        } catch (Exception e) {
            AppLog.logDebug("buildGoogleApiClient " + e);
        }
    }


    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        // Connection failures and suspensions are only logged; the subclass is not told, and
        // updates do not start.
        AppLog.logError("onConnectionFailed");
    }

    @Override
    public void onConnected(Bundle bundle) {
        setupLocationClient();
    }

    @Override
    public void onConnectionSuspended(int i) {
        AppLog.logError("onConnectionSuspended");
    }

    private void setupLocationClient() {
        AppLog.logDebug("setupLocationClient");
        // Updates are requested every 5000 ms at high accuracy, and never faster than that.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setFastestInterval(5000L);

        com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        // Checks whether the device's location settings can serve this request before updates
        // start; the outcome arrives in the callback below.
        com.google.android.gms.location.LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
                .setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.location.LocationSettingsResult>() {
                    @Override
                    public void onResult(com.google.android.gms.location.LocationSettingsResult locationSettingsResult) {
                        final Status status = locationSettingsResult.getStatus();
                        locationSettingsResult.getLocationSettingsStates();
                        // Code 0 is the case the log treats as enabled, and it starts updates;
                        // code 6 carries a resolution shown to the user, answered under request
                        // code 201 in onActivityResult; any other code ends the chain with nothing
                        // logged.
                        switch (status.getStatusCode()) {
                            case 0:{
                                AppLog.logVerbose("GPS is Enabled in your device");
                                startLocationUpdates();
                                break;
                            }
                            case 6: {
                                try {
                                    // Show the dialog by calling startResolutionForResult(), and check the result
                                    // in onActivityResult().
                                    status.startResolutionForResult(LocationBaseActivity.this, 201);
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                });
    }

    private void startLocationUpdates() {
        AppLog.logDebug("startLocationUpdates init");
        // Null until setupLocationClient has run, so a call made before the settings check returns
        // here.
        if (locationRequest == null) {
            return;
        }
        // Either fine or coarse location is enough to go on.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Get location update
        if (googleApiClient.isConnected()) {
            com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            AppLog.logDebug("startLocationUpdates requestLocationUpdates");
            // The last known location may be null; it is stored but not passed to
            // onLocationUpdate, which only sees fixes from onLocationChanged.
            location = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (location != null) {
                AppLog.logDebug("startLocationUpdates  getLatitude >> " + location.getLatitude() + " getLongitude >> " + location.getLongitude());
            }
        }
    }


    /**
     * Also disconnects the client; requestLocation builds a new one. May be called before the
     * client exists; the null check makes it a no-op then.
     */
    public void stopLocationUpdates() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The field is updated first, so location matches the value given to onLocationUpdate.
        this.location = location;
        onLocationUpdate(location);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result of the settings dialog from setupLocationClient: on RESULT_OK, updates start
            // if the client is still connected; otherwise the refusal is only logged and the
            // subclass is not told.
            case 201: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        AppLog.logVerbose("GPS is Enabled in your device");
                        if (googleApiClient.isConnected()) {
                            startLocationUpdates();
                        }
                        break;
                    }
                    default: {
                        AppLog.logVerbose("GPS is Disabled in your device");
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Called when a new location is received.
     *
     * @param location
     */
    public abstract void onLocationUpdate(Location location);

    /**
     * Called only when the fine location request is answered with a denial; no client is built
     * then.
     */
    public abstract void onLocationPermissionDenied();
}
