/*
 * Single-field holder. A payload without rideRiderId leaves the field at the int default, 0.
 */
package com.altevo.network.result;

/**
 * The payload of a "request cancelled" notification, read with Gson. Only the booking id is
 * used; the payload's values are strings, which Gson turns into the int.
 */
public class NotificationBean {

    private int rideRiderId;

    public int getRideRiderId() {
        return rideRiderId;
    }
}
