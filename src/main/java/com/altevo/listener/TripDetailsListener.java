package com.altevo.listener;

/**
 * Passes pickup date, distance and fare together, all as strings.
 */
public interface TripDetailsListener {

    void onDetailsSaved(String pickupDate, String distance, String fare);
}
