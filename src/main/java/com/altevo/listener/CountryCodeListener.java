package com.altevo.listener;

/**
 * Used by CityDialog; passes the picked city's name, id and state id.
 */
public interface CountryCodeListener {

    void onCodeSelected(String cityName, String cityId, String stateId);
}
