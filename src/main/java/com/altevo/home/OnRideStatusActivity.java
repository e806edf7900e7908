/*
 * Shows a ride in progress to the rider or to the driver, and keeps that view current until the
 * ride ends. onCreate takes the ride from the intent, and initViews fills either a driver card
 * (when the saved ride type is "R") or a list of rider rows. The Google map is drawn once both its
 * frame has been measured and the map object is ready. After that, location updates and local
 * broadcasts change currentLocation and rideLocation, and each change clears and redraws the map
 * through drawRoute. Pickup, drop-off and cancel actions go to the server through Retrofit calls,
 * and endRide is the common exit: it empties the saved ride keys and returns to HomeActivity.
 */
package com.altevo.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.altevo.BoteApp;
import com.altevo.network.ApiClient;
import com.altevo.network.MapsApi;
import com.altevo.network.result.InnerRide;
import com.altevo.network.result.NotificationBean;
import com.altevo.network.result.SimpleResult;
import com.altevo.net.LiveTrackingTask;
import com.altevo.panama.R;
import com.altevo.profile.UserDetailsActivity;
import com.altevo.utils.AppLog;
import com.altevo.utils.CircleTransform;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.LocationBaseActivity;
import com.altevo.utils.SharedPreferencesHelper;
import com.altevo.utils.ToggleCallback;
import com.altevo.view.EqualWidthHeightTextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class OnRideStatusActivity extends LocationBaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleView;
    private TextView errorView;
    private ScrollView riderScrollView;
    private LinearLayout driverDetailLayout;
    private RatingBar ratingBar;
    private LinearLayout ridersLayout;
    private ImageView driverImage;

    private TextView nameView;
    private TextView genderView;
    private TextView reviewsView;
    private TextView costView;
    private TextView cancelRiderView;
    private TextView cancelDriverView;
    private TextView noRiderView;
    private TextView vehicleView;
    private ImageView refreshLocationView;

    /**
     * The ride passed in as the "ride_detail" extra. initViews, addPickupMarkers and the cancel
     * broadcast all read it without a null check, so the screen needs that extra to be present.
     */
    private InnerRide ride;
    /**
     * "R" selects the rider's view with the driver card. Any other value, including an empty one,
     * selects the driver's view with rider rows. It is read from preferences in initViews and
     * emptied by endRide.
     */
    private String rideType;
    /**
     * Kept as a string. It is compared with the ride_id of live-tracking data, sent to
     * LiveTrackingTask and parsed with Integer.parseInt when the driver cancels.
     */
    private String rideId;
    /**
     * The logged-in user's rideRiderId within this ride, set in initViews and sent when the rider
     * cancels. It is 0 when the user is not among the riders.
     */
    private int rideRiderId;

    /**
     * Public and static so it can be read without an instance. It is true from onCreate until
     * onDestroy.
     */
    public static boolean isActive = false;

    /**
     * Started at the end of initViews with the user and ride ids and the ride type, and cancelled
     * in onDestroy.
     */
    private LiveTrackingTask rideStatusTask;

    private GoogleMap googleMap = null;
    /**
     * Points covered by the current draw: the current location first, then the car position on the
     * rider's view or every pickup on the driver's view. drawRoute rebuilds it on each call.
     */
    private ArrayList<LatLng> routePoints = new ArrayList<>();
    private LatLng currentLocation;
    private FrameLayout mapFrame;
    /**
     * Frame size minus 250 px, set once by the layout listener in initViews. A nonzero mapHeight
     * tells onMapReady that layout has already happened.
     */
    private int mapWidth = 0, mapHeight = 0;
    /**
     * 0 means no draw has positioned the camera yet. drawRoute then sets it to the app default,
     * and on later draws it copies whatever zoom the camera has.
     */
    private float mapZoom = 0;

    /**
     * Car position on the rider's view. It starts at the ride's start point and then follows each
     * live-tracking update for this ride.
     */
    private LatLng rideLocation;

    /**
     * Route from the directions response, decoded point by point. drawPolyline puts origin in
     * front of it before drawing.
     */
    private List<LatLng> routePath = new ArrayList<>();
    /**
     * fetchRoute and drawPolyline run only when origin is non-null, so origin gates the whole
     * route drawing.
     */
    private LatLng origin = null;
    private LatLng destination = null;
    private Gson gson = new Gson();

    /**
     * One receiver serves four actions registered in onCreate and dispatches on the action string.
     * The single unregisterReceiver call in onDestroy removes it for all four.
     */
    private BroadcastReceiver rideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (intent.getAction().equals("dropped_you")) {
                // For this user the ride is over, so the screen exits at once through the common
                // exit path.
                endRide();
            } else if (intent.getAction().equals("broadcast_live_tracking")) {
                // The payload is a JSON string with latitude, longitude and ride_id. A missing
                // latitude or longitude key throws JSONException, and the update is dropped in the
                // catch below.
                String tracking = bundle.getString("intent_tracking_data");
                String latitude = "", longitude = "";

                AppLog.logVerbose("BROADCAST_LIVE_TRACKING " + tracking);
                try {
                    JSONObject jsonObject = new JSONObject(tracking);
                    latitude = jsonObject.getString("latitude");
                    longitude = jsonObject.getString("longitude");
                    // Updates for another ride, or without a ride_id, are ignored. An empty
                    // latitude leaves the car where it was.
                    if (jsonObject.has("ride_id") && rideId.equals(jsonObject.getString("ride_id"))) {
                        if (!TextUtils.isEmpty(latitude)) {
                            AppLog.logVerbose("BROADCAST_LIVE_TRACKING " + "Ride Id" + jsonObject.getString("ride_id"));
                            rideLocation = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                            drawRoute();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals("request_cancelled")) {
                // On the rider's view the cancellation came from the driver, so the whole ride
                // ends. On the driver's view it came from one passenger, and the ride only ends if
                // no other rider remains.
                if (rideType.equals("R")) {
                    Toast.makeText(OnRideStatusActivity.this, getString(R.string.canceled_trip_by_driver), Toast.LENGTH_LONG).show();
                    endRide();
                } else {
                    Toast.makeText(OnRideStatusActivity.this, getString(R.string.canceled_trip_by_passenger), Toast.LENGTH_LONG).show();
                    String data = intent.getStringExtra("data");
                    NotificationBean notificationBean = gson.fromJson(data, NotificationBean.class);
                    // With one rider or none left, losing this one ends the ride. Example: with
                    // three riders and the second cancelling, index 1 is removed from both the
                    // list and the layout, and the screen stays.
                    int totalRiders = ride.getRiders().size();
                    if (totalRiders <= 1) {
                        endRide();
                    } else {
                        // Removing by index only works because ridersLayout holds one child per
                        // rider in list order, as the loop in initViews adds them. The
                        // break is needed because the list shrinks after the removal and
                        // totalRiders no longer matches it.
                        for (int i = 0; i < totalRiders; i++) {
                            if (ride.getRiders().get(i).getRideRiderId() == notificationBean.getRideRiderId()) {
                                ride.getRiders().remove(i);
                                ridersLayout.removeViewAt(i);
                                break;
                            }
                        }
                    }
                }
            } else if (intent.getAction().equals("pickup_you")) {
                try {
                    // Once picked up, the rider can no longer cancel. The server's message from
                    // the payload is then shown, and a malformed payload is only logged.
                    cancelRiderView.setVisibility(View.GONE);
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("data"));
                    DialogUtils.showAlertDialog(OnRideStatusActivity.this, null, jsonObject.getString("message"),
                            getString(R.string.ok), null, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        setContentView(R.layout.activity_on_ride_status);

        Bundle bundle = getIntent().getExtras();
        // ride must be read before initViews, which reads it on both branches.
        if (bundle != null) {
            ride = bundle.getParcelable("ride_detail");
        }
        initViews();

        // The four registrations share one receiver. They come after initViews so that ride,
        // rideId and the views it reads are set before any broadcast is handled.
        LocalBroadcastManager.getInstance(OnRideStatusActivity.this).registerReceiver(rideReceiver, new IntentFilter("pickup_you"));
        LocalBroadcastManager.getInstance(OnRideStatusActivity.this).registerReceiver(rideReceiver, new IntentFilter("dropped_you"));
        LocalBroadcastManager.getInstance(OnRideStatusActivity.this).registerReceiver(rideReceiver, new IntentFilter("request_cancelled"));
        LocalBroadcastManager.getInstance(OnRideStatusActivity.this).registerReceiver(rideReceiver, new IntentFilter("broadcast_live_tracking"));

        // Location requests start only after the views and receivers are in place. onDestroy stops
        // them with stopLocationUpdates.
        requestLocation();
    }

    @Override
    public void onLocationUpdate(Location location) {
        // Null locations are ignored, so the last known position stays on the map.
        if (location != null) {
            // Stored as strings so drawLastLocation can redraw from the last fix before a
            // fresh one arrives.
            BoteApp.getInstance().getPrefs().putString("last_latitude", "" + location.getLatitude());
            BoteApp.getInstance().getPrefs().putString("last_longitude", "" + location.getLongitude());
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            drawRoute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onLocationPermissionDenied() {
        // Without permission only a log entry is written. The map can still show a position saved
        // earlier, through drawLastLocation.
        AppLog.logVerbose("onLocationPermissionDenied");
    }

    /**
     * Binds the views and chooses the rider or driver layout, then adds one row per rider. It then
     * arranges for the map to draw once both layout and map are ready, and starts the tracking
     * task. It reads ride throughout, so onCreate must set it first. It also reads ride_type and
     * ride_id from preferences, which endRide empties.
     */
    void initViews() {
        initActionBar();
        errorView = findViewById(R.id.tvErrorMessage);
        errorView.setVisibility(View.GONE);
        riderScrollView = findViewById(R.id.scrollViewRider);
        driverImage = findViewById(R.id.ivDriverImage);
        costView = findViewById(R.id.tvEstimatedCost);

        nameView = findViewById(R.id.tvName);
        genderView = findViewById(R.id.tvGender);
        reviewsView = findViewById(R.id.tvTotalReview);
        ratingBar = findViewById(R.id.ratingBar);
        vehicleView = findViewById(R.id.tvVehicleModel);

        ridersLayout = findViewById(R.id.llRider);
        driverDetailLayout = findViewById(R.id.llDriverDetail);
        cancelRiderView = findViewById(R.id.tvCancelRideRider);
        cancelDriverView = findViewById(R.id.tvCancelRideDriver);
        noRiderView = findViewById(R.id.tvNoRider);
        refreshLocationView = findViewById(R.id.ivRefreshLocation);

        // Both cancel buttons start hidden, and the branch below reveals the one for the user's
        // side.
        cancelRiderView.setVisibility(View.GONE);
        cancelDriverView.setVisibility(View.GONE);

        rideType = BoteApp.getInstance().getPrefs().getString("ride_type");
        rideId = BoteApp.getInstance().getPrefs().getString("ride_id");
        // A rider sees the driver card, and the car starts at the ride's start point until live
        // tracking moves it.
        if (rideType.equals("R")) {
            driverDetailLayout.setVisibility(View.VISIBLE);
            riderScrollView.setVisibility(View.GONE);
            rideLocation = new LatLng(ride.getStartLatitude(), ride.getStartLongitude());
            cancelRiderView.setVisibility(View.VISIBLE);
        } else {
            driverDetailLayout.setVisibility(View.GONE);
            riderScrollView.setVisibility(View.VISIBLE);
            cancelDriverView.setVisibility(View.VISIBLE);
            // A driver with no riders yet sees the empty message instead of the list.
            if (ride.getRiders().size() == 0) {
                riderScrollView.setVisibility(View.GONE);
                noRiderView.setVisibility(View.VISIBLE);
            } else {
                riderScrollView.setVisibility(View.VISIBLE);
                noRiderView.setVisibility(View.GONE);
            }
        }

        // Driver details are filled only on the rider's view, because only the "R" branch leaves
        // this layout visible.
        if (driverDetailLayout.getVisibility() == View.VISIBLE) {
            nameView.setText(ride.getDriverName());
            genderView.setText(BoteApp.getInstance().getGenderLabel(ride.getDriverGender()));
            // Only more than one review takes the plural label, so 0 and 1 both use the singular:
            // 0 reviews shows "0" followed by the singular label.
            if (ride.getTotalReviews() > 1) {
                reviewsView.setText(ride.getTotalReviews() + " " + getString(R.string.lbl_reviews));
            } else {
                reviewsView.setText(ride.getTotalReviews() + " " + getString(R.string.lbl_review));
            }
            // The rating arrives as a string. A null or empty one, as for a driver with no ratings
            // yet, shows 0.
            ratingBar.setRating(TextUtils.isEmpty(ride.getDriverAverageRating()) ? 0 : Float.parseFloat(ride.getDriverAverageRating()));
            // The cost text is written, but the view is then hidden.
            costView.setText("" + ride.getEstimatedCost());
            costView.setVisibility(View.GONE);
            vehicleView.setText(ride.getVehicleModel() + " (" + ride.getVehiclePlateNumber() + ")");
            // The photo URL is the app's photo base followed by the file name from the ride. The
            // placeholder shows while loading and on failure.
            Picasso.with(OnRideStatusActivity.this)
                    .load(BoteApp.getInstance().getUserPhotoUrl() + ride.getDriverProfilePic())
                    .transform(new CircleTransform())
                    .error(R.drawable.img_placeholder)
                    .placeholder(R.drawable.img_placeholder)
                    .into(driverImage);

            // Tapping the card opens the driver's profile, with the whole ride passed as the
            // extra.
            driverDetailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OnRideStatusActivity.this, UserDetailsActivity.class);
                    intent.putExtra("driver_detail", ride);
                    startActivity(intent);
                }
            });
        }

        // The loop runs on both views, so on the rider's view rows are still added inside the
        // hidden scroll view.
        int userId = BoteApp.getInstance().getPrefs().getInt("user_id");
        // The last entry matching the logged-in user sets rideRiderId, which stays 0 if none
        // match. Every entry gets a row.
        for (InnerRide rider : ride.getRiders()) {
            if (rider.getRiderId() == userId) {
                rideRiderId = rider.getRideRiderId();
            }
            addRiderView(rider);
        }

        // Layout and the map can arrive in either order. The layout listener and onMapReady each
        // check whether the other has happened, so drawLastLocation runs once both are in place.
        mapFrame = findViewById(R.id.flMap);
            mapFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself on its first call, so the size is read
                            // only once. The removal method has a different name before Jelly
                            // Bean.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                mapFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            else {
                                mapFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                            // 250 px are taken off each side. Example: a 1080 by 900 frame gives
                            // 830 by 650.
                            mapWidth = mapFrame.getMeasuredWidth() - 250;
                            mapHeight = mapFrame.getMeasuredHeight() - 250;
                            AppLog.logVerbose("width "+mapWidth);
                            AppLog.logVerbose("height "+mapHeight);
                            if (googleMap != null)
                                drawLastLocation();
                        }
                    });
        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mMapFragment);
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mGoogleMap) {
                googleMap = mGoogleMap;
                // mapHeight stays 0 until the layout listener has run. In that case the listener
                // does the first draw instead.
                if (mapHeight != 0) {
                    if (origin != null)
                        fetchRoute();
                    drawLastLocation();
                }
            }
        });

        JSONObject jsonObject = new JSONObject();
        try {
            // userId is sent as a string.
            jsonObject.put("user_id", "" + userId);
            jsonObject.put("ride_id", rideId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        rideStatusTask = new LiveTrackingTask(OnRideStatusActivity.this, jsonObject, rideType);
        rideStatusTask.execute();

        // The activity itself handles these clicks through onClick, which compares the clicked
        // view with each field.
        cancelDriverView.setOnClickListener(this);
        cancelRiderView.setOnClickListener(this);
        refreshLocationView.setOnClickListener(this);
    }

    /**
     * The back arrow is wired but hidden, and onBackPressed is empty, so neither back path leaves
     * the screen. It is left through endRide.
     */
    void initActionBar() {
        backButton = findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        titleView = findViewById(R.id.tvActionBarTitle);
        titleView.setText(getString(R.string.title_activity_on_ride_status));
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backButton)) {
            finish();
        } else if (view.equals(cancelDriverView)) {
            // Each cancel asks for confirmation first. onFirst belongs to the Yes button, and the
            // empty onSecond leaves the ride as it is.
            DialogUtils.showAlertDialog(OnRideStatusActivity.this, null,
                    getString(R.string.msg_cancel_ride),
                    getString(R.string.btn_yes),
                    getString(R.string.btn_no), new ToggleCallback() {
                        @Override
                        public void onFirst() {
                            // rideId comes from preferences as a string and is parsed here for the
                            // driver's cancel call.
                            cancelRideByDriver(Integer.parseInt(rideId));
                        }

                        @Override
                        public void onSecond() {

                        }
                    });
        } else if (view.equals(cancelRiderView)) {
            DialogUtils.showAlertDialog(OnRideStatusActivity.this, null,
                    "Are you sure you want to cancel request?",
                    getString(R.string.btn_yes),
                    getString(R.string.btn_no), new ToggleCallback() {
                        @Override
                        public void onFirst() {
                            // The rider's cancel is keyed by the rideRiderId found in initViews,
                            // not by the ride id.
                            cancelRideByRider(rideRiderId);
                        }

                        @Override
                        public void onSecond() {

                        }
                    });
        } else if (view.equals(refreshLocationView)) {
            // Does nothing before the first fix or the map. mapZoom is still 0 until drawRoute has
            // run once.
            if (currentLocation != null && googleMap != null){
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, mapZoom));
            }
        }
    }

    /**
     * Redraws from the position saved by onLocationUpdate, so the map shows a position before a
     * new one arrives. With nothing saved, or after the keys are emptied, it does nothing.
     */
    void drawLastLocation() {
        SharedPreferencesHelper preferencesHelper = BoteApp.getInstance().getPrefs();
        String lastLatitude = preferencesHelper.getString("last_latitude");
        String lastLongitude = preferencesHelper.getString("last_longitude");
        if (!TextUtils.isEmpty(lastLatitude)) {
            currentLocation = new LatLng(Double.parseDouble(lastLatitude), Double.parseDouble(lastLongitude));
            drawRoute();
        }
    }

    /**
     * Inflates one row for a rider and wires its profile, navigation, picked-up and dropped-off
     * actions. It then appends the row to ridersLayout, so rows follow the order of
     * ride.getRiders(). The row is tagged with the rider's rideRiderId as a string, which is how
     * the click handlers find it again.
     */
    void addRiderView(final InnerRide rider) {
        LayoutInflater layoutInflater = LayoutInflater.from(OnRideStatusActivity.this);
        // Inflated without a parent. The addView call at the end attaches it.
        View riderView = layoutInflater.inflate(R.layout.item_rider_on_ride, null);
        LinearLayout userLayout = riderView.findViewById(R.id.llUserInfo);
        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OnRideStatusActivity.this, UserDetailsActivity.class);
                intent.putExtra("rider_detail", rider);
                startActivity(intent);
            }
        });

        ImageView routeView = riderView.findViewById(R.id.ivRoute);
        routeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation goes to this rider's pickup point, starting from the current location
                // when one is known.
                LatLng pickupLocation = new LatLng(rider.getPickupLatitude(), rider.getPickupLongitude());
                openNavigation(pickupLocation);
            }
        });

        TextView nameView = riderView.findViewById(R.id.tvName);
        nameView.setText(rider.getRiderName());

        TextView genderNameView = riderView.findViewById(R.id.tvGender);
        genderNameView.setText(BoteApp.getInstance().getGenderLabel(rider.getRiderGender()));

        TextView seatsView = riderView.findViewById(R.id.tvTotalSeats);
        seatsView.setText(rider.getSeats() + " " + getString(R.string.lbl_seat));

        TextView pickupView = riderView.findViewById(R.id.tvPickupLocation);
        TextView dropOffView = riderView.findViewById(R.id.tvDropOffLocation);

        pickupView.setText(rider.getStartLocation());
        dropOffView.setText(rider.getEndLocation());

        ImageView riderImageView = riderView.findViewById(R.id.ivRiderImage);

        Picasso.with(OnRideStatusActivity.this)
                .load(BoteApp.getInstance().getUserPhotoUrl() + rider.getRiderProfilePic())
                .transform(new CircleTransform())
                .error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(riderImageView);

        TextView pickupText = riderView.findViewById(R.id.tvPickedUp);
        pickupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picked up reveals the dropped-off button in the same row, hides itself and
                // reports status P. The row is found by tag, so each rider's rideRiderId must be
                // distinct within the layout.
                TextView dropOffView = ridersLayout.findViewWithTag("" + rider.getRideRiderId()).findViewById(R.id.tvDroppedOff);
                dropOffView.setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
                View view = ridersLayout.findViewWithTag("" + rider.getRideRiderId());

                AppLog.logVerbose("Tag " + view.getTag().toString());
                updatePickupStatus("" + rider.getRideId(), "" + rider.getRiderId(), "" + rider.getRideRiderId(), "P");
            }
        });

        TextView dropOffText = riderView.findViewById(R.id.tvDroppedOff);
        dropOffText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropped off hides itself and reports status D with the same three ids.
                TextView dropOffView = ridersLayout.findViewWithTag("" + rider.getRideRiderId()).findViewById(R.id.tvDroppedOff);
                dropOffView.setVisibility(View.GONE);

                updatePickupStatus("" + rider.getRideId(), "" + rider.getRiderId(), "" + rider.getRideRiderId(), "D");
            }
        });
        // The handlers above look the tag up only when clicked, and by then it has been set here.
        riderView.setTag("" + rider.getRideRiderId());
        ridersLayout.addView(riderView);
    }

    /**
     * Clears the map and rebuilds the markers, the camera and any route from currentLocation,
     * rideLocation and the riders' pickups. It runs on each location update, each live-tracking
     * update and from drawLastLocation, so everything drawn earlier is removed first.
     */
    void drawRoute() {
        // Before the map is handed over there is nothing to draw on. onMapReady draws the stored
        // fix and the last ride position then.
        if (googleMap == null) return;
        googleMap.clear();
        routePoints.clear();
        // currentLocation is the first entry of routePoints on both views.
        routePoints.add(currentLocation);
        try {
            if (rideType.equals("R")) {
                // On the rider's view the markers need both points, so until both exist the map
                // stays empty.
                if (currentLocation != null && rideLocation != null) {
                    routePoints.add(rideLocation);
                    googleMap.addMarker(new MarkerOptions().position(currentLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_pin)));
                    // The car pin is anchored at its top-left corner and lies flat on the map.
                    googleMap.addMarker(new MarkerOptions().position(rideLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_pin_1)).anchor(0.0f, 0.0f).flat(true));
                }
            } else {
                // On the driver's view the driver's own position carries the car pin, followed by
                // a numbered pin for each pickup.
                googleMap.addMarker(new MarkerOptions().position(currentLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_pin_1)).anchor(0.0f, 0.0f).flat(true));
                addPickupMarkers();
            }
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point : routePoints) {
                builder.include(point);
            }
            // First draw moves the camera to the default zoom; later draws keep the user's zoom
            if (mapZoom == 0) {
                mapZoom = BoteApp.getInstance().defaultMapZoom;
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, mapZoom));
            }
            else
                mapZoom = googleMap.getCameraPosition().zoom;
        } catch (Exception e) {
            // Any failure while adding markers or moving the camera is logged here, and the route
            // step below still runs.
            e.printStackTrace();
        }
        // The clear at the start removed any earlier polyline, so it is drawn again here whenever
        // a route origin exists.
        if (origin != null)
            drawPolyline();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the tracking task, unregistering the receiver and stopping location updates
        // end those three sources of callbacks into this activity.
        if (rideStatusTask != null)
            rideStatusTask.cancel(true);
        LocalBroadcastManager.getInstance(OnRideStatusActivity.this).unregisterReceiver(rideReceiver);
        stopLocationUpdates();
        isActive = false;
    }

    /**
     * Reports a pickup (P) or drop-off (D) for one rider, sending the current position and a fixed
     * distance of 0, and shows the server's reply. Nothing is sent when DialogUtils reports no
     * network.
     */
    void updatePickupStatus(String rideId, String riderId, String rideRiderId, String status) {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));
            Map<String, String> map = new HashMap<>();
            map.put("rideId", rideId);
            map.put("rideRiderId", rideRiderId);
            map.put("riderId", riderId);
            map.put("status", status);
            // Before the first fix the position is sent as 0, as starting a ride does.
            map.put("latitude", "" + (currentLocation != null ? currentLocation.latitude : 0));
            map.put("longitude", "" + (currentLocation != null ? currentLocation.longitude : 0));
            map.put("distance", "0");

            ApiClient.getService(OnRideStatusActivity.this).updateRideStatus(map).enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();
                    // When the body is missing, the progress is closed and nothing is shown.
                    final SimpleResult result = response.body();
                    if (response != null && result != null) {
                        if (result.isSuccess()) {
                            String message = result.getMessage();
                            DialogUtils.showAlertDialog(OnRideStatusActivity.this, null,
                                    message,
                                    getString(R.string.ok), null, null);
                        } else {
                            String message = result.getMessage();
                            // Response code 14 means the ride is completed
                            if (result.getResponseCode() == 14) {
                                // For code 14 the server's message is replaced with a fixed
                                // thank-you that begins with the user's saved first name.
                                message = BoteApp.getInstance().getPrefs().getString("first_name")
                                        + " gracias por viajara en RUTAMIGO. No te olvides de calificar a tus companeros de viaje";
                            }
                            DialogUtils.showAlertDialog(OnRideStatusActivity.this, null,
                                    message,
                                    getString(R.string.ok), null, new ToggleCallback() {
                                        @Override
                                        public void onFirst() {
                                            // Only code 14 goes further when OK is pressed. It
                                            // broadcasts driver_ride_completed and then ends the
                                            // ride here.
                                            if (result.getResponseCode() == 14) {
                                                Intent intent = new Intent("driver_ride_completed");
                                                LocalBroadcastManager.getInstance(OnRideStatusActivity.this).sendBroadcast(intent);
                                                endRide();
                                            }
                                        }

                                        @Override
                                        public void onSecond() {

                                        }
                                    });
                        }
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    // Network errors show the throwable's message as it is.
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    DialogUtils.showAlertDialog(OnRideStatusActivity.this, null,
                            t.getMessage(),
                            getString(R.string.ok), null, null);
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Adds a numbered pin for each rider's pickup and appends each pickup to routePoints. One
     * inflated view is reused for all pins. For each rider it sets the text, measures and lays out
     * the view, and draws it into a new ARGB_8888 bitmap that becomes the marker icon. Example:
     * three riders give pins labelled P1, P2 and P3, in list order. It uses googleMap directly,
     * which drawRoute has already checked.
     */
    void addPickupMarkers() {
        LayoutInflater layoutInflater = LayoutInflater.from(OnRideStatusActivity.this);
        View view = layoutInflater.inflate(R.layout.item_map_pin, null);
        EqualWidthHeightTextView indexView = view.findViewById(R.id.tvIndex);

        // 40 dp converted to pixels sets the pin's size.
        int width = DialogUtils.dpToPx(40, OnRideStatusActivity.this);
        indexView.setPinWidth(width);
        // Render a numbered pin bitmap for each rider's pickup point
        for (int i = 0; i < ride.getRiders().size(); i++) {
            InnerRide rider = ride.getRiders().get(i);
            indexView.setText("P" + (i + 1));

            indexView.measure(width, width);

            Bitmap bitmap = Bitmap.createBitmap(indexView.getMeasuredWidth(),
                    indexView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            // Layout gives the view bounds at the measured size before it is drawn onto the
            // bitmap's canvas.
            indexView.layout(0, 0, indexView.getMeasuredWidth(), indexView.getMeasuredHeight());
            indexView.draw(canvas);

            LatLng pickup = new LatLng(rider.getPickupLatitude(), rider.getPickupLongitude());
            routePoints.add(pickup);
            googleMap.addMarker(new MarkerOptions().position(pickup).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
        }
    }

    /**
     * Opens a maps directions URL with ACTION_VIEW, so whichever app handles the link shows the
     * route from saddr to daddr. Example: a position at 1.5,2.5 and a pickup at 1.6,2.7 give
     * saddr=1.5,2.5&daddr=1.6,2.7.
     */
    void openNavigation(LatLng destination) {
        // Before the first fix saddr is left empty, and the maps app starts from where the device
        // is.
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?saddr="
                        + (currentLocation != null ? currentLocation.latitude + "," + currentLocation.longitude : "") + "&daddr=" + destination.latitude + "," + destination.longitude));
        startActivity(intent);
    }

    /**
     * Cancels the whole ride with isReturning and allRecuring set to false. On success the ride
     * ends here. A refusal from the server is shown in a dialog, and the screen stays.
     */
    void cancelRideByDriver(int rideId) {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));
            Map<String, String> map = new HashMap<>();
            map.put("rideId", "" + rideId);
            map.put("isReturning", "false");
            map.put("allRecuring", "false");

            ApiClient.getService(OnRideStatusActivity.this).cancelRideByDriver(map).enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();
                    SimpleResult result = response.body();
                    if (response != null && result != null) {
                        if (result.isSuccess()) {
                            AppLog.logVerbose("driverCancelRideAPICall message " + result.getMessage());
                            endRide();
                        } else {
                            String message = result.getMessage();
                            DialogUtils.showAlertDialog(OnRideStatusActivity.this, null,
                                    message,
                                    getString(R.string.ok), null, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    DialogUtils.showAlertDialog(OnRideStatusActivity.this, null,
                            t.getMessage(),
                            getString(R.string.ok), null, null);
                    hideProgress();
                }
            });
        }
    }

    /**
     * rideRiderId is the one set in initViews, and it is 0 if the user was not found
     * among the riders.
     */
    void cancelRideByRider(int rideRiderId) {
        // Follows the same flow as the driver's cancel, but sends rideRiderId instead of the ride
        // id.
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));
            Map<String, String> map = new HashMap<>();
            map.put("rideRiderId", "" + rideRiderId);
            map.put("isReturning", "false");
            map.put("allRecuring", "false");

            ApiClient.getService(OnRideStatusActivity.this).cancelRideByRider(map).enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();
                    SimpleResult result = response.body();
                    if (response != null && result != null) {
                        if (result.isSuccess()) {
                            AppLog.logVerbose("riderCancelRideAPICall message " + result.getMessage());
                            endRide();
                        } else {
                            String message = result.getMessage();
                            DialogUtils.showAlertDialog(OnRideStatusActivity.this, null,
                                    message,
                                    getString(R.string.ok), null, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    DialogUtils.showAlertDialog(OnRideStatusActivity.this, null,
                            t.getMessage(),
                            getString(R.string.ok), null, null);
                    hideProgress();
                }
            });
        }
    }

    /**
     * ride_ended is broadcast before the saved ride keys are emptied. Those are the same keys
     * initViews reads on its next start.
     */
    void endRide() {
        Intent intent = new Intent("ride_ended");
        LocalBroadcastManager.getInstance(OnRideStatusActivity.this).sendBroadcast(intent);

        SharedPreferencesHelper helper = BoteApp.getInstance().getPrefs();
        helper.putString("ride_id", "");
        helper.putString("ride_type", "");
        Intent rideIntent = new Intent(OnRideStatusActivity.this, HomeActivity.class);
        // From Jelly Bean on, finishAffinity closes this activity and those below it with the same
        // affinity before HomeActivity starts. Older versions use CLEAR_TOP and finish only this
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
            startActivity(rideIntent);
        } else {
            rideIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(rideIntent);
            finish();
        }
    }

    /**
     * Requests driving directions from origin to destination and decodes each step's polyline into
     * routePath. It then signals routeHandler with 1 when parsing succeeds, or 0 when the body is
     * missing or parsing fails. Both callers check only origin, so destination must be set
     * whenever origin is.
     */
    private void fetchRoute() {
        showProgress("");
        Map<String, String> map = new HashMap<>();
        map.put("origin", origin.latitude + "," + origin.longitude);
        map.put("destination", destination.latitude + "," + destination.longitude);

        map.put("key", getResources().getString(R.string.google_api_key_console));
        map.put("sensor", "false");
        map.put("units", "metric");
        map.put("mode", "driving");

        // A separate Retrofit instance for the maps base URL. The scalars converter comes first,
        // so the String body is returned raw for org.json to parse.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiClient.mapsBaseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        MapsApi service = retrofit.create(MapsApi.class);

        // The end-point check below uses the destination as it was when the request went out, even
        // if the field changes before the reply.
        final LatLng destinationCopy = destination;
        Call<String> call = service.directions(map);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                hideProgress();
                String jsonData = response.body();

                try {
                    if (jsonData != null) {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        JSONArray array = new JSONArray(jsonObject.getString("routes"));
                        // Only the first route is used. An empty routes array throws here, which
                        // lands in the catch and sends message 0.
                        JSONObject route = array.getJSONObject(0);
                        JSONArray legs = new JSONArray(route.getString("legs"));
                        for (int j = 0; j < legs.length(); j++) {
                            JSONObject legObj = legs.getJSONObject(j);
                            JSONArray jsonArrayStep = new JSONArray(legObj.getString("steps"));
                            for (int i = 0; i < jsonArrayStep.length(); i++) {
                                JSONObject stepObj = jsonArrayStep.getJSONObject(i);
                                JSONObject polyObj = new JSONObject(stepObj.getString("polyline"));
                                List<LatLng> list = decodePolyline(polyObj.getString("points"));
                                routePath.addAll(list);
                            }
                        }
                        // If the decoded path stops short of the destination, the destination is
                        // appended so the line reaches it. The comparison requires exact equality
                        // on both coordinates.
                        if (routePath.size() > 1) {
                            int lastIndex = routePath.size() - 1;
                            if (!(routePath.get(lastIndex).latitude == destinationCopy.latitude && routePath.get(lastIndex).longitude == destinationCopy.longitude)) {
                                routePath.add(destinationCopy);
                            }
                        }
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
            }
        });
    }

    // Decodes a Google encoded polyline string into coordinates
    private List<LatLng> decodePolyline(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();
        // lat and lng carry running totals across points, because each decoded pair is a
        // difference.
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // (b & 0x1f) << shift puts each chunk above the earlier ones, as shift grows 0, 5,
                // 10.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // An odd result means a negative value, and ~(result >> 1) gives -(result/2)-1. For
            // example, result 3 gives ~1 = -2, and '@' (b=1) gives ~0 = -1.
            int _lat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += _lat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int _lng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += _lng;

            // Dividing by 1e5 turns the integer totals back into degrees: a total of 1234567
            // becomes 12.34567.
            LatLng p = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
            poly.add(p);
        }

        return poly;
    }

    /**
     * Draws routePath as a black 10 px line. origin is inserted in front of routePath on each
     * call, and the line runs through every point in order.
     */
    void drawPolyline() {
        final PolylineOptions options = new PolylineOptions();
        options.width(10.0F);
        options.color(Color.BLACK);
        routePath.add(0, origin);
        for (int z = 0; z < routePath.size(); z++) {
            LatLng point = routePath.get(z);
            options.add(point);
        }
        googleMap.addPolyline(options);
    }

    // Draws the fetched route once it has been parsed
    Handler routeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The handler was created without a looper argument, so it is bound to the looper of
            // the thread that built the activity, and drawPolyline runs there. Message 0, and any
            // route that arrives before the map, draw nothing.
            if (message.what == 1) {
                if (googleMap != null) {
                    drawPolyline();
                }
            }
        }
    };
}
