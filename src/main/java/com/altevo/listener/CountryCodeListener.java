package com.altevo.listener;

/**
 * Used by CityDialog; the third argument carries the chosen name.
 */
public interface CountryCodeListener {

    void onCodeSelected(String countryCode, String countryId, String cityName);
}
