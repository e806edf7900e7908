package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Stand-in for Play services' Status: a status code (0 = SUCCESS, 6 = RESOLUTION_REQUIRED, ...)
 * and a message. The stand-ins make no resolution, so startResolutionForResult has nothing to
 * start.
 */
public final class Status implements Result {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        // Prints the numeric code; the real toString prints the status message, or the code's name
        // such as SUCCESS.
        return "Status{statusCode=" + statusCode + ", resolution=null}";
    }
}
