/*
 * Base reply record filled by deserialization. Absent fields keep Java defaults, so a reply
 * without success reads as failed and one without a code reads 0.
 */
package com.altevo.network.result;

/**
 * The common part of every API reply. The other results extend it, so each of them also answers
 * isSuccess, getMessage, getResponseCode and isCurrent.
 */
public class SimpleResult {

    private boolean success;

    private String message;

    /**
     * Set on some failures: 12 phone not verified, 14 ride completed, 17 Facebook user not
     * registered, 38 ride no longer available, 39 request no longer pending.
     */
    private int responseCode;

    /**
     * Sent by acceptDeclineRequest: true when the accepted ride has already started.
     */
    private boolean current;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns 0 when the reply has no code, so compare against the listed codes rather than
     * testing for nonzero.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public boolean isCurrent() {
        return current;
    }
}
