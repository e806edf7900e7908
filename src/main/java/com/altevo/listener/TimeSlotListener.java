package com.altevo.listener;

/**
 * Three callbacks: a row position, a ride id to cancel, and a ride-rider id to cancel.
 */
public interface TimeSlotListener {

    void onSlotChanged(int position);

    void onSlotUpdated(int rideId);

    void onSlotCleared(int rideRiderId);
}
