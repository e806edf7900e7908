package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' PendingResult: the answer of a Play services call. In the stand-ins
 * the answer is always ready (see PendingResults), so setResultCallback answers at once.
 */
public abstract class PendingResult<R extends Result> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
