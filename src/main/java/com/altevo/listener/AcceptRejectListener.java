package com.altevo.listener;

/**
 * Accept and reject both receive the ride id and ride-rider id.
 */
public interface AcceptRejectListener {

    void onAccept(String rideId, String rideRiderId);

    void onReject(String rideId, String rideRiderId);
}
