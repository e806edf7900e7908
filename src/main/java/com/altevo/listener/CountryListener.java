package com.altevo.listener;

/**
 * Selection callback for a country, including its currency symbol string.
 */
public interface CountryListener {

    void onCountrySelected(String countryCode, String countryId, String countryName,String currencySymbol);
}
