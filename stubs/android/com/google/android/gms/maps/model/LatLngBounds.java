package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's LatLngBounds: only its Builder, which the app fills with
 * points (and never builds).
 */
public final class LatLngBounds {

    private LatLngBounds() {
    }

    public static final class Builder {
        private final List<LatLng> points = new ArrayList<>();

        public Builder() {
        }

        /**
         * This Builder has no build(), unlike the real one, which returns the bounds of the
         * included points.
         */
        public Builder include(LatLng point) {
            points.add(point);
            return this;
        }
    }
}
