package com.altevo.listener;

/**
 * Passes the picked state's name, id and country id, all as strings.
 */
public interface TripDetailsListener {

    void onDetailsSaved(String stateName, String stateId, String countryId);
}
