package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Play services Places' PlaceAutocomplete. There is no picker here: the Intent that
 * IntentBuilder.build makes is the request (action ACTION_AUTOCOMPLETE with the mode, type filter
 * and country as extras), which the app starts for a result; whoever plays the picker (a test)
 * answers it with a result Intent, and getPlace/getStatus read that Intent back.
 *
 * Not in the real API, for tests: the EXTRA_* names and resultIntent / errorIntent, which make
 * the result Intent the picker returns (with RESULT_OK, or with RESULT_ERROR).
 */
public class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = 2;

    /** Stand-in only: the action of the request Intent. */
    public static final String ACTION_AUTOCOMPLETE = "com.google.android.gms.location.places.ui.AUTOCOMPLETE";
    /** Stand-in only: request extras (int mode, int type filter, String country or absent). */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_TYPE_FILTER = "type_filter";
    public static final String EXTRA_COUNTRY = "country";
    /** Stand-in only: result extras of a picked place (CharSequence name and address, double lat/lng). */
    public static final String EXTRA_PLACE_NAME = "place_name";
    public static final String EXTRA_PLACE_ADDRESS = "place_address";
    public static final String EXTRA_PLACE_LATITUDE = "place_latitude";
    public static final String EXTRA_PLACE_LONGITUDE = "place_longitude";
    /** Stand-in only: result extras of an error (int status code, String message). */
    public static final String EXTRA_STATUS_CODE = "status_code";
    public static final String EXTRA_STATUS_MESSAGE = "status_message";

    protected PlaceAutocomplete() {
    }

    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_PLACE_NAME)) {
            return null;
        }
        final CharSequence name = intent.getCharSequenceExtra(EXTRA_PLACE_NAME);
        final CharSequence address = intent.getCharSequenceExtra(EXTRA_PLACE_ADDRESS);
        final LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_PLACE_LATITUDE, 0),
                intent.getDoubleExtra(EXTRA_PLACE_LONGITUDE, 0));
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }

            @Override
            public String toString() {
                return "Place{name=" + name + ", address=" + address + ", latLng=" + latLng + "}";
            }
        };
    }

    public static Status getStatus(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_STATUS_CODE)) {
            return new Status(0);
        }
        return new Status(intent.getIntExtra(EXTRA_STATUS_CODE, 0), intent.getStringExtra(EXTRA_STATUS_MESSAGE));
    }

    /**
     * Stand-in only: the result Intent of a picked place, to return with Activity.RESULT_OK.
     */
    public static Intent resultIntent(CharSequence name, CharSequence address, double latitude, double longitude) {
        return new Intent()
                .putExtra(EXTRA_PLACE_NAME, name)
                .putExtra(EXTRA_PLACE_ADDRESS, address)
                .putExtra(EXTRA_PLACE_LATITUDE, latitude)
                .putExtra(EXTRA_PLACE_LONGITUDE, longitude);
    }

    /**
     * Stand-in only: the result Intent of a failed pick, to return with RESULT_ERROR.
     */
    public static Intent errorIntent(int statusCode, String statusMessage) {
        return new Intent()
                .putExtra(EXTRA_STATUS_CODE, statusCode)
                .putExtra(EXTRA_STATUS_MESSAGE, statusMessage);
    }

    public static class IntentBuilder {
        private final int mode;
        private AutocompleteFilter filter;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            this.filter = filter;
            return this;
        }

        /**
         * This stub ignores the activity and never throws the declared exceptions, whereas Play
         * services throws them when Play services is missing or needs repair.
         */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(ACTION_AUTOCOMPLETE);
            intent.putExtra(EXTRA_MODE, mode);
            if (filter != null) {
                intent.putExtra(EXTRA_TYPE_FILTER, filter.getTypeFilter());
                if (filter.getCountry() != null) {
                    intent.putExtra(EXTRA_COUNTRY, filter.getCountry());
                }
            }
            return intent;
        }
    }
}
