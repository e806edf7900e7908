package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Play services' (fused) LocationListener: told each location that
 * LocationServices.FusedLocationApi hands on from Android's LocationManager.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
