package com.altevo.listener;

/**
 * Selection callback for a country, including its calling code with a leading "+".
 */
public interface CountryListener {

    void onCountrySelected(String countryId, String countryName, String countryCode,String callingCode);
}
