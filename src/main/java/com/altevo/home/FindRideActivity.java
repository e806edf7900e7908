/*
 * Screen where a rider picks pickup and drop-off places and a seat count, then either requests a
 * ride now or passes the same inputs to the scheduling screen. The pickup can start from a LatLng
 * passed in the launch intent. Once the map is ready, that point is marked, centred and
 * reverse-geocoded into a default pickup address. Place picks come back through onActivityResult
 * and fill in the address and LatLng fields. validateInputs guards both buttons, and requestRide
 * posts the ride settings; on success it opens the driver-matching screen and finishes.
 */
package com.altevo.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.network.ApiClient;
import com.altevo.network.MapsApi;
import com.altevo.network.result.RequestResult;
import com.altevo.panama.R;
import com.altevo.request.MatchingDriversActivity;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.SharedPreferencesHelper;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindRideActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView actionBarTitle;
    private FrameLayout findRideLayout, scheduleRideLayout;
    private TextView errorMessage;

    /**
     * pickUpLatLng is the launch position, used for the map marker and the geocode. dropOffLatLng
     * is set only by a drop-off place pick.
     */
    private LatLng pickUpLatLng, dropOffLatLng;

    private TextView pickupLocationView, pickupHintView;
    private TextView dropOffLocationView, dropOffHintView;

    /**
     * The distinct request codes let onActivityResult tell the schedule screen and the two place
     * pickers apart.
     */
    private int scheduleRequestCode = 105;
    private int pickupRequestCode = 100;
    private int dropOffRequestCode = 101;

    /**
     * These hold what is sent or forwarded. They stay null until a place is picked or the geocode
     * succeeds.
     */
    private String pickUpAddress, dropOffAddress;
    private LatLng pickUpLatLngValue;

    /**
     * Stays null until getMapAsync delivers the map; showPickupOnMap is only called after that.
     */
    private GoogleMap map = null;

    // Seats
    private TextView seatsCountView;
    private ImageView seatPlusView, seatMinusView;
    /**
     * Seat count, kept from 1 to 12 by the plus and minus handlers.
     */
    private int seats = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_ride);

        // When the extras are absent, pickUpLatLng stays null: nothing is drawn or geocoded, and
        // the user must pick a pickup place.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            pickUpLatLng = data.getParcelable("lat_long");
        }

        // initViews must follow setContentView, because every findViewById call in it needs the
        // inflated layout.
        initViews();
    }

    void initViews() {

        initActionBar();

        errorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        // Starts as GONE. Later clears in onActivityResult use INVISIBLE, which keeps the view's
        // space in the layout.
        errorMessage.setVisibility(View.GONE);

        findRideLayout = (FrameLayout) findViewById(R.id.flFindRide);
        scheduleRideLayout = (FrameLayout) findViewById(R.id.flScheduleRide);

        findRideLayout.setOnClickListener(this);
        scheduleRideLayout.setOnClickListener(this);

        pickupLocationView = (TextView) findViewById(R.id.tvPickupLocation);
        pickupHintView = (TextView) findViewById(R.id.tvPickupLocationHint);

        dropOffLocationView = (TextView) findViewById(R.id.tvDropOffLocation);
        dropOffHintView = (TextView) findViewById(R.id.tvDropOffLocationHint);

        pickupLocationView.setOnClickListener(this);
        dropOffLocationView.setOnClickListener(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mMapFragment);

        // The map arrives asynchronously. The marker and geocode wait for it because
        // showPickupOnMap uses map directly.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                showPickupOnMap();
            }
        });

        seatPlusView = (ImageView) findViewById(R.id.ivSeatPlus);
        seatMinusView = (ImageView) findViewById(R.id.ivSeatMinus);

        seatPlusView.setOnClickListener(this);
        seatMinusView.setOnClickListener(this);

        seatsCountView = (TextView) findViewById(R.id.tvSeatsCount);
        // The label is the count followed by lbl_seats_space. requestRide strips that same string
        // to read the count back, so both places must use it.
        seatsCountView.setText(seats + getString(R.string.lbl_seats_space));
    }

    void initActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);

        backButton.setOnClickListener(this);

        actionBarTitle = (TextView) findViewById(R.id.tvActionBarTitle);
        actionBarTitle.setText(getString(R.string.title_activity_find_ride));
    }

    /**
     * Does nothing without a launch LatLng. Otherwise it centres the map at the app's default zoom
     * and starts the reverse geocode that fills the pickup fields.
     */
    void showPickupOnMap() {
        if (pickUpLatLng != null) {
            map.addMarker(new MarkerOptions().position(pickUpLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_pin)));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(pickUpLatLng, BoteApp.getInstance().defaultMapZoom));

            geocodeLocation();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backButton)) {
            finish();
        } else if (view.equals(findRideLayout)) {

            // If an address is missing, the alert for the first missing one is shown and nothing
            // is sent.
            String message = validateInputs();

            if (!TextUtils.isEmpty(message)) {
                errorMessage.setText(message);
                errorMessage.setVisibility(View.VISIBLE);
            } else {
                requestRide();
            }
        } else if (view.equals(scheduleRideLayout)) {

            String message = validateInputs();

            if (!TextUtils.isEmpty(message)) {
                errorMessage.setText(message);
                errorMessage.setVisibility(View.VISIBLE);
            } else {

                // Forwards both positions, both addresses, the seats and type R. The picked or
                // geocoded pickup goes as pick_up_lat_long, and the launch position as lat_long.
                // The screen is started for a result so that RESULT_OK can close this one too.
                Intent scheduleIntent = new Intent(this, ScheduleRideActivity.class);
                scheduleIntent.putExtra("pick_up_lat_long", pickUpLatLngValue);
                scheduleIntent.putExtra("drop_off_lat_long", dropOffLatLng);
                scheduleIntent.putExtra("pick_up_address", pickUpAddress);
                scheduleIntent.putExtra("drop_off_address", dropOffAddress);
                scheduleIntent.putExtra("no_of_seats", seats);
                scheduleIntent.putExtra("ride_type", "R");
                scheduleIntent.putExtra("lat_long", pickUpLatLng);
                startActivityForResult(scheduleIntent, scheduleRequestCode);
            }
        } else if (view.equals(pickupLocationView)) {

            Intent intent = null;
            try {
                // Suggestions are limited to one country code, chosen by BoteApp.debugMode. If
                // Play services is missing or needs repair, the exception is printed, intent stays
                // null and no picker opens.
                AutocompleteFilter.Builder builder = new AutocompleteFilter.Builder();
                builder.setTypeFilter(Place.TYPE_COUNTRY);
                if (BoteApp.debugMode) {
                    builder.setCountry("IN");
                } else {
                    builder.setCountry("PA");
                }
                AutocompleteFilter typeFilter = builder.build();

                intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                        .setFilter(typeFilter)
                        .build(this);
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
            if (intent != null) {
                startActivityForResult(intent, pickupRequestCode);
            }

        } else if (view.equals(dropOffLocationView)) {

            Intent intent = null;
            try {
                // Built the same way as the pickup picker, but its result returns under
                // dropOffRequestCode.
                AutocompleteFilter.Builder builder = new AutocompleteFilter.Builder();
                builder.setTypeFilter(Place.TYPE_COUNTRY);
                if (BoteApp.debugMode) {
                    builder.setCountry("IN");
                } else {
                    builder.setCountry("PA");
                }
                AutocompleteFilter typeFilter = builder.build();

                intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                        .setFilter(typeFilter)
                        .build(this);
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
            if (intent != null) {
                startActivityForResult(intent, dropOffRequestCode);
            }

        } else if (view.equals(seatPlusView)) {

            // The plus handler stops at 12 and the minus handler at 1, so the label changes only
            // when the count actually changes.
            if (seats < 12) {
                seats++;
                seatsCountView.setText(seats + getString(R.string.lbl_seats_space));
            }
        } else if (view.equals(seatMinusView)) {

            if (seats > 1) {
                seats--;
                seatsCountView.setText(seats + getString(R.string.lbl_seats_space));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == pickupRequestCode) {
            if (resultCode == RESULT_OK) {
                // getPlace reads the chosen place out of the returned intent.
                Place place = PlaceAutocomplete.getPlace(this, data);
                AppLog.logVerbose("Place getAddress " + place.getAddress() + " " + place.getName());
                AppLog.logVerbose("Place getLatLng " + place.getLatLng());

                pickupLocationView.setText(place.getName());
                pickupHintView.setVisibility(View.VISIBLE);
                pickupLocationView.setTextColor(ContextCompat.getColor(this, R.color.app_black));

                // The address is used alone when it already starts with the place name; otherwise
                // the name and address are joined with a comma. For example, name "A" with address
                // "B, C" gives "A,B, C", while address "A, B" stays "A, B".
                pickUpAddress = place.getAddress().toString().startsWith(place.getName().toString()) ? place.getAddress().toString() : place.getName() + "," + place.getAddress();
                pickUpLatLngValue = place.getLatLng();

                // The error is hidden only when it is the pickup alert, so an unrelated server
                // message stays visible.
                if (errorMessage.getText().equals(getString(R.string.alert_pickup_location))) {
                    errorMessage.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                // A picker error is only logged and the fields keep their previous values. A
                // cancelled picker matches neither branch and changes nothing.
                Status status = PlaceAutocomplete.getStatus(this, data);
                AppLog.logError(status.getStatusMessage());
            }
        } else if (requestCode == dropOffRequestCode) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                AppLog.logVerbose("Place getAddress " + place.getAddress() + " " + place.getName());
                AppLog.logVerbose("Place getLatLng " + place.getLatLng());

                dropOffLocationView.setText(place.getName());
                dropOffHintView.setVisibility(View.VISIBLE);
                dropOffLocationView.setTextColor(ContextCompat.getColor(this, R.color.app_black));

                // Same name-and-address rule as the pickup.
                dropOffAddress = place.getAddress().toString().startsWith(place.getName().toString()) ? place.getAddress().toString() : place.getName() + "," + place.getAddress();
                dropOffLatLng = place.getLatLng();

                if (errorMessage.getText().equals(getString(R.string.alert_drop_off_location))) {
                    errorMessage.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                AppLog.logError(status.getStatusMessage());
            }
        }
        else if (requestCode == scheduleRequestCode) {
            // RESULT_OK from the schedule screen closes this one as well; any other result leaves
            // it open.
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    /**
     * Returns an empty string when both addresses are set. Otherwise it returns the alert for the
     * first missing one, checking pickup first. Only the address strings are checked; the LatLng
     * fields are set alongside them in onActivityResult and the geocode.
     */
    public String validateInputs() {

        String message = "";

        if (TextUtils.isEmpty(pickUpAddress)) {
            message = getString(R.string.alert_pickup_location);
        } else if (TextUtils.isEmpty(dropOffAddress)) {
            message = getString(R.string.alert_drop_off_location);
        }

        return message;
    }

    void requestRide() {
        // Nothing is sent when DialogUtils reports no network.
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_find_ride));
            if (errorMessage.getVisibility() == View.VISIBLE) {
                errorMessage.setVisibility(View.GONE);
            }

            Map<String, String> params = new HashMap<>();
            SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();

            // The leaving time is one hour from now, in the default locale and time zone. For
            // example, at 23:30 the date rolls over to the next day and the time becomes 00:30:00.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR, 1);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String actualDate = dateFormat.format(cal.getTime());

            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            String actualTime = timeFormat.format(cal.getTime());

            String pickupAddressParam = pickUpAddress, dropoffAddressParam = dropOffAddress;
            try {
                // Only the values sent are encoded. The stored addresses stay as picked, so a retry
                // or the schedule screen starts again from the plain text.
                pickupAddressParam = URLEncoder.encode(pickUpAddress, "UTF-8");
                dropoffAddressParam = URLEncoder.encode(dropOffAddress, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            params.put("pickupAddress", pickupAddressParam);
            params.put("pickupLatitude", "" + pickUpLatLngValue.latitude);
            params.put("pickupLongitude", "" + pickUpLatLngValue.longitude);
            params.put("dropoffAddress", dropoffAddressParam);
            params.put("dropoffLatitude", "" + dropOffLatLng.latitude);
            params.put("dropoffLongitude", "" + dropOffLatLng.longitude);

            params.put("leavingDate", actualDate);
            params.put("leavingTime", actualTime);
            // Flexibility is stored as text such as "30 Minutes"; removing "Minutes" and trimming
            // sends "30". The default applies when nothing is stored.
            String flexibility = prefs.getStringOrDefault("request_flexibility_time", "30 Minutes");
            String flexibilityValue = flexibility.replace("Minutes", "").trim();
            params.put("flexiblityTime", flexibilityValue);
            params.put("isReturn", "false");
            params.put("rideType", "R");
            // Seats are read back from the label rather than the seats field. With 3 seats,
            // stripping lbl_seats_space and trimming gives "3".
            String seatsCount = seatsCountView.getText().toString();
            String seatsCountValue = seatsCount.replace(getString(R.string.lbl_seats_space), "").trim();
            params.put("seats", seatsCountValue);

            // The booleans are sent as "true" or "false" and default to true; gender defaults to
            // "A".
            params.put("acPreference", "" + prefs.getBooleanOrDefault("request_ac_preference", true));
            params.put("musicPreference", "" + prefs.getBooleanOrDefault("request_music_preference", true));
            params.put("genderPreference", prefs.getStringOrDefault("request_gender_preference", "A"));

            Call<RequestResult> call = ApiClient.getService(this).addOrUpdateRideSetting(params);

            call.enqueue(new Callback<RequestResult>() {
                @Override
                public void onResponse(Call<RequestResult> call, Response<RequestResult> response) {

                    hideProgress();

                    RequestResult requestResult = response.body();

                    // A 401 goes to onSessionExpired whatever the body holds.
                    if (response.code() == 401) {
                        onSessionExpired();
                    } else {

                        // Any other reply without a body only hides the progress and shows
                        // nothing.
                        if (response != null && requestResult != null) {
                            boolean status = requestResult.isSuccess();
                            if (status) {
                                String rideSettingId = requestResult.getRideSettingId();
                                AppLog.logVerbose("rideSettingId " + rideSettingId);

                                // On success, the returned rideSettingId and both LatLngs go to
                                // the matching screen. This screen then finishes, so back does not
                                // return to it.
                                Intent intent = new Intent(FindRideActivity.this, MatchingDriversActivity.class);
                                intent.putExtra("ride_setting_id", rideSettingId);
                                intent.putExtra("pickup", pickUpLatLngValue);
                                intent.putExtra("dropoff", dropOffLatLng);
                                startActivity(intent);

                                finish();
                            } else {

                                String message = requestResult.getMessage();
                                errorMessage.setText(message);
                                errorMessage.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<RequestResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    // Network or conversion failures show the exception message in the error view.
                    errorMessage.setText(t.getMessage());
                    errorMessage.setVisibility(View.VISIBLE);

                    hideProgress();
                }
            });
        }
    }

    /**
     * Reverse-geocodes the launch LatLng. A Retrofit client is built on mapsBaseUrl for this
     * single call; the scalars converter, added ahead of Gson, returns the body as a raw string,
     * which is then parsed with org.json.
     */
    private void geocodeLocation() {
        Map<String, String> params = new HashMap<>();
        // Sent as "lat,lng"; for example, 1.5 and -2.25 give "1.5,-2.25".
        params.put("latlng", pickUpLatLng.latitude + "," + pickUpLatLng.longitude);
        params.put("key", getResources().getString(R.string.google_api_key_console));
        params.put("sensor", "false");

        Retrofit.Builder builder = new Retrofit.Builder();
        MapsApi mapsApi = builder.baseUrl(ApiClient.mapsBaseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MapsApi.class);  //get the type safe interface

        Call<String> call = mapsApi.geocode(params);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                AppLog.logVerbose("response " + response.body());
                // An HTTP error has no body. The pickup then stays unset, as after a failure.
                if (response.body() == null) return;

                try {
                    JSONObject jsonObject = new JSONObject(response.body());
                    JSONArray resultsArray = jsonObject.getJSONArray("results");
                    // An empty results array is logged, and then getJSONObject(0) throws a
                    // JSONException that the catch absorbs, so the pickup stays unset.
                    if (resultsArray.length() == 0) {
                        AppLog.logVerbose("Error " + response.body());
                    }
                    String formattedAddress = resultsArray.getJSONObject(0).getString("formatted_address");
                    // The label is the first comma-separated part of the formatted address. A part
                    // under 4 characters gets the next part appended: "5, Alpha, Beta" shows "5,
                    // Alpha", while "Central, Beta" shows "Central".
                    String splittedAddress = formattedAddress.split(",")[0];
                    if (splittedAddress.length() < 4) {
                        splittedAddress = splittedAddress + "," + formattedAddress.split(",")[1];
                    }

                    pickupLocationView.setText(splittedAddress);
                    pickupHintView.setVisibility(View.VISIBLE);
                    pickupLocationView.setTextColor(ContextCompat.getColor(FindRideActivity.this, R.color.app_black));

                    // The full formatted address is what gets sent, while the view shows only the
                    // short label. Both pickup fields are set together here, and only on success.
                    pickUpAddress = formattedAddress;
                    pickUpLatLngValue = pickUpLatLng;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A failure is only logged, and the pickup fields keep whatever they held before.
                AppLog.logVerbose("onFailure " + t.getMessage());
            }
        });
    }
}
