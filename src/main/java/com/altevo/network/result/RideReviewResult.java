/*
 * Wraps per-ride ratings as InnerRideReview entries; the list is null when data is absent.
 */
package com.altevo.network.result;

import java.util.List;

/**
 * Reply of reviewsByRide: who rated whom on one ride.
 */
public class RideReviewResult extends SimpleResult {

    private List<InnerRideReview> data;

    public List<InnerRideReview> getData() {
        return data;
    }
}
