package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Result: the answer of a PendingResult.
 */
public interface Result {
    Status getStatus();
}
