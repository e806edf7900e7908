package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' PendingResults: makes a PendingResult whose answer is already
 * there; its setResultCallback calls the callback at once, on the caller's thread.
 */
public final class PendingResults {

    private PendingResults() {
    }

    public static <R extends Result> PendingResult<R> immediatePendingResult(final R result) {
        return new PendingResult<R>() {
            @Override
            public void setResultCallback(ResultCallback<? super R> callback) {
                callback.onResult(result);
            }
        };
    }
}
