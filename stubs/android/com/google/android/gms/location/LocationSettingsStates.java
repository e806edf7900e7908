package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationSettingsStates: returned by
 * LocationSettingsResult.getLocationSettingsStates, which the app calls and ignores.
 */
public final class LocationSettingsStates {

    /**
     * This stub has no isGpsUsable or other getters, unlike the Play services class.
     */
    LocationSettingsStates() {
    }
}
