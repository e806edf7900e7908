/*
 * Read-only review entry. Every field, the rating included, is kept as text, so callers must parse
 * a numeric rating such as "4.5" themselves.
 */
package com.altevo.network.result;

/**
 * One review a user received. duration is shown as sent, e.g. "3 days ago".
 */
public class InnerReview {

    private String comment;

    private String reviewerName;

    private String rating;

    private String duration;

    private String reviewerImage;

    public String getComment() {
        return comment;
    }

    public String getReviewerName() {
        return reviewerName;
    }

    public String getRating() {
        return rating;
    }

    public String getDuration() {
        return duration;
    }

    public String getReviewerImage() {
        return reviewerImage;
    }
}
