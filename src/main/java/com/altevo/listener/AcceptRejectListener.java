package com.altevo.listener;

/**
 * Accept and reject both receive the response timestamp and ride id.
 */
public interface AcceptRejectListener {

    void onAccept(String responseTimeStamp, String rideId);

    void onReject(String responseTimeStamp, String rideId);
}
