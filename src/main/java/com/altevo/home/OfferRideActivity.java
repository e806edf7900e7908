/*
 * Collects the inputs for offering a ride (a pickup place, a drop-off place, optional meeting
 * points and a seat count) and asks a directions service for the route before moving to the next
 * step. Each place is picked in a full-screen Places autocomplete screen. Its result comes back
 * through onActivityResult and is routed by request code. When the launching intent carries a
 * current location, a reverse-geocode call fills in the pickup first. Next runs validateInput and
 * then fetchRoutes, whose callback stores per-leg distances and durations and signals
 * routeHandler; the handler copies them onto the meeting points and starts OfferRideStepActivity,
 * and a RESULT_OK from that screen closes this one.
 */
package com.altevo.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.network.ApiClient;
import com.altevo.network.MapsApi;
import com.altevo.network.result.InnerMapPoint;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class OfferRideActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView actionBarTitle, nextButton;
    /**
     * Request codes for startActivityForResult. onActivityResult tells the four results apart only
     * by these values, so they must stay distinct.
     */
    private int offerStepRequestCode = 104;
    private int pickUpRequestCode = 100;
    private int dropOffRequestCode = 101;
    private int meetingPointRequestCode = 102;
    private TextView pickUpLocation, pickUpLocationHint;
    private TextView dropOffLocation, dropOffLocationHint;
    private TextView errorMessage;
    /**
     * Each of pickUpLatLng and dropOffLatLng is set in the same step as its address. fetchRoutes
     * reads both without null checks and is only reached after validateInput finds both addresses
     * non-empty. currentLatLng comes from the launching intent and may be null.
     */
    private LatLng pickUpLatLng, dropOffLatLng, currentLatLng;
    /**
     * Full address text. Null or empty means the place has not been chosen, which is what
     * validateInput tests.
     */
    private String pickUpAddress, dropOffAddress;
    private LinearLayout meetingPointsLayout;
    private TextView addMeetingPointsButton;
    private ImageView seatPlusButton, seatMinusButton;
    private TextView seatsCountText;
    /**
     * seatCount starts at 4 and is lowered to maxSeats when a smaller vehicle capacity is read.
     */
    private int seatCount = 4, maxSeats = 4;
    /**
     * Meeting points in the order they were added. That order becomes the waypoint order of the
     * directions request and the order in which leg results are written back.
     */
    private ArrayList<InnerMapPoint> meetingPoints = new ArrayList<>();
    /**
     * One entry per route leg, filled by fetchRoutes. distances holds each leg's distance value as
     * text, and durations holds the leg time in whole minutes. Both are cleared at the start of
     * every fetch.
     */
    private ArrayList<String> distances = new ArrayList<>();
    private ArrayList<String> durations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_ride);
        // Without extras currentLatLng stays null and the pickup is not prefilled.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            currentLatLng = bundle.getParcelable("lat_long");
        }
        initViews();
    }

    void initViews() {
        initActionBar();
        errorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        errorMessage.setVisibility(View.GONE);
        nextButton = (TextView) findViewById(R.id.tvNext);
        nextButton.setOnClickListener(this);

        pickUpLocation = (TextView) findViewById(R.id.tvPickupLocation);
        pickUpLocationHint = (TextView) findViewById(R.id.tvPickupLocationHint);
        dropOffLocation = (TextView) findViewById(R.id.tvDropOffLocation);
        dropOffLocationHint = (TextView) findViewById(R.id.tvDropOffLocationHint);
        pickUpLocation.setOnClickListener(this);
        dropOffLocation.setOnClickListener(this);

        meetingPointsLayout = (LinearLayout) findViewById(R.id.llMeetingPoint);
        addMeetingPointsButton = (TextView) findViewById(R.id.tvAddMeetingPoints);
        addMeetingPointsButton.setOnClickListener(this);

        seatPlusButton = (ImageView) findViewById(R.id.ivSeatPlus);
        seatMinusButton = (ImageView) findViewById(R.id.ivSeatMinus);
        seatPlusButton.setOnClickListener(this);
        seatMinusButton.setOnClickListener(this);
        seatsCountText = (TextView) findViewById(R.id.tvSeatsCount);
        // Set before the capacity check so the text is shown even when no capacity is stored.
        seatsCountText.setText(seatCount + getString(R.string.lbl_seats_space));
        // A stored vehicle capacity caps the seat count; with none stored the cap stays 4.
        // Example: capacity "2" gives maxSeats 2 and seatCount min(4, 2) = 2, and the label is
        // rewritten.
        String capacity = BoteApp.getInstance().getPrefs().getString("vehicle_capacity");
        if (!TextUtils.isEmpty(capacity)) {
            maxSeats = Integer.parseInt(capacity);
            seatCount = Math.min(seatCount, maxSeats);
            seatsCountText.setText(seatCount + getString(R.string.lbl_seats_space));
        }

        // Starts the reverse-geocode that prefills the pickup; the result arrives later on the
        // callback.
        if (currentLatLng != null)
            fetchCurrentAddress();
    }

    void initActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        actionBarTitle = (TextView) findViewById(R.id.tvActionBarTitle);
        actionBarTitle.setText(getString(R.string.title_activity_offer_ride));
    }


    @Override
    public void onClick(View view) {
        // Views are matched by identity. The three place pickers build the same autocomplete
        // intent and differ only in the request code, so each result lands in the matching branch
        // of onActivityResult.
        if (view.equals(backButton)) {
            finish();
        } else if (view.equals(pickUpLocation)) {
            Intent intent = null;
            try {
                // Suggestions are limited by a country filter, and BoteApp.debugMode chooses which
                // country.
                AutocompleteFilter.Builder builder = new AutocompleteFilter.Builder();
                builder.setTypeFilter(Place.TYPE_COUNTRY);
                if (BoteApp.debugMode)
                    builder.setCountry("IN");
                else
                    builder.setCountry("PA");
                AutocompleteFilter typeFilter = builder.build();
                intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                        .setFilter(typeFilter)
                        .build(OfferRideActivity.this);
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
            // The intent stays null when Play services are missing or need repair; then nothing
            // opens.
            if (intent != null)
                startActivityForResult(intent, pickUpRequestCode);

        } else if (view.equals(dropOffLocation)) {
            Intent intent = null;
            try {
                AutocompleteFilter.Builder builder = new AutocompleteFilter.Builder();
                builder.setTypeFilter(Place.TYPE_COUNTRY);
                if (BoteApp.debugMode)
                    builder.setCountry("IN");
                else
                    builder.setCountry("PA");
                AutocompleteFilter typeFilter = builder.build();
                intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                        .setFilter(typeFilter)
                        .build(OfferRideActivity.this);
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
            if (intent != null)
                startActivityForResult(intent, dropOffRequestCode);
        } else if (view.equals(addMeetingPointsButton)) {
            Intent intent = null;
            try {
                AutocompleteFilter.Builder builder = new AutocompleteFilter.Builder();
                builder.setTypeFilter(Place.TYPE_COUNTRY);
                if (BoteApp.debugMode)
                    builder.setCountry("IN");
                else
                    builder.setCountry("PA");
                AutocompleteFilter typeFilter = builder.build();
                intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                        .setFilter(typeFilter)
                        .build(OfferRideActivity.this);
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
            if (intent != null)
                startActivityForResult(intent, meetingPointRequestCode);
        } else if (view.equals(seatPlusButton)) {
            // Plus stops at maxSeats and minus stops at 1, so a count that starts in 1..maxSeats
            // stays in that range.
            if (seatCount < maxSeats) {
                seatCount = seatCount + 1;
                seatsCountText.setText(seatCount + getString(R.string.lbl_seats_space));
            }
        } else if (view.equals(seatMinusButton)) {
            if (seatCount > 1) {
                seatCount = seatCount - 1;
                seatsCountText.setText(seatCount + getString(R.string.lbl_seats_space));
            }
        } else if (view.equals(nextButton)) {
            // An empty string means the input is valid. Otherwise the message is shown and no
            // route request is made.
            String error = validateInput();
            if (!TextUtils.isEmpty(error)) {
                errorMessage.setText(error);
                errorMessage.setVisibility(View.VISIBLE);
            } else {
                fetchRoutes();

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker matches neither result branch below, so any earlier choice for that
        // field is kept.
        if (requestCode == pickUpRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                AppLog.logVerbose("Place getAddress " + place.getAddress() + " " + place.getName());
                AppLog.logVerbose("Place getLatLng " + place.getLatLng());
                pickUpLocation.setText(place.getName());
                pickUpLocationHint.setVisibility(View.VISIBLE);
                pickUpLocation.setTextColor(ContextCompat.getColor(this, R.color.app_black));
                // The name is put in front unless the address already starts with it. Example:
                // name "Albrook Mall" with address "Albrook Mall, Panama" keeps the address. Name
                // "Home" with address "Calle 50, Panama" gives "Home,Calle 50, Panama".
                String address = place.getAddress().toString().startsWith(place.getName().toString()) ? place.getAddress().toString() : place.getName() + "," + place.getAddress();
                pickUpAddress = address;
                pickUpLatLng = place.getLatLng();
                // The error is hidden only when it is one that this pick resolves: the
                // missing-pickup alert or the no-routes alert. Other messages stay visible. A
                // hidden view keeps its text, so the check compares text, not visibility.
                if (errorMessage.getText().equals(getString(R.string.alert_pickup_location))) {
                    errorMessage.setVisibility(View.GONE);
                }
                if (errorMessage.getText().equals(getString(R.string.alert_no_routes))) {
                    errorMessage.setVisibility(View.GONE);
                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                // Reached only for RESULT_ERROR. The Status explains why the picker failed, and it
                // is only logged.
                Status status = PlaceAutocomplete.getStatus(this, data);
                AppLog.logError(status.getStatusMessage());
            }
        } else if (requestCode == dropOffRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                AppLog.logVerbose("Place getAddress " + place.getAddress() + " " + place.getName());
                AppLog.logVerbose("Place getLatLng " + place.getLatLng());
                String address = place.getAddress().toString().startsWith(place.getName().toString()) ? place.getAddress().toString() : place.getName() + "," + place.getAddress();
                dropOffLocation.setText(place.getName());
                dropOffLocationHint.setVisibility(View.VISIBLE);
                dropOffLocation.setTextColor(ContextCompat.getColor(this, R.color.app_black));
                dropOffAddress = address;
                dropOffLatLng = place.getLatLng();
                // Same rule as for pickup: only the missing-drop-off and no-routes alerts are
                // cleared by choosing a drop-off.
                if (errorMessage.getText().equals(getString(R.string.alert_drop_off_location))) {
                    errorMessage.setVisibility(View.GONE);
                }
                if (errorMessage.getText().equals(getString(R.string.alert_no_routes))) {
                    errorMessage.setVisibility(View.GONE);
                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                AppLog.logError(status.getStatusMessage());
            }
        } else if (requestCode == meetingPointRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                AppLog.logVerbose("Place getAddress " + place.getAddress() + " " + place.getName());
                AppLog.logVerbose("Place getLatLng " + place.getLatLng());
                String address = place.getAddress().toString().startsWith(place.getName().toString()) ? place.getAddress().toString() : place.getName() + "," + place.getAddress();
                // Distance and minute start as "0". routeHandler overwrites them with the leg
                // values only after a route fetch succeeds.
                InnerMapPoint innerMapPoint = new InnerMapPoint();
                innerMapPoint.setAddress(address);
                innerMapPoint.setLatitude(place.getLatLng().latitude);
                innerMapPoint.setLongitude(place.getLatLng().longitude);
                innerMapPoint.setDistance("0");
                innerMapPoint.setMinute("0");
                innerMapPoint.setName(place.getName() + "");
                // Added to the list before its row exists, so the row's remove handler can find
                // it.
                meetingPoints.add(innerMapPoint);
                addMeetingPointView(innerMapPoint);
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                AppLog.logError(status.getStatusMessage());
            }
        } else if (requestCode == offerStepRequestCode) {
            // A RESULT_OK from OfferRideStepActivity closes this screen too, so going back does
            // not land here.
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        }
    }

    void addMeetingPointView(InnerMapPoint meetingPoint) {
        final View meetingPointView = LayoutInflater.from(this).inflate(R.layout.item_meeting_point, null);
        TextView pointNameText = (TextView) meetingPointView.findViewById(R.id.tvPointName);
        pointNameText.setText(meetingPoint.getName());
        TextView pointIndexText = (TextView) meetingPointView.findViewById(R.id.tvPointIndex);
        // The number is the row count plus one at insertion time, so the first point reads
        // "Meeting Point 1". Labels are not rewritten when a row is removed.
        pointIndexText.setText("Meeting Point " + (meetingPointsLayout.getChildCount() + 1));
        ImageView removeIcon = (ImageView) meetingPointView.findViewById(R.id.ivRemoveMeetingPoint);
        removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list entry is matched by exact latitude and longitude, and only the first
                // match is removed. With two points at the same spot, one entry goes. The break
                // ends the loop right after the list is changed, so the iterator is not advanced
                // over a modified list.
                meetingPointsLayout.removeView(meetingPointView);
                for (InnerMapPoint innerMapPoint : meetingPoints) {
                    if (meetingPoint.getLongitude() == innerMapPoint.getLongitude() && meetingPoint.getLatitude() == innerMapPoint.getLatitude()) {
                        meetingPoints.remove(innerMapPoint);
                        break;
                    }
                }

            }
        });
        meetingPointsLayout.addView(meetingPointView);
    }

    /**
     * Requests driving directions from pickup to drop-off through the meeting points in list
     * order. The result is parsed on the callback, and a message to routeHandler decides whether
     * to move on.
     */
    private void fetchRoutes() {
        showProgress("");
        distances.clear();
        durations.clear();
        String waypoints = "";
        // Each point adds "lat,lng|". Example: two points give "8.98,-79.52|9.01,-79.50|" with a
        // trailing bar, and no points give an empty string.
        for (int i = 0; i < meetingPoints.size(); i++) {
            waypoints += meetingPoints.get(i).getLatitude() + "," + meetingPoints.get(i).getLongitude() + "|";
        }

        Map<String, String> params = new HashMap<>();
        params.put("origin", pickUpLatLng.latitude + "," + pickUpLatLng.longitude);
        params.put("destination", dropOffLatLng.latitude + "," + dropOffLatLng.longitude);
        params.put("key", getResources().getString(R.string.google_api_key_console));
        params.put("sensor", "false");
        params.put("units", "metric");
        params.put("mode", "driving");
        params.put("waypoints", waypoints);

        OkHttpClient.Builder client = new OkHttpClient().newBuilder();

        // The scalars converter is listed first, so the String return type of the directions call
        // is served as raw text for the JSON parsing below.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiClient.mapsBaseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // set your desired log level
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        client.addInterceptor(logging);
        MapsApi service = retrofit.create(MapsApi.class);
        Call<String> call = service.directions(params);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The progress shown at the start of fetchRoutes is hidden first on every response
                // path.
                hideProgress();
                String responseString = response.body();
                try {
                    if (responseString != null) {
                        JSONObject json = new JSONObject(responseString);
                        // What 0 is ignored by routeHandler, so on ZERO_RESULTS the screen stays
                        // put and shows the no-routes alert. Picking a new pickup or drop-off
                        // clears that alert.
                        if (json.getString("status").equals("ZERO_RESULTS")) {
                            routeHandler.sendEmptyMessage(0);
                            errorMessage.setText(R.string.alert_no_routes);
                            errorMessage.setVisibility(View.VISIBLE);
                        } else {
                            JSONArray routes = new JSONArray(json.getString("routes"));
                            // Only the first route is used. Its legs run origin to first waypoint,
                            // between waypoints, then last waypoint to destination, so two meeting
                            // points give three legs.
                            JSONObject route = routes.getJSONObject(0);
                            JSONArray legsArray = new JSONArray(route.getString("legs"));
                            for (int i = 0; i < legsArray.length(); i++) {
                                JSONObject distanceObject = legsArray.getJSONObject(i).getJSONObject("distance");
                                JSONObject durationObject = legsArray.getJSONObject(i).getJSONObject("duration");
                                AppLog.logVerbose("Distance " + distanceObject.getInt("value"));
                                AppLog.logVerbose("Duration " + durationObject.getInt("value"));
                                distances.add(distanceObject.getInt("value") + "");
                                // Seconds become whole minutes by integer division. Example: 150 s
                                // gives "2" and 59 s gives "0". Distances are kept as the raw
                                // value.
                                durations.add((durationObject.getInt("value") / 60) + "");
                            }
                            // What 1 is the only message routeHandler acts on.
                            routeHandler.sendEmptyMessage(1);
                        }
                    } else {
                        // Reached for responses without a body, such as HTTP errors. The message
                        // text is taken from that null body.
                        routeHandler.sendEmptyMessage(0);
                        errorMessage.setText(responseString);
                        errorMessage.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse problem ends here, such as a missing "status" key or an empty
                    // "routes" array at index 0. It shows the exception message and does not
                    // navigate.
                    routeHandler.sendEmptyMessage(0);
                    errorMessage.setText(e.getMessage());
                    errorMessage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // On a network failure no handler message is sent; the screen only shows the
                // failure text.
                hideProgress();
                AppLog.logVerbose("onFailure " + t.getMessage());
                errorMessage.setText(t.getMessage());
                errorMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Checks pickup before drop-off, so only one message comes back at a time. An empty result
     * means both addresses are set.
     */
    public String validateInput() {
        String result = "";
        if (TextUtils.isEmpty(pickUpAddress)) {
            result = getString(R.string.alert_pickup_location);
        } else if (TextUtils.isEmpty(dropOffAddress)) {
            result = getString(R.string.alert_drop_off_location);
        }
        return result;
    }

    /**
     * Created during field initialisation on the main thread, so its messages are handled on the
     * main looper. Only what 1 has an effect.
     */
    Handler routeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                int i = 0;
                // Point i gets leg i, the leg that ends at it. With points A and B, A gets
                // origin→A and B gets A→B. The final leg to the destination stays only in the
                // lists passed below.
                for (InnerMapPoint innerMapPoint : meetingPoints) {
                    innerMapPoint.setDistance(distances.get(i));
                    innerMapPoint.setMinute(durations.get(i));
                    i++;
                }
                Intent intent = new Intent(OfferRideActivity.this, OfferRideStepActivity.class);
                intent.putExtra("pick_up_lat_long", pickUpLatLng);
                intent.putExtra("drop_off_lat_long", dropOffLatLng);
                intent.putExtra("pick_up_address", pickUpAddress);
                intent.putExtra("drop_off_address", dropOffAddress);
                // Display names are the trimmed label texts, separate from the full addresses sent
                // alongside them.
                intent.putExtra("pick_up_name", pickUpLocation.getText().toString().trim());
                intent.putExtra("drop_off_name", dropOffLocation.getText().toString().trim());
                intent.putExtra("no_of_seats", seatCount);
                intent.putExtra("lat_long", currentLatLng);
                intent.putParcelableArrayListExtra("meeting_points", meetingPoints);
                intent.putExtra("distance_points", distances);
                intent.putExtra("duration_points", durations);
                startActivityForResult(intent, offerStepRequestCode);
            }
        }
    };

    /**
     * Reverse-geocodes currentLatLng. On success it fills the pickup label, address and
     * coordinates as a manual pickup pick would.
     */
    private void fetchCurrentAddress() {
        final Map<String, String> params = new HashMap<>();
        params.put("latlng", currentLatLng.latitude + "," + currentLatLng.longitude);
        params.put("key", getResources().getString(R.string.google_api_key_console));
        params.put("sensor", "false");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiClient.mapsBaseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        MapsApi service = retrofit.create(MapsApi.class);
        Call<String> call = service.geocode(params);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                AppLog.logVerbose("response " + response.body());
                // An HTTP error has no body. The pickup then stays unset, as after a failure.
                if (response.body() == null) return;
                try {
                    JSONObject reader = new JSONObject(response.body());
                    JSONArray result = reader.getJSONArray("results");
                    if (result.length() == 0) {
                        AppLog.logVerbose("Error " + response.body());
                    }
                    // With an empty results array getJSONObject(0) throws JSONException. That is
                    // caught below, and the pickup stays unset.
                    String address = result.getJSONObject(0).getString("formatted_address");
                    // The label uses the first comma part, or the first two when the first is
                    // shorter than 4 characters. Example: "12, Calle 50, Panama" gives "12" and
                    // then "12, Calle 50".
                    String shortAddress = address.split(",")[0];
                    if (shortAddress.length() < 4) {
                        shortAddress = shortAddress + "," + address.split(",")[1];
                    }
                    pickUpLocation.setText(shortAddress);
                    pickUpLocationHint.setVisibility(View.VISIBLE);
                    pickUpLocation.setTextColor(ContextCompat.getColor(OfferRideActivity.this, R.color.app_black));
                    pickUpAddress = address;
                    // Setting the coordinates here lets validateInput and fetchRoutes treat the
                    // prefilled pickup like a chosen one.
                    pickUpLatLng = currentLatLng;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A failure is only logged, and the pickup field stays in its unset state.
                AppLog.logVerbose("onFailure " + t.getMessage());
            }
        });
    }
}
