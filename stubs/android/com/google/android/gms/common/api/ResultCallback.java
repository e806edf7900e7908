package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' ResultCallback: told the answer of a PendingResult.
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
