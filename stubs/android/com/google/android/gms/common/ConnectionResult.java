package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult: what OnConnectionFailedListener is handed. The
 * stand-in GoogleApiClient always connects, so none is ever made.
 */
public final class ConnectionResult {
    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return statusCode;
    }
}
