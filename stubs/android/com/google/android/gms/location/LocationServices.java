package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' LocationServices. FusedLocationApi hands on to Android's
 * LocationManager (of the GoogleApiClient's Context): requestLocationUpdates listens to the GPS
 * provider for PRIORITY_HIGH_ACCURACY (the network provider otherwise), at most once per the
 * request's fastest interval, on the caller's looper (the main looper if it has none), so a
 * location the device reports reaches the app's LocationListener; getLastLocation answers the
 * last known GPS location, else the last known network one. SettingsApi answers at once that
 * the settings are met (Status 0, SUCCESS).
 */
public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            LocationManager manager = locationManager(client);
            android.location.LocationListener old = listeners.remove(listener);
            if (old != null) {
                manager.removeUpdates(old);
            }
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            listeners.put(listener, forward);
            // Every priority but high accuracy, no-power included, listens to the network
            // provider; with Play services' PRIORITY_NO_POWER no location is requested at all.
            String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, forward, looper);
            return PendingResults.immediatePendingResult(new Status(0));
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null) {
                locationManager(client).removeUpdates(forward);
            }
            return PendingResults.immediatePendingResult(new Status(0));
        }
    };

    public static final SettingsApi SettingsApi = new SettingsApi() {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest locationSettingsRequest) {
            return PendingResults.immediatePendingResult(new LocationSettingsResult(new Status(0)));
        }
    };

    private LocationServices() {
    }
}
