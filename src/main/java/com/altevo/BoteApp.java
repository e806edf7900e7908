/*
 * Application singleton. onCreate stores the instance in a static field, builds the preferences
 * helper, records the language code and opens the database, so getInstance, getPrefs and
 * getDatabase return null until the application has been created. Screens reach shared state
 * through getInstance instead of a Context. The photo URL getters join ApiClient.s3BaseUrl with a
 * fixed folder name.
 */
package com.altevo;

import android.app.Application;
import android.content.Context;

import com.altevo.db.AppDatabaseHelper;
import com.altevo.network.ApiClient;
import com.altevo.panama.R;
import com.altevo.utils.SharedPreferencesHelper;

import java.util.Locale;

/**
 * The application. Holds the one preferences helper and the one database helper, both made in
 * onCreate, and answers the photo URLs and the gender label.
 */
public class BoteApp extends Application {
    /**
     * Set in onCreate, which Android runs before any activity of the process starts.
     */
    private static BoteApp instance;

    /**
     * Development flag: logging, prefilled test data and the "IN" Places filter. Off in release.
     */
    public static boolean debugMode = false;

    /**
     * The default zoom level of the maps.
     */
    public float defaultMapZoom = 15;

    private SharedPreferencesHelper prefs;
    private AppDatabaseHelper database;

    public static BoteApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Private mode, so only this app can read the preferences file.
        prefs = new SharedPreferencesHelper(getSharedPreferences("bote_prefs", Context.MODE_PRIVATE));

        // The same rule as LocaleChangeReceiver, which only runs when the device locale changes:
        // a language ending in "es" is Spanish, every other one English.
        if (Locale.getDefault().getLanguage().endsWith("es")) {
            // For example, a default locale of es_PA stores "es", and fr_FR stores "en".
            prefs.putString("language_code", "es");
        } else {
            prefs.putString("language_code", "en");
        }

        // Creates and seeds the pickers' tables on the first start.
        database = new AppDatabaseHelper(this);
    }

    /**
     * Returns the single helper built in onCreate. Every caller shares it.
     */
    public SharedPreferencesHelper getPrefs() {
        return prefs;
    }

    public AppDatabaseHelper getDatabase() {
        return database;
    }

    /**
     * "M" and "F" become the localized label; any other code is shown as it is, null as "".
     */
    public String getGenderLabel(String code) {
        if ("M".equals(code)) {
            return getString(R.string.settings_gender_male);
        } else if ("F".equals(code)) {
            return getString(R.string.settings_gender_female);
        }
        return code == null ? "" : code;
    }

    // The photo URLs are read at call time, so a changed ApiClient.s3BaseUrl applies at once. Each
    // folder is the key prefix its uploader writes under.

    public String getUserPhotoUrl() {
        // Ends with a slash, so callers append the file name directly, for example the base, then
        // "user_photo/", then the name.
        return ApiClient.s3BaseUrl + "user_photo/";
    }

    public String getVehiclePhotoUrl() {
        return ApiClient.s3BaseUrl + "vehicle_photo/";
    }

    public String getLicencePhotoUrl() {
        return ApiClient.s3BaseUrl + "licence_photo/";
    }

    public String getIdCardPhotoUrl() {
        return ApiClient.s3BaseUrl + "ID_card_photo/";
    }
}
