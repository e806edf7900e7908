/*
 * Wraps a list of InnerReview records; the list is null when the reply carries no data.
 */
package com.altevo.network.result;

import java.util.List;

/**
 * Reply of viewReviews: the reviews a user has received.
 */
public class ReviewResult extends SimpleResult {

    private List<InnerReview> data;

    public List<InnerReview> getData() {
        return data;
    }
}
