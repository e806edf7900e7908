package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' LocationSettingsResult: the answer of
 * SettingsApi.checkLocationSettings, a Status and the LocationSettingsStates.
 */
public final class LocationSettingsResult implements Result {
    private final Status status;
    private final LocationSettingsStates states;

    public LocationSettingsResult(Status status) {
        this.status = status;
        // These states are always empty here, whereas the real ones report which location
        // providers are usable.
        this.states = new LocationSettingsStates();
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return states;
    }
}
