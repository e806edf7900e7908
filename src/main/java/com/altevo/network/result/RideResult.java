/*
 * One list shape serves three endpoints; only the caller knows which endpoint answered.
 */
package com.altevo.network.result;

import java.util.List;

/**
 * Reply of matchingRide, myRides and myTransactions: a flat list of rides.
 */
public class RideResult extends SimpleResult {

    private List<InnerRide> data;

    public List<InnerRide> getData() {
        return data;
    }
}
