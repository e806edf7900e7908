/*
 * Two endpoints share this type, so each reply fills only its own field and the other stays null.
 */
package com.altevo.network.result;

/**
 * Reply of addUpdateRideSetting (rideSettingId) and listMyRequest (data).
 */
public class RequestResult extends SimpleResult {

    private String rideSettingId;

    private InnerRideData data;

    public String getRideSettingId() {
        return rideSettingId;
    }

    public InnerRideData getData() {
        return data;
    }
}
