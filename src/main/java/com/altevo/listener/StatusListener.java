package com.altevo.listener;

/**
 * Three callbacks, given a ride setting id, a row position and a ride-rider id.
 */
public interface StatusListener {

    void onStatusChanged(int rideSettingId);

    void onStatusUpdated(int position);

    void onStatusCleared(int rideRiderId);
}
