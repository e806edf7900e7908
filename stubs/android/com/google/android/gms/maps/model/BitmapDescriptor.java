package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Google Maps SDK's BitmapDescriptor: names the image of a marker (a drawable
 * resource or a Bitmap); nothing is decoded or drawn.
 *
 * Not in the real API, for tests: getResourceId() and getBitmap().
 */
public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /**
     * Stand-in only: the drawable resource id given to fromResource, or 0.
     */
    public int getResourceId() {
        return resourceId;
    }

    /**
     * Stand-in only: the Bitmap given to fromBitmap, or null.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
