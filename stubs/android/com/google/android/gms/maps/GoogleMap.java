package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's GoogleMap: keeps what the app draws (markers, polylines,
 * camera position, marker click listener) so a run can read it; no rendering. The camera starts
 * at (0,0), zoom 0.
 *
 * Not in the real API, for tests: getMarkers(), getPolylines() and clickMarker(Marker).
 */
public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap() {
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public final void moveCamera(CameraUpdate update) {
        // Zoom is stored as given, not clamped to the map's min and max zoom as on a real map.
        cameraPosition = new CameraPosition(update.target, update.zoom, cameraPosition.tilt, cameraPosition.bearing);
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void clear() {
        markers.clear();
        polylines.clear();
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * Stand-in only: the markers on the map now, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * Stand-in only: the polylines on the map now, in the order they were added.
     */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    /**
     * Stand-in only: a tap on the marker, as the user would make it. Returns what the app's
     * OnMarkerClickListener answered (false when none is set).
     */
    public boolean clickMarker(Marker marker) {
        // Nothing follows a false answer here, whereas on a real map it lets the default run: the
        // camera centres on the marker and its info window opens.
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
