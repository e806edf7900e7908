/*
 * Shows the rides that match a ride setting as a list and, when there are any, on a map with
 * pickup, dropoff, a driving route and one car marker per ride. onCreate reads the setting id and
 * optional pickup and dropoff from the extras, then initViews fills in fallback coordinates and
 * calls loadRides. A successful non-empty result calls initMap, whose ready callback runs
 * setupMap, which calls fetchRoute, and then showRideMarkers. The route JSON is decoded into
 * routePoints, and routeHandler draws it as a polyline. Picking a ride from the list or from a car
 * marker's dialog calls sendRideRequest, which on success broadcasts request_sent and closes the
 * screen.
 */
package com.altevo.request;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import com.altevo.BoteApp;
import com.altevo.BaseActivity;
import com.altevo.adapter.MatchDriverAdapter;
import com.altevo.dialog.MatchFoundDialog;
import com.altevo.listener.ItemActionListener;
import com.altevo.home.UserReviewsActivity;
import com.altevo.network.ApiClient;
import com.altevo.network.MapsApi;
import com.altevo.network.result.InnerRide;
import com.altevo.network.result.RideResult;
import com.altevo.network.result.SimpleResult;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.ToggleCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchingDriversActivity extends BaseActivity implements OnClickListener {

    private ImageView backButton, listMapToggle;
    private TextView actionBarTitle, errorMessage;

    private TextView noDataView;
    /**
     * Read from the extras; it is null when the key is absent, and loadRides then sends the text
     * "null" because it appends an empty string.
     */
    private String rideSettingId;

    private LatLng pickupLocation, dropoffLocation;

    /**
     * Stays null until onMapReady runs, so routeHandler checks it before drawing.
     */
    private GoogleMap map = null;
    /**
     * Filled by fetchRoute with every decoded step point in order; pickupLocation is put in front
     * when the line is drawn.
     */
    private List<LatLng> routePoints = new ArrayList<>();

    // Views
    private ListView driversList;

    // Adapters
    private MatchDriverAdapter adapter;

    // Lists
    private ArrayList<InnerRide> rides = new ArrayList<>();

    // Draws the route polyline once its points have been loaded
    Handler routeHandler = new Handler() {
        // Only what == 1 draws; fetchRoute sends 0 on an empty body or a parse error, and 0 falls
        // through with no effect.
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (map != null) {
                    PolylineOptions polylineOptions;
                    polylineOptions = new PolylineOptions();
                    polylineOptions.width(10.0F);
                    polylineOptions.color(Color.BLACK);
                    // Puts the pickup first so the line starts at the pickup dot even when the
                    // first decoded point is near it but not on it.
                    routePoints.add(0, pickupLocation);
                    for (int i = 0; i < routePoints.size(); i++) {
                        polylineOptions.add(routePoints.get(i));
                    }

                    map.addPolyline(polylineOptions);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matching_drivers);

        // getString returns null for a missing key, so rideSettingId may be null even when extras
        // exist.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            rideSettingId = extras.getString("ride_setting_id");

            if (extras.containsKey("pickup")) {
                pickupLocation = extras.getParcelable("pickup");
            }

            if (extras.containsKey("dropoff")) {
                dropoffLocation = extras.getParcelable("dropoff");
            }
        }

        initViews();
    }

    /**
     * The list starts hidden and is shown by loadRides only after a successful response, so the
     * toggle never shows an empty list before data arrives.
     */
    void initViews() {
        initActionBar();

        errorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        errorMessage.setVisibility(View.GONE);
        noDataView = (TextView) findViewById(R.id.tvNoData);
        noDataView.setVisibility(View.GONE);

        driversList = (ListView) findViewById(R.id.lvDrivers);
        driversList.setVisibility(View.GONE);
        adapter = new MatchDriverAdapter(this, rides);
        driversList.setAdapter(adapter);
        // onItemPicked passes both ids straight to sendRideRequest; onPositionSelected receives a
        // user id, not a list position, and opens that user's reviews.
        adapter.setListener(new ItemActionListener() {
            @Override
            public void onItemPicked(String rideId, String rideRiderId) {
                sendRideRequest(rideId, rideRiderId);
            }

            @Override
            public void onPositionRemoved(int position) {
            }

            @Override
            public void onPositionSelected(int userId) {
                Intent intent = new Intent(MatchingDriversActivity.this, UserReviewsActivity.class);
                intent.putExtra("user_id", userId);
                startActivity(intent);
            }
        });

        // Fallback coordinates so setupMap and fetchRoute always have a non-null origin and
        // destination when no extras were passed.
        if (pickupLocation == null) {
            pickupLocation = new LatLng(23.101597, 72.541840);
        }

        if (dropoffLocation == null) {
            dropoffLocation = new LatLng(23.034791, 72.524502);
        }

        // Called last so the adapter and the error and empty-data views exist before the network
        // callback touches them.
        loadRides();
    }

    /**
     * Called only after rides is non-empty, so showRideMarkers in the ready callback always has
     * rides to place; setupMap must run first because it needs map assigned.
     */
    void initMap() {
        SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mMapFragment);
        smf.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                setupMap();
                showRideMarkers();
            }
        });
    }

    void initActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);

        listMapToggle = (ImageView) findViewById(R.id.ivListMap);
        listMapToggle.setVisibility(View.VISIBLE);
        listMapToggle.setOnClickListener(this);

        actionBarTitle = (TextView) findViewById(R.id.tvActionBarTitle);
        actionBarTitle.setText(getString(R.string.title_activity_matching_drivers));
    }

    /**
     * Precondition: map is non-null, which onMapReady guarantees by assigning it just before this
     * call.
     */
    void setupMap() {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only car markers from showRideMarkers carry a tag, so taps on the pickup and
                // dropoff markers open no dialog.
                if (marker.getTag() != null) {
                    AppLog.logVerbose("onMarkerClick " + marker.getTag());
                    showDriverDialog(marker.getTag().toString());
                }
                // Returning false keeps the map's default marker-tap behaviour of centring on the
                // marker and opening its info window.
                return false;
            }
        });

        map.addMarker(new MarkerOptions().position(dropoffLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_pin)));
        map.addMarker(new MarkerOptions().position(pickupLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_dot)));
        // Zooms two levels out from the app default, for example 13 when the default is 15, for a
        // wider view around the pickup.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupLocation, BoteApp.getInstance().defaultMapZoom - 2));

        // Runs after the markers are placed; the route is drawn later through routeHandler once
        // the directions reply arrives.
        fetchRoute();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(listMapToggle)) {
            // The icon shows the view a tap will switch to: ic_map while the list covers the map,
            // ic_list while the map is shown.
            if (driversList.getVisibility() == View.VISIBLE) {
                driversList.setVisibility(View.GONE);
                listMapToggle.setImageResource(R.drawable.ic_list);
            } else {
                driversList.setVisibility(View.VISIBLE);
                listMapToggle.setImageResource(R.drawable.ic_map);
            }
        }
    }

    /**
     * Builds a separate Retrofit client for the directions service on every call; the scalars
     * converter is added before Gson so the String body arrives as raw JSON text.
     */
    private void fetchRoute() {
        showProgress("");

        Map<String, String> params = new HashMap<>();
        // Coordinates go out as "lat,lng" text, for example "12.5,-3.25".
        params.put("origin", pickupLocation.latitude + "," + pickupLocation.longitude);
        params.put("destination", dropoffLocation.latitude + "," + dropoffLocation.longitude);
        params.put("key", getResources().getString(R.string.google_api_key_console));

        params.put("sensor", "false");
        params.put("units", "metric");
        params.put("mode", "driving");

        new Retrofit.Builder().baseUrl(ApiClient.mapsBaseUrl).addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create()).addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build().create(MapsApi.class).directions(params)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        hideProgress();
                        String res = response.body();
                        try {
                            if (res != null) {
                                JSONObject object = new JSONObject(res);
                                // Only the first route is used; the points of all its legs and
                                // steps are appended in order.
                                JSONArray routes = new JSONArray(object.getString("routes"));
                                JSONObject innerObject = routes.getJSONObject(0);
                                JSONArray legs = new JSONArray(innerObject.getString("legs"));
                                for (int i = 0; i < legs.length(); i++) {
                                    JSONObject localObject = legs.getJSONObject(i);
                                    JSONArray arrayStep = new JSONArray(localObject.getString("steps"));

                                    for (int k = 0; k < arrayStep.length(); k++) {
                                        JSONObject stepObject = arrayStep.getJSONObject(k);
                                        JSONObject polyObj = new JSONObject(stepObject.getString("polyline"));

                                        List<LatLng> latLngs = decodePolyline(polyObj.getString("points"));
                                        routePoints.addAll(latLngs);
                                    }
                                }

                                // Decoded points have five-decimal precision, so a dropoff given
                                // with more decimals never equals the last point and is appended
                                // so the line ends on the dropoff pin.
                                if (routePoints.size() > 1) {
                                    int lastIndex = routePoints.size() - 1;
                                    if (routePoints.get(lastIndex).latitude != dropoffLocation.latitude || routePoints.get(lastIndex).longitude != dropoffLocation.longitude) {
                                        routePoints.add(dropoffLocation);
                                    }
                                }

                                // Sent only after parsing finishes, so the handler draws the full
                                // list at once.
                                routeHandler.sendEmptyMessage(1);
                            } else {
                                routeHandler.sendEmptyMessage(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            routeHandler.sendEmptyMessage(0);
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        AppLog.logVerbose("onFailure " + t.getMessage());
                        // A network failure hides the progress but draws no route and shows no
                        // message.
                        hideProgress();
                    }
                });
    }

    // Decodes an encoded polyline string into a list of coordinates
    private List<LatLng> decodePolyline(String encoded) {
        // Each point is a pair of signed deltas; each delta is spread over 5-bit chunks, one
        // printable character per chunk.
        List<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Subtracting 63 maps each character to 0 to 63; bit 0x20 means another chunk
                // follows and the low five bits are data, placed five bits higher each time. For
                // example '_' (95) gives 32, data 0, continue; 'A' (65) gives 2 and stops.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // An odd result means a negative delta: 3 gives ~1 = -2, and 4 gives 2.
            int dlat = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            // lat and lng are running sums across the whole string, because each delta is relative
            // to the previous point.
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lng += dlng;

            // Values are stored in units of 1e-5 degrees, so a sum of 2310160 gives 23.1016.
            LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
            poly.add(p);
        }

        return poly;
    }

    /**
     * The request runs only when DialogUtils.isNetworkUnavailable returns false; otherwise the
     * list stays hidden and nothing is loaded.
     */
    void loadRides() {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));

            Map<String, String> params = new HashMap<>();
            params.put("rideSettingId", rideSettingId + "");

            ApiClient.getService(this).getMatchingRide(params).enqueue(new Callback<RideResult>() {
                @Override
                public void onResponse(Call<RideResult> call, Response<RideResult> response) {
                    hideProgress();
                    RideResult result = response.body();
                    // With no body the progress is hidden but nothing else is shown.
                    if (response == null || result == null) {
                        return;
                    }

                    if (result.isSuccess()) {
                        // Appends to the existing list, which the adapter shares, so
                        // notifyDataSetChanged refreshes the list view.
                        rides.addAll(result.getData());
                        adapter.notifyDataSetChanged();

                        // With no matches the map is never initialised, so no route or markers are
                        // requested.
                        if (rides.size() == 0) {
                            noDataView.setVisibility(View.VISIBLE);

                            DialogUtils.showAlertDialog(MatchingDriversActivity.this, null, getString(R.string.alert_find_driver), getString(R.string.ok), null, null);
                        } else {
                            noDataView.setVisibility(View.GONE);
                            initMap();
                        }
                        // The list is shown in both branches, and the icon is set to ic_map to
                        // match the toggle's state.
                        driversList.setVisibility(View.VISIBLE);
                        listMapToggle.setImageResource(R.drawable.ic_map);
                    } else {
                        String msg = result.getMessage();
                        // A server-side failure shows the server's message in the error text
                        // instead of the list.
                        setTextAndShow(errorMessage, msg);
                    }
                }

                @Override
                public void onFailure(Call<RideResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    hideProgress();
                    setTextAndShow(errorMessage, t.getMessage());
                }
            });
        }
    }

    /**
     * Shared by the list adapter and the marker dialog; both pass the ride id and the ride-rider
     * id of the chosen ride.
     */
    void sendRideRequest(String rideId, String rideRiderId) {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));

            // Clears an error from an earlier attempt before this request goes out.
            if (errorMessage.getVisibility() == View.VISIBLE) {
                errorMessage.setVisibility(View.GONE);
            }

            Map<String, String> params = new HashMap<>();
            params.put("deviceId", DialogUtils.getDeviceId(this));
            params.put("rideId", rideId);
            params.put("rideRiderId", rideRiderId);

            ApiClient.getService(this).requestRide(params).enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();

                    SimpleResult sr = response.body();
                    if (response == null || sr == null) {
                        return;
                    }

                    // onFirst sends a local request_sent broadcast, which reaches only receivers
                    // in this app, and then closes this screen.
                    if (sr.isSuccess()) {
                        String msg = sr.getMessage();
                        DialogUtils.showAlertDialog(MatchingDriversActivity.this, null, msg, getString(R.string.ok), null, new ToggleCallback() {
                            @Override
                            public void onFirst() {
                                Intent intent = new Intent("request_sent");
                                LocalBroadcastManager.getInstance(MatchingDriversActivity.this).sendBroadcast(intent);
                                finish();
                            }

                            @Override
                            public void onSecond() {
                            }
                        });
                    } else {
                        String msg = sr.getMessage();
                        // A rejected request shows the server message, and the screen stays open
                        // for another pick.
                        errorMessage.setText(msg);
                        errorMessage.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    errorMessage.setText(t.getMessage());
                    errorMessage.setVisibility(View.VISIBLE);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Requires map to be set; each marker is tagged with the ride id as text so a tap can find the
     * ride again.
     */
    void showRideMarkers() {
        for (InnerRide r : rides) {
            LatLng latLng = new LatLng(r.getPickupLatitude(), r.getPickupLongitude());
            map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_pin_1))).setTag(r.getRideId() + "");
        }
    }

    /**
     * Finds the ride by comparing text forms of the ids; if none matches, ride stays null and null
     * is passed to the dialog.
     */
    void showDriverDialog(String rideId) {
        InnerRide ride = null;
        for (InnerRide r : rides) {
            if (rideId.equals(r.getRideId() + "")) {
                ride = r;
                break;
            }
        }

        MatchFoundDialog dialog = MatchFoundDialog.newInstance(MatchingDriversActivity.this, "", ride);
        dialog.show(getSupportFragmentManager(), "New Match Found Dialog");
        // A pick in the dialog goes through the same sendRideRequest as a pick in the list.
        dialog.setListener(new ItemActionListener() {
            @Override
            public void onItemPicked(String rideId, String rideRiderId) {
                sendRideRequest(rideId, rideRiderId);
            }

            @Override
            public void onPositionRemoved(int position) {

            }

            @Override
            public void onPositionSelected(int position) {

            }
        });
    }
}
