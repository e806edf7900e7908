/*
 * Holds two ride lists taken from the reply JSON. There are no setters, so only deserialization
 * fills them, and either list may be null when the reply leaves it out.
 */
package com.altevo.network.result;

import java.util.List;

/**
 * The data object of listMyRequest: the user's own ride requests and the requests received on
 * the user's offered rides.
 */
public class InnerRideData {

    private List<InnerRide> ridesRequest;

    private List<InnerRide> ridesOffer;

    public List<InnerRide> getRidesRequest() {
        return ridesRequest;
    }

    public List<InnerRide> getRidesOffer() {
        return ridesOffer;
    }
}
