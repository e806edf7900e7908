/*
 * Drives a home screen that shows the user's position on a Google map, a column of tappable
 * notification rows and a swipeable pager of today's offered rides that already have riders.
 * setupViews binds the views, asks for the map asynchronously and starts both network loads. A
 * local broadcast receiver then reruns the map update or one of the loads when a matching action
 * arrives. The fields are shared state: currentLatLng is set from stored coordinates or location
 * broadcasts and is read by the map, the refresh button and the find and offer intents, while
 * todaysRides is the same list the pager adapter reads. Tapping a notification row removes it,
 * cancels its system notification, marks it read on the server and passes its id and JSON to the
 * host's DialogActionListener.
 */
package com.altevo.home;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.altevo.BoteApp;
import com.altevo.listener.DialogActionListener;
import com.altevo.network.ApiClient;
import com.altevo.network.result.InnerNotification;
import com.altevo.network.result.InnerRide;
import com.altevo.network.result.NotificationData;
import com.altevo.network.result.NotificationResult;
import com.altevo.network.result.RideResult;
import com.altevo.network.result.SimpleResult;
import com.altevo.panama.R;
import com.altevo.profile.EditProfileActivity;
import com.altevo.profile.UpdateIDCardDetailsActivity;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.SharedPreferencesHelper;
import com.altevo.utils.ToggleCallback;
import com.altevo.utils.WrapContentViewPager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Null until onMapReady runs; updateMapLocation and the refresh button both check it before
     * touching the map.
     */
    private GoogleMap map = null;

    private ScrollView notificationScroll;
    private LinearLayout notificationContainer;
    private LinearLayout todaysRideContainer;
    private WrapContentViewPager viewPager;
    private CirclePageIndicator pagerIndicator;

    private ImageView refreshLocationButton;
    private FrameLayout findRideButton, offerRideButton;

    private HomeActivity activity;
    private DialogActionListener listener;
    /**
     * Null until stored coordinates or a location broadcast provide a position; it is passed to
     * the find and offer screens as the lat_long extra.
     */
    private LatLng currentLatLng;

    /**
     * Rebuilt on each notification load; whether it ends up empty decides if the notification
     * scroll area is shown.
     */
    private List<NotificationData> notifications = new ArrayList<NotificationData>();
    /**
     * The adapter holds this same list, so it is changed in place with clear and addAll and
     * followed by notifyDataSetChanged; assigning a new list would leave the adapter on the old
     * one.
     */
    private List<InnerRide> todaysRides = new ArrayList<InnerRide>();
    private OfferedRidesAdapter ridesAdapter;

    /**
     * Set in onResume; the notification parser compares it with "en" and uses the "es" key for any
     * other value.
     */
    private String languageCode;
    /**
     * 0 means the camera has not been positioned yet, which updateMapLocation uses as its
     * first-call test.
     */
    private float currentZoom = 0;

    /**
     * Handles four actions: a location update must carry a Location under current_location,
     * refresh_notification reloads the notification rows, and both ride_ended and request_accepted
     * reload today's rides.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle info = intent.getExtras();
            if (intent.getAction().equals("current_location_updated")) {
                Location location = info.getParcelable("current_location");
                // If the map is not ready yet, only the position is kept, because
                // updateMapLocation returns early while map is null.
                currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                updateMapLocation();
            } else if (intent.getAction().equals("refresh_notification")) {
                loadNotifications();
            } else if (intent.getAction().equals("ride_ended")) {
                loadTodaysRides();
            } else if (intent.getAction().equals("request_accepted")) {
                loadTodaysRides();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Whatever getActivity() returns must be a HomeActivity; the cast throws otherwise.
        activity = (HomeActivity) getActivity();

        setupViews(view);

        // The same receiver is registered once per action. The single unregisterReceiver call in
        // onDestroyView() removes all four registrations.
        LocalBroadcastManager.getInstance(activity).registerReceiver(locationReceiver, new IntentFilter("current_location_updated"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(locationReceiver, new IntentFilter("refresh_notification"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(locationReceiver, new IntentFilter("ride_ended"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(locationReceiver, new IntentFilter("request_accepted"));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again on every resume, so a language change made on another screen affects the next
        // notification parse.
        languageCode = BoteApp.getInstance().getPrefs().getString("language_code");
    }

    public void setupViews(View view) {
        // The map is a child fragment declared in fragment_home; getMapAsync hands over the
        // GoogleMap later, through the callback below.
        SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mMapFragment));
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
                // The last coordinates are stored as strings; a non-empty latitude means a stored
                // fix exists, and both strings are then parsed as doubles, e.g. "8.98" becomes
                // 8.98.
                String lat = prefs.getString("last_latitude");
                String lng = prefs.getString("last_longitude");
                // Without a stored latitude nothing is drawn, and the map waits for a location
                // broadcast.
                if (!TextUtils.isEmpty(lat)) {
                    currentLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                    updateMapLocation();
                }
            }
        });

        refreshLocationButton = (ImageView) view.findViewById(R.id.ivRefreshLocation);

        findRideButton = (FrameLayout) view.findViewById(R.id.flFindRide);
        offerRideButton = (FrameLayout) view.findViewById(R.id.flOfferRide);
        findRideButton.setOnClickListener(this);
        offerRideButton.setOnClickListener(this);

        notificationScroll = (ScrollView) view.findViewById(R.id.scrollViewNotification);
        notificationContainer = (LinearLayout) view.findViewById(R.id.llNotification);
        todaysRideContainer = (LinearLayout) view.findViewById(R.id.llTodaysRide);
        viewPager = (WrapContentViewPager) view.findViewById(R.id.viewPager);
        pagerIndicator = (CirclePageIndicator) view.findViewById(R.id.pagerIndicator);
        // The adapter gets todaysRides itself, so the in-place updates made by loadTodaysRides
        // appear once notifyDataSetChanged is called.
        ridesAdapter = new OfferedRidesAdapter(activity, todaysRides);
        viewPager.setAdapter(ridesAdapter);
        // The indicator draws one dot per adapter page and follows this pager's position.
        pagerIndicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // events
        refreshLocationButton.setOnClickListener(this);

        // Both loads start only after every view is bound, because their callbacks write to these
        // views.
        loadNotifications();
        loadTodaysRides();
    }

    /**
     * Only onPageSelected acts: it passes the selected page index to setMeasureChildIndex, the
     * same call loadTodaysRides makes with 0 after a reload.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            viewPager.setMeasureChildIndex(viewPager.getCurrentItem());
            AppLog.logVerbose("viewPager onPageSelected position " + position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Expects currentLatLng to be set. Before the map is handed over it does nothing, and
     * onMapReady then draws the stored fix. On the first call, currentZoom is 0, so the camera
     * moves to the position using BoteApp.defaultMapZoom. After that the camera is left in place and
     * currentZoom is refreshed from the map, and the refresh button reuses that value.
     */
    void updateMapLocation() {
        if (map == null) return;
        // Clearing first removes the previous marker, so exactly one pin, at currentLatLng,
        // remains on the map.
        map.clear();
        map.addMarker(
                new MarkerOptions()
                        .position(currentLatLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_pin)));

        if (currentZoom == 0) {
            currentZoom = BoteApp.getInstance().defaultMapZoom;
            map.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(currentLatLng, currentZoom));
        } else {
            currentZoom = map.getCameraPosition().zoom;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the four registrations in onCreateView, so broadcasts stop reaching the
        // handlers once the view and its widgets are gone.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(locationReceiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement DialogActionListener or this cast throws
        // ClassCastException; notification taps and ride-load results are reported through it.
        listener = (DialogActionListener) context;
    }

    /**
     * One OK button only; pressing it opens the profile editor, and onSecond is empty because no
     * second button label is given.
     */
    void showCompleteProfileDialog() {
        String message = getString(R.string.msg_complete_profile);
        DialogUtils.showAlertDialog(activity, null, message, getString(R.string.ok), null, new ToggleCallback() {
            @Override
            public void onFirst() {
                Intent intent = new Intent(activity, EditProfileActivity.class);
                startActivity(intent);
            }

            @Override
            public void onSecond() {
            }
        });
    }

    void showUploadIdCardDialog() {
        String message = getString(R.string.msg_upload_id_card);
        DialogUtils.showAlertDialog(activity, null, message, getString(R.string.ok), null, new ToggleCallback() {
            @Override
            public void onFirst() {
                Intent intent = new Intent(activity, UpdateIDCardDetailsActivity.class);
                // Marks the launch with from_screen set to "home" for the ID card screen to read.
                intent.putExtra("from_screen", "home");
                startActivity(intent);
            }

            @Override
            public void onSecond() {
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Find Ride is gated in order: a stored first name, then a profile picture value that is
        // non-empty and does not contain NO_PIC.png, then an ID card image that is non-empty and
        // does not contain NO_IMG.png. The first failing check shows its dialog and stops there.
        if (view.equals(findRideButton)) {
            SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
            if (TextUtils.isEmpty(prefs.getString("first_name"))) {
                showCompleteProfileDialog();
            } else if (TextUtils.isEmpty(prefs.getString("user_profile_pic")) ||
                    prefs.getString("user_profile_pic").contains("NO_PIC.png")) {
                showCompleteProfileDialog();
            } else {
                if (TextUtils.isEmpty(prefs.getString("user_id_card_image")) ||
                        prefs.getString("user_id_card_image").contains("NO_IMG.png")) {
                    showUploadIdCardDialog();
                } else {
                    Intent intent = new Intent(activity, FindRideActivity.class);
                    // LatLng is Parcelable, so the current position travels as the lat_long extra.
                    intent.putExtra("lat_long", currentLatLng);
                    startActivity(intent);
                }
            }
        } else if (view.equals(offerRideButton)) {
            // Offer Ride opens directly, without the profile and ID card checks that guard Find
            // Ride.
            Intent intent = new Intent(activity, OfferRideActivity.class);
            intent.putExtra("lat_long", currentLatLng);
            startActivity(intent);
        } else if (view.equals(refreshLocationButton)) {
            // Recentering only happens once a position is known and the map is ready.
            if (currentLatLng != null && map != null) {
                map.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(currentLatLng, currentZoom));
            }
        }
    }

    /**
     * Empties the list, requests notifications of the listed types and, on success, builds one row
     * per entry that parses. When the network is unavailable it returns without changing anything.
     */
    synchronized void loadNotifications() {
        if (!DialogUtils.isNetworkUnavailable(activity)) {
            // Emptied before the request goes out, so the list only ever holds entries from the
            // latest response.
            notifications.clear();

            Map<String, String> data = new HashMap<String, String>();
            // The type filter is sent as a single comma-separated string value.
            data.put("type", "9,2,1,-7");

            Call<NotificationResult> call = ApiClient.getService(activity).getNotifications(data);

            call.enqueue(new Callback<NotificationResult>() {
                @Override
                public void onResponse(Call<NotificationResult> call, Response<NotificationResult> response) {
                    NotificationResult result = response.body();
                    if (response != null && result != null) {

                        if (result.isSuccess()) {

                            // Old rows are removed only on a successful response, so a failed or
                            // empty-body response leaves the previous rows on screen.
                            notificationContainer.removeAllViews();

                            // update notifications
                            List<InnerNotification> innerNotifications = result.getData().getNotifications();
                            // Each entry's notification field is JSON text; an entry that fails to
                            // parse is printed and skipped, and the entries before it stay in
                            // place.
                            for (InnerNotification innerNotification : innerNotifications) {
                                NotificationData notificationData = new NotificationData();
                                notificationData.setPushNotificationId(innerNotification.getPushNotificationId());
                                notificationData.setCreatedAt(innerNotification.getCreatedAt());

                                // Escaped slashes ("\/") become plain ones before parsing. This
                                // also applies to the copy kept as jsonData.
                                String notification = innerNotification.getNotification().replace("\\/", "/");

                                try {
                                    JSONObject jsonObject = new JSONObject(notification);
                                    // The message key must be present, or JSONException drops this
                                    // entry; an "en" or "es" key, chosen by languageCode, then
                                    // replaces it when present.
                                    notificationData.setMessage(jsonObject.getString("message"));
                                    if (languageCode.equals("en")) {
                                        if (jsonObject.has("en")) {
                                            notificationData.setMessage(jsonObject.getString("en"));
                                        }
                                    } else {
                                        if (jsonObject.has("es")) {
                                            notificationData.setMessage(jsonObject.getString("es"));
                                        }
                                    }

                                    // The unescaped JSON text is kept so the row's tap handler can
                                    // pass it to the listener.
                                    notificationData.setJsonData(notification);

                                    // A missing name or profilePic is stored as an empty string,
                                    // not null.
                                    if (jsonObject.has("name")) {
                                        notificationData.setName(jsonObject.getString("name"));
                                    } else {
                                        notificationData.setName("");
                                    }
                                    if (jsonObject.has("profilePic")) {
                                        notificationData.setProfilePic(jsonObject.getString("profilePic"));
                                    } else {
                                        notificationData.setProfilePic("");
                                    }

                                    // notificationId decides the final text: "-7" gets a fixed
                                    // Spanish sentence that starts with the stored first name, and
                                    // any other id repeats the message, en and es choice made
                                    // above.
                                    if (jsonObject.has("notificationId")) {
                                        notificationData.setNotificationId(jsonObject.getString("notificationId"));
                                        if (notificationData.getNotificationId().equals("-7")) {
                                            notificationData.setMessage(BoteApp.getInstance().getPrefs().getString("first_name") + " gracias por viajar en BOTE. No te olvides de calificar a tu conductor de viaje.");
                                        } else {
                                            notificationData.setMessage(jsonObject.getString("message"));
                                            if (languageCode.equals("en")) {
                                                if (jsonObject.has("en")) {
                                                    notificationData.setMessage(jsonObject.getString("en"));
                                                }
                                            } else {
                                                if (jsonObject.has("es")) {
                                                    notificationData.setMessage(jsonObject.getString("es"));
                                                }
                                            }
                                        }
                                    } else {
                                        // Without a notificationId the id is stored as "0", and
                                        // the message is chosen the same way as above.
                                        notificationData.setNotificationId("0");
                                        notificationData.setMessage(jsonObject.getString("message"));
                                        if (languageCode.equals("en")) {
                                            if (jsonObject.has("en")) {
                                                notificationData.setMessage(jsonObject.getString("en"));
                                            }
                                        } else {
                                            if (jsonObject.has("es")) {
                                                notificationData.setMessage(jsonObject.getString("es"));
                                            }
                                        }
                                    }

                                    // add the notification
                                    notifications.add(notificationData);
                                    // Rows are appended in the order the server returns them, so
                                    // they stack top to bottom in that order.
                                    addNotificationView(notificationData);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // set data to view
                            if (notifications.size() == 0) {
                                // An empty result hides the whole scroll area instead of showing
                                // an empty box.
                                notificationScroll.setVisibility(View.GONE);
                            } else {
                                notificationScroll.setVisibility(View.VISIBLE);
                            }
                            // Once the rows are built, all of the app's status-bar notifications
                            // are cancelled. Any exception, such as a null getActivity() after the
                            // fragment detaches, is printed and ignored.
                            NotificationManager notificationManager = null;
                            try {
                                notificationManager = (NotificationManager) getActivity()
                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancelAll();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A reply that reports failure shows the server's message in a dialog
                            // with one OK button.
                            String message = result.getMessage();
                            DialogUtils.showAlertDialog(activity, null, message, activity.getString(R.string.ok), null, null);
                        }

                    }
                }

                @Override
                public void onFailure(Call<NotificationResult> call, Throwable e) {
                    // A transport failure shows the exception's message in the same kind of
                    // dialog.
                    AppLog.logVerbose("onFailure " + e.getMessage());
                    DialogUtils.showAlertDialog(activity, null, e.getMessage(), activity.getString(R.string.ok), null, null);
                }
            });
        }
    }

    /**
     * Sends the push notification id to the server and only logs the outcome; nothing on screen
     * waits for the reply. It does nothing when offline.
     */
    void markNotificationRead(String notificationId) {
        if (!DialogUtils.isNetworkUnavailable(activity)) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("id", notificationId);

            Call<SimpleResult> call = ApiClient.getService(activity).markNotificationRead(data);

            call.enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    SimpleResult result = response.body();
                    if (response != null && result != null) {

                        if (result.isSuccess()) {
                            AppLog.logVerbose("SimpleResult Success " + result.getMessage());
                        } else {
                            AppLog.logVerbose("SimpleResult Error " + result.getMessage());
                        }

                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable e) {
                    AppLog.logVerbose("onFailure " + e.getMessage());
                }
            });
        }
    }

    void addNotificationView(final NotificationData notificationData) {
        // Inflated with no parent view, so the row root's XML layout_* attributes are ignored when
        // it is added to the container.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_notification_top, null);

        TextView messageView = (TextView) view.findViewById(R.id.tvMessage);
        TextView timeView = (TextView) view.findViewById(R.id.tvTime);

        timeView.setText(notificationData.getCreatedAt());
        messageView.setText(notificationData.getMessage());

        // The push id is stored as a string tag so the click handler can find the row again; if
        // two rows share an id, findViewWithTag returns the first match.
        view.setTag("" + notificationData.getPushNotificationId());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = notificationContainer.findViewWithTag("" + notificationData.getPushNotificationId());
                notificationContainer.removeView(view);

                AppLog.logVerbose("Notification onItemClick notificationId " + notificationData.getNotificationId());
                NotificationManager notificationManager = null;
                try {
                    notificationManager = (NotificationManager) getActivity()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // cancel removes the system notification posted under this push id; any
                    // exception is printed and ignored.
                    notificationManager.cancel(notificationData.getPushNotificationId());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The row is already removed before the read mark is sent, whether or not the
                // server call succeeds.
                markNotificationRead("" + notificationData.getPushNotificationId());

                // The listener receives the notificationId and the JSON text.
                listener.onItemSelectedWithExtra(notificationData.getNotificationId(), notificationData.getJsonData());
            }
        });

        notificationContainer.addView(view);

    }

    /**
     * Fetches the user's rides for today's local date and keeps only offered rides with at least
     * one rider. It then switches between the ride pager and the find and offer buttons; offline,
     * it does nothing.
     */
    void loadTodaysRides() {
        if (!DialogUtils.isNetworkUnavailable(activity)) {
            Map<String, String> data = new HashMap<String, String>();
            todaysRides.clear();

            Calendar calendar = Calendar.getInstance();
            // The pattern gives a zero-padded year-month-day string, formatted with the device's
            // default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String dateString = dateFormat.format(calendar.getTime());
            data.put("date", dateString);

            Call<RideResult> call = ApiClient.getService(activity).getMyRides(data);

            call.enqueue(new Callback<RideResult>() {
                @Override
                public void onResponse(Call<RideResult> call, Response<RideResult> response) {
                    // A 401 calls the listener's onDone, and handling then continues with whatever
                    // body the response has.
                    if (response.code() == 401) {
                        listener.onDone();
                    }

                    RideResult result = response.body();
                    if (response != null && result != null) {

                        if (result.isSuccess()) {
                            List<InnerRide> rides = result.getData();

                            List<InnerRide> filteredRides = new ArrayList<InnerRide>();
                            for (InnerRide innerRide : rides) {
                                // Only rides of type "O" with a non-empty rider list are kept. For
                                // example, three rides, one "O" with two riders, one "O" with none
                                // and one of another type, leave a single page.
                                if (innerRide.getRideType().equals("O")) {
                                    if (innerRide.getRiderDetails() != null &&
                                            innerRide.getRiderDetails().size() != 0) {
                                        filteredRides.add(innerRide);
                                    }
                                }
                            }

                            // Cleared again here, so overlapping loads don't both append.
                            todaysRides.clear();
                            todaysRides.addAll(filteredRides);
                            // With rides the pager replaces the find and offer buttons; with none
                            // the buttons come back and the pager area is hidden.
                            if (todaysRides.size() == 0) {
                                todaysRideContainer.setVisibility(View.GONE);
                                offerRideButton.setVisibility(View.VISIBLE);
                                findRideButton.setVisibility(View.VISIBLE);
                            } else {
                                todaysRideContainer.setVisibility(View.VISIBLE);
                                offerRideButton.setVisibility(View.GONE);
                                findRideButton.setVisibility(View.GONE);
                            }

                            ridesAdapter.notifyDataSetChanged();
                            // After a 200 ms delay, the measured child index is reset to 0, the
                            // first page.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    viewPager.setMeasureChildIndex(0);
                                }
                            }, 200);
                        } else {
                            String message = result.getMessage();
                            DialogUtils.showAlertDialog(activity, null, message, activity.getString(R.string.ok), null, null);
                        }

                    }
                }

                @Override
                public void onFailure(Call<RideResult> call, Throwable e) {
                    AppLog.logVerbose("onFailure " + e.getMessage());
                    DialogUtils.showAlertDialog(activity, null, e.getMessage(), activity.getString(R.string.ok), null, null);
                    // After the error dialog, a transport failure also calls the listener's
                    // onCancel.
                    listener.onCancel();
                }
            });
        }
    }
}
