package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationRequest: priority and intervals of a fused location
 * request. Defaults as in the real class: balanced power (102), interval 1 h, fastest 10 min.
 * FusedLocationApi picks Android's GPS provider for PRIORITY_HIGH_ACCURACY (the network provider
 * otherwise) and the fastest interval as its minimum time between updates.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = 102;
    private long interval = 3600000L;
    private long fastestInterval = 600000L;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        // The real setter rejects negatives and, unless setFastestInterval was called, sets the
        // fastest interval to a sixth of this; here fastestInterval stays 10 min.
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
