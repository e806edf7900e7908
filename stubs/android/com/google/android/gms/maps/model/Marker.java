package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's Marker: a marker the stand-in GoogleMap keeps, with the
 * options it was added with and the app's tag; no rendering.
 *
 * Not in the real API, for tests: getIcon().
 */
public final class Marker {
    private final MarkerOptions options;
    private Object tag;

    /**
     * Made by GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        this.options = options;
    }

    /**
     * The marker stays at its added position, since this stub has no setPosition or remove, unlike
     * the real Marker.
     */
    public LatLng getPosition() {
        return options.getPosition();
    }

    public boolean isFlat() {
        return options.isFlat();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Stand-in only: the icon the marker was added with.
     */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }
}
