/*
 * Read-only rating record taken from the reply. The rating stays as text, exactly as received, so
 * any numeric use has to parse it first.
 */
package com.altevo.network.result;

/**
 * One rating given on a ride: reviewer and reviewee are user ids.
 */
public class InnerRideReview {

    private int reviewer;

    private int reviewee;

    private String rating;

    public int getReviewer() {
        return reviewer;
    }

    public int getReviewee() {
        return reviewee;
    }

    public String getRating() {
        return rating;
    }
}
