/*
 * Adds a cancel flag and the ride itself to the common fields; data is null when the reply omits
 * it.
 */
package com.altevo.network.result;

/**
 * Reply of onRideStatus. cancel is true once the ride, or the caller's place in it, is over.
 */
public class OnRideResult extends SimpleResult {

    private boolean cancel;

    private InnerRide data;

    public boolean isCancel() {
        return cancel;
    }

    public InnerRide getData() {
        return data;
    }
}
