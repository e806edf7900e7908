package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Play services Places' Place: the place the autocomplete picker returned (see
 * PlaceAutocomplete.getPlace).
 */
public interface Place {
    int TYPE_COUNTRY = 1005;

    /**
     * This stub has only these three getters, while the real Place also has getId, getPlaceTypes
     * and others.
     */
    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
