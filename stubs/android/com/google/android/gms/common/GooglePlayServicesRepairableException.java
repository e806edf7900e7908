/*
 * Exception holding a Play services status code and a repair Intent.
 */
package com.google.android.gms.common;

import android.content.Intent;

/**
 * Stand-in for Play services' GooglePlayServicesRepairableException, declared by
 * PlaceAutocomplete.IntentBuilder.build; the stand-in never throws it.
 */
public class GooglePlayServicesRepairableException extends Exception {
    private final int connectionStatusCode;
    private final Intent intent;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg, Intent intent) {
        super(msg);
        this.connectionStatusCode = connectionStatusCode;
        this.intent = intent;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }

    public Intent getIntent() {
        return new Intent(intent);
    }
}
