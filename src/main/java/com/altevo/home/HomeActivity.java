/*
 * Runs the signed-in home screen: it shows one drawer-driven fragment at a time and reacts to push
 * notifications, local broadcasts and several server calls. A launch or new intent may carry
 * notification extras. The notification id picks a dialog or screen, and the push notification id
 * is marked read on the server and sent along when a match is accepted or a ride request is
 * answered. The stored "ride_id" preference takes priority over any notification and reopens the
 * live ride. currentTitle is shared state: it records the screen on show and stops a screen from
 * being rebuilt when it is picked again. Success callbacks clear the notification ids and send
 * "refresh_notification" so other listeners reload.
 */
package com.altevo.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altevo.BoteApp;
import com.altevo.authentication.LoginActivity;
import com.altevo.dialog.MatchFoundDialog;
import com.altevo.dialog.RideAcceptedDialog;
import com.altevo.dialog.RideRequestDialog;
import com.altevo.listener.AcceptRejectListener;
import com.altevo.listener.DialogActionListener;
import com.altevo.listener.ItemActionListener;
import com.altevo.net.LiveTrackingTask;
import com.altevo.network.ApiClient;
import com.altevo.network.result.InnerRide;
import com.altevo.network.result.NotificationResult;
import com.altevo.network.result.OnRideResult;
import com.altevo.network.result.SimpleResult;
import com.altevo.panama.R;
import com.altevo.profile.EditProfileActivity;
import com.altevo.profile.ProfileFragment;
import com.altevo.request.RideRequestsFragment;
import com.altevo.ride.MyRidesFragment;
import com.altevo.settings.ContactUsActivity;
import com.altevo.settings.SettingsFragment;
import com.altevo.transaction.MyTransactionsFragment;
import com.altevo.utils.CircleTransform;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.LocationBaseActivity;
import com.altevo.utils.AppLog;
import com.altevo.utils.SharedPreferencesHelper;
import com.altevo.utils.ToggleCallback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own click listener for the header and drawer views and as the DialogActionListener
 * for its dialogs. Location callbacks come from LocationBaseActivity once onResume has called
 * requestLocation.
 */
public class HomeActivity extends LocationBaseActivity implements View.OnClickListener, DialogActionListener {
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    private ImageView notificationButton, editButton, homeButton, appLogo, userPhoto;
    private TextView actionBarTitle;
    /**
     * Holds the title of the fragment now shown. Every show method compares against it and skips
     * the switch when they match. It starts empty, so the first showHome always builds the home
     * fragment.
     */
    private String currentTitle = "";

    private TextView logoutText, helpText, myTransactionsText, myRatingsText, homeText, settingsText, myRequestsText, myRidesText;
    private TextView ratingText, nameText, errorMessage;
    private RatingBar ratingBar;

    /**
     * Kept in a field so the ride request's success dialog can dismiss it after the server
     * answers.
     */
    private RideRequestDialog rideRequestDialog;
    /**
     * Kept so acceptMatch's callbacks can dismiss the match dialog once the user confirms the
     * result.
     */
    private MatchFoundDialog matchDialog;

    /**
     * Raw payload string from the notification extras, handed unchanged to whichever dialog or
     * broadcast handleNotificationData picks.
     */
    private String notificationData = "";
    /**
     * Selects the branch in handleNotificationData. It stays "" when no extra is supplied, and
     * that empty value falls through to showHome.
     */
    private String notificationId = "";
    /**
     * The server-side notification record. It is marked read on arrival and sent with match or
     * request responses, and success paths reset it to "".
     */
    private String pushNotificationId = "";

    /**
     * Live tracking task started by sendRideStatus, and cancelled when the ride status screen
     * opens or the activity is destroyed.
     */
    private LiveTrackingTask statusTask;
    /**
     * Once set it stays true for this activity instance, so sendRideStatus starts at most one
     * LiveTrackingTask per instance, even after the task is cancelled.
     */
    private boolean statusTaskStarted;


    /**
     * Checks the login flag, copies notification extras into fields, builds the views, listens for
     * three local broadcasts and marks the launching notification read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // onSessionExpired calls finish(), which only schedules the close, so the rest of onCreate
        // still runs for a logged-out user.
        if (!BoteApp.getInstance().getPrefs().getBoolean("is_login")) {
            onSessionExpired();
        }

        // Each extra is copied only when its key is present, so a missing key leaves the field at
        // its "" default.
        Bundle args = getIntent().getExtras();
        if (args != null) {

            if (args.containsKey("notification_id")) {
                notificationId = args.getString("notification_id");
            }
            if (args.containsKey("push_notification_id")) {
                pushNotificationId = args.getString("push_notification_id");
            }
            if (args.containsKey("notification_data")) {
                notificationData = args.getString("notification_data");
            }
        }
        // The extras must be read before initViews, because initViews passes notificationId and
        // notificationData on to handleNotificationData.
        AppLog.logDebug("onCreate notificationId " + notificationId);
        AppLog.logDebug("onCreate pushNotificationId " + pushNotificationId);
        initViews();

        // One receiver is registered for three separate actions. The single unregisterReceiver in
        // onDestroy removes it for all of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(rideReceiver, new IntentFilter("ride_started"));
        LocalBroadcastManager.getInstance(this).registerReceiver(rideReceiver, new IntentFilter("user_profile_updated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(rideReceiver, new IntentFilter("driver_ride_completed"));

        // Marking read runs only when a push id came with the intent. A plain launch sends no
        // request.
        if (!TextUtils.isEmpty(pushNotificationId)) {
            markNotificationRead(pushNotificationId);
        }
    }

    /**
     * Finds the views, attaches click handling and picks the first screen. It also either asks the
     * user to complete the profile or fills the drawer header.
     */
    void initViews() {
        initHeaderViews();

        errorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        errorMessage.setVisibility(View.GONE);

        logoutText = (TextView) findViewById(R.id.tvLogout);
        logoutText.setOnClickListener(this);

        helpText = (TextView) findViewById(R.id.tvHelp);
        helpText.setOnClickListener(this);

        homeText = (TextView) findViewById(R.id.tvHome);
        homeText.setOnClickListener(this);

        settingsText = (TextView) findViewById(R.id.tvSettings);
        settingsText.setOnClickListener(this);

        myRequestsText = (TextView) findViewById(R.id.tvMyRequests);
        myRequestsText.setOnClickListener(this);

        myRidesText = (TextView) findViewById(R.id.tvMyRides);
        myRidesText.setOnClickListener(this);

        myRatingsText = (TextView) findViewById(R.id.tvMyRatings);
        myRatingsText.setOnClickListener(this);

        myTransactionsText = (TextView) findViewById(R.id.tvMyTransactions);
        myTransactionsText.setOnClickListener(this);

        fragmentManager = getSupportFragmentManager();

        userPhoto = (ImageView) findViewById(R.id.ivUserPhoto);
        userPhoto.setOnClickListener(this);

        ratingText = (TextView) findViewById(R.id.tvRating);
        nameText = (TextView) findViewById(R.id.tvName);

        ratingBar = (RatingBar) findViewById(R.id.ratingBar);


        // A stored ride id wins over any notification. Its details load in the background while
        // home is shown beneath.
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        if (!TextUtils.isEmpty(prefs.getString("ride_id"))) {
            loadRideDetails(prefs.getString("ride_id"), prefs.getString("ride_type"));

            showHome();
        } else {
            // notificationId starts as "" and is non-null unless the extra itself held null. A
            // plain launch therefore still goes through handleNotificationData("") and ends in its
            // final showHome branch.
            if (notificationId != null) {
                handleNotificationData(notificationData);
            } else {
                showHome();
            }
        }

        // An empty first name means the profile is incomplete. The header is then not filled here,
        // and it is filled later by the "user_profile_updated" broadcast, which calls
        // updateUserInfo.
        if (TextUtils.isEmpty(prefs.getString("first_name"))) {

            AppLog.logDebug("PREF_ID_CARD_IMAGE " + prefs.getString("user_id_card_image"));

            // The dialog offers only the OK action, and that action opens EditProfileActivity; the
            // second callback does nothing.
            DialogUtils.showAlertDialog(this, null, getString(R.string.msg_complete_profile), getString(R.string.ok), null, new ToggleCallback() {
                @Override
                public void onFirst() {
                    Intent intent = new Intent(HomeActivity.this, EditProfileActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onSecond() {

                }
            });
        } else {
            updateUserInfo();
        }
    }

    /**
     * Dispatches on the string notificationId with exact matches. Most branches also show home, so
     * the home fragment sits behind the dialog. Ids -7 and 4 can open list screens instead, and
     * any unknown id just shows home.
     */
    void handleNotificationData(String data) {
        // notificationId must be non-null here, since equals is called on it.
        // onItemSelectedWithExtra sets it before calling this method.
        if (notificationId.equals("2")) {
            AppLog.logDebug("Request accepted");
            showRequestAcceptedDialog(data);
            showHome();
        } else if (notificationId.equals("9")) {
            AppLog.logDebug("New match found " + notificationId);
            showMatchFoundDialog(data);
            showHome();
        } else if (notificationId.equals("1")) {
            AppLog.logDebug("New ride request");
            showRideRequestDialog(data);
            showHome();
        } else if (notificationId.equals("-7")) {
            // Opens the transactions list with is_requested set to true, the same value the drawer
            // entry uses.
            AppLog.logDebug("Driver dropped you");
            showMyTransactions(true);
        } else if (notificationId.equals("7")) {
            AppLog.logDebug("Driver pickup you");
            showHome();

        } else if (notificationId.equals("4")) {
            AppLog.logDebug("Ride Started " + notificationId);

            // Id 4 reuses the stored ride when one exists. Otherwise the ride is not known locally
            // yet, and the requests list opens instead.
            SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
            if (!TextUtils.isEmpty(prefs.getString("ride_id"))) {
                loadRideDetails(prefs.getString("ride_id"), prefs.getString("ride_type"));
                showHome();
            } else {
                showMyRequests(true);
            }

        } else if (notificationId.equals("3")) {
            AppLog.logDebug("Request cancelled " + notificationId);
            // The raw payload goes out as a local broadcast under "data", so any open screen can
            // react to the cancellation.
            Intent cancelIntent = new Intent("request_cancelled");
            cancelIntent.putExtra("data", data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(cancelIntent);
            // The stored ride is cleared and home shown only when OnRideStatusActivity.isActive is
            // false. When that screen is active, this method leaves the preferences unchanged.
            if (!OnRideStatusActivity.isActive) {
                SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
                prefs.putString("ride_id", "");
                prefs.putString("ride_type", "");
                showHome();
            }
        } else {
            AppLog.logDebug("notificationId " + notificationId);
            showHome();
        }
    }

    /**
     * Fills the drawer header from preferences. It runs from initViews and again whenever
     * "user_profile_updated" is broadcast.
     */
    void updateUserInfo() {
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();

        // The photo URL is the app's base photo URL joined with the stored file name. The same
        // placeholder shows while loading and on error, and CircleTransform crops the image to a
        // circle.
        Picasso.with(this)
                .load(BoteApp.getInstance().getUserPhotoUrl() + prefs.getString("user_profile_pic"))
                .transform(new CircleTransform())
                .placeholder(R.drawable.img_placeholder)
                .error(R.drawable.img_placeholder)
                .into(userPhoto);
        // An empty last name leaves a trailing space after the first name.
        nameText.setText(prefs.getString("first_name") + " " + prefs.getString("last_name"));
        ratingText.setText("Rating " + prefs.getString("average_rating"));
        // An empty average_rating, as for a user with no ratings yet, shows 0.
        ratingBar.setRating(TextUtils.isEmpty(prefs.getString("average_rating")) ? 0 : Float.parseFloat(prefs.getString("average_rating")));
    }

    /**
     * Must run before any show method, since those methods change the visibility of appLogo,
     * notificationButton and actionBarTitle.
     */
    void initHeaderViews() {
        homeButton = (ImageView) findViewById(R.id.ivHome);
        homeButton.setOnClickListener(this);

        notificationButton = (ImageView) findViewById(R.id.ivNotification);
        notificationButton.setOnClickListener(this);

        editButton = (ImageView) findViewById(R.id.ivEdit);
        editButton.setOnClickListener(this);
        appLogo = (ImageView) findViewById(R.id.ivAppLogo);

        actionBarTitle = (TextView) findViewById(R.id.tvActionBarTitle);
    }

    /**
     * Matches the clicked view against the fields by equality and runs the first matching branch.
     * Views with no branch are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(homeButton)) {
            toggleDrawer();
        } else if (v.equals(logoutText)) {
            // The logout request is only enqueued, and onSessionExpired then clears the session
            // and finishes without waiting for the reply.
            unregisterDevice();
            onSessionExpired();
        } else if (v.equals(notificationButton)) {
            showNotifications();
        } else if (v.equals(homeText)) {
            showHome();
        } else if (v.equals(settingsText)) {
            showSettings();
        } else if (v.equals(myRequestsText)) {
            showMyRequests(true);
        } else if (v.equals(myRidesText)) {
            showMyRides();
        } else if (v.equals(myTransactionsText)) {
            showMyTransactions(true);
        } else if (v.equals(myRatingsText)) {
            showRatings();
        } else if (v.equals(userPhoto)) {
            showProfile();
        } else if (v.equals(editButton)) {
            // The edit button does not act itself. It sends "on_edit_click" to whichever receiver
            // is registered for that action.
            Intent intent = new Intent("on_edit_click");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (v.equals(helpText)) {
            // Help opens a separate activity and leaves currentTitle unchanged, so the current
            // fragment stays in place.
            startActivity(new Intent(this, ContactUsActivity.class));
            closeDrawer();
        }
    }

    /**
     * Looks up the drawer each time rather than caching it, and flips the start-side drawer
     * between open and closed.
     */
    void toggleDrawer() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Does nothing when the drawer is already closed, so every show method can call it freely.
     */
    void closeDrawer() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }


    /**
     * Saves the coordinates as strings, e.g. latitude 9.0 becomes "9.0", then broadcasts the
     * Location under "current_location". Null updates are ignored entirely.
     */
    @Override
    public void onLocationUpdate(Location currentLocation) {
        if (currentLocation != null) {

            SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
            prefs.putString("last_latitude", "" + currentLocation.getLatitude());
            prefs.putString("last_longitude", "" + currentLocation.getLongitude());


            Intent intent = new Intent("current_location_updated");
            intent.putExtra("current_location", currentLocation);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onLocationPermissionDenied() {
        AppLog.logDebug("onLocationPermissionDenied");
    }

    /**
     * Home is the one screen that shows the app logo and notification button instead of a text
     * title. The badge refreshes only when the home fragment is actually rebuilt.
     */
    void showHome() {
        closeDrawer();

        if (!currentTitle.equals(getString(R.string.title_home))) {
            actionBarTitle.setVisibility(View.GONE);
            appLogo.setVisibility(View.VISIBLE);
            notificationButton.setVisibility(View.VISIBLE);
            Bundle args = new Bundle();
            HomeFragment frag = new HomeFragment();
            frag.setArguments(args);
            switchFragment(frag, getString(R.string.title_home), false);
            refreshNotificationBadge();
        }
    }


    /**
     * Profile is the only screen that makes switchFragment show the edit button, because
     * switchFragment compares the new title with the profile title.
     */
    void showProfile() {
        closeDrawer();
        if (!currentTitle.equals(getString(R.string.title_profile))) {
            actionBarTitle.setVisibility(View.VISIBLE);
            appLogo.setVisibility(View.GONE);
            actionBarTitle.setText(R.string.title_profile);
            notificationButton.setVisibility(View.GONE);
            Bundle args = new Bundle();
            ProfileFragment frag = new ProfileFragment();
            frag.setArguments(args);
            switchFragment(frag, getString(R.string.title_profile), false);
        }
    }

    /**
     * The notification button is hidden here, so it cannot reopen the screen that is already
     * shown.
     */
    void showNotifications() {
        closeDrawer();

        if (!currentTitle.equals(getString(R.string.title_notifications))) {
            actionBarTitle.setVisibility(View.VISIBLE);
            appLogo.setVisibility(View.GONE);
            notificationButton.setVisibility(View.GONE);
            actionBarTitle.setText(R.string.title_notifications);

            Bundle args = new Bundle();
            NotificationsFragment frag = new NotificationsFragment();
            frag.setArguments(args);
            switchFragment(frag, getString(R.string.title_notifications), false);
        }
    }

    /**
     * Same header pattern as the other drawer screens: text title shown, logo and notification
     * button hidden.
     */
    void showSettings() {
        closeDrawer();

        if (!currentTitle.equals(getString(R.string.title_settings))) {
            actionBarTitle.setVisibility(View.VISIBLE);
            appLogo.setVisibility(View.GONE);
            actionBarTitle.setText(R.string.title_settings);
            notificationButton.setVisibility(View.GONE);
            Bundle args = new Bundle();
            SettingsFragment frag = new SettingsFragment();
            frag.setArguments(args);
            switchFragment(frag, getString(R.string.title_settings), false);
        }
    }

    /**
     * Passes the flag to RideRequestsFragment as "is_sent_request". Every caller in this class
     * passes true.
     */
    void showMyRequests(boolean isSentRequest) {
        closeDrawer();

        if (!currentTitle.equals(getString(R.string.title_my_requests))) {
            actionBarTitle.setVisibility(View.VISIBLE);
            appLogo.setVisibility(View.GONE);
            actionBarTitle.setText(R.string.title_my_requests);
            notificationButton.setVisibility(View.GONE);

            RideRequestsFragment frag = new RideRequestsFragment();
            Bundle args = new Bundle();
            args.putBoolean("is_sent_request", isSentRequest);
            frag.setArguments(args);
            switchFragment(frag, getString(R.string.title_my_requests), false);
        }
    }

    void showMyRides() {
        closeDrawer();

        if (!currentTitle.equals(getString(R.string.title_my_rides))) {
            actionBarTitle.setVisibility(View.VISIBLE);
            appLogo.setVisibility(View.GONE);
            notificationButton.setVisibility(View.GONE);
            actionBarTitle.setText(R.string.title_my_rides);
            Bundle args = new Bundle();
            MyRidesFragment frag = new MyRidesFragment();
            frag.setArguments(args);
            switchFragment(frag, getString(R.string.title_my_rides), false);
        }
    }

    /**
     * Passes "is_requested" to the fragment. The drawer and notification -7 pass true, while the
     * "driver_ride_completed" broadcast passes false.
     */
    void showMyTransactions(boolean isRequested) {
        closeDrawer();
        if (!currentTitle.equals(getString(R.string.title_my_transactions))) {
            actionBarTitle.setVisibility(View.VISIBLE);
            appLogo.setVisibility(View.GONE);
            notificationButton.setVisibility(View.GONE);
            actionBarTitle.setText(R.string.title_my_transactions);
            Bundle args = new Bundle();
            MyTransactionsFragment frag = new MyTransactionsFragment();
            args.putBoolean("is_requested", isRequested);
            frag.setArguments(args);
            switchFragment(frag, getString(R.string.title_my_transactions), false);
        }
    }

    /**
     * Reviews screen. As with the others, re-selecting it while it is shown does nothing, thanks
     * to the currentTitle check.
     */
    void showRatings() {
        closeDrawer();

        if (!currentTitle.equals(getString(R.string.title_my_ratings_review))) {
            actionBarTitle.setVisibility(View.VISIBLE);
            appLogo.setVisibility(View.GONE);
            notificationButton.setVisibility(View.GONE);
            actionBarTitle.setText(R.string.title_my_ratings_review);
            Bundle args = new Bundle();
            ReviewsFragment frag = new ReviewsFragment();
            frag.setArguments(args);
            switchFragment(frag, getString(R.string.title_my_ratings_review), false);
        }
    }

    /**
     * Replaces the fragment in the content container, tagged with its title.
     *
     * @param frag
     * @param title
     * @param addToBackStack
     */
    private void switchFragment(Fragment frag, String title, boolean addToBackStack) {
        // The edit button is hidden when leaving profile and shown when entering it. Example:
        // profile to home hides it; home to profile shows it; moves between other screens leave it
        // alone.
        if (currentTitle.equals(getString(R.string.title_profile))) {
            editButton.setVisibility(View.GONE);
        } else if (title.equals(getString(R.string.title_profile))) {
            editButton.setVisibility(View.VISIBLE);
        }
        fragmentTransaction = fragmentManager.beginTransaction();

        // The fragment is tagged with its title, so the tag and currentTitle use the same string.
        fragmentTransaction.replace(R.id.fragment_container, frag, title);
        // Backstack allows back button to reverse through screens
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(title);
        }
        // commit() runs the transaction later. currentTitle changes at once, so a second identical
        // request made before then is still skipped.
        fragmentTransaction.commit();
        // Every caller passes false, so nothing enters the back stack. onBackPressed instead sends
        // any non-home screen back to home.
        currentTitle = title;
    }

    /**
     * Hands the ride to OnRideStatusActivity as the "ride_detail" extra, then cancels any running
     * tracking task. statusTaskStarted stays true, so sendRideStatus will not start another task.
     */
    private void openRideStatus(InnerRide innerRide) {
        closeDrawer();
        Intent intent = new Intent(this, OnRideStatusActivity.class);
        intent.putExtra("ride_detail", innerRide);
        startActivity(intent);
        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }
    }


    /**
     * Shows the progress indicator with the given message. loadRideDetails uses it to start its
     * loading state.
     */
    @Override
    public void onItemSelected(String msg) {
        showProgress(msg);
    }

    /**
     * Hides progress. loadRideDetails calls it when any response or failure arrives.
     */
    @Override
    public void onCancel() {
        hideProgress();
    }

    /**
     * Ends the session. refreshNotificationBadge reaches it on an HTTP 401 reply.
     */
    @Override
    public void onDone() {
        onSessionExpired();
    }

    /**
     * Takes a notification picked elsewhere through the same dispatch as a launch intent. The id
     * must be stored first, because handleNotificationData reads the field, not a parameter.
     */
    @Override
    public void onItemSelectedWithExtra(String id, String data) {
        this.notificationId = id;
        AppLog.logDebug("onNotificationClick jsonData " + data);
        handleNotificationData(data);
    }

    /**
     * Location updates run only while the activity is in the foreground and stop again in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    /**
     * From any other screen, back returns to home. Only on home does the default behaviour,
     * normally finishing the activity, take place.
     */
    @Override
    public void onBackPressed() {
        if (!currentTitle.equals(getString(R.string.title_home))) {
            showHome();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks the server for the ride's status using rideId only. A live ride with riders opens
     * OnRideStatusActivity, while a cancelled ride or one with no riders clears the stored ride
     * and shows home. Nothing is sent when the network is unavailable.
     */
    public void loadRideDetails(final String rideId, String rideType) {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            onItemSelected(getString(R.string.progress_msg_loading_data));

            Map<String, String> params = new HashMap<>();
            params.put("rideId", rideId);

            final Call<OnRideResult> result = ApiClient.getService(this).getOnRideStatus(params);
            result.enqueue(new Callback<OnRideResult>() {

                @Override
                public void onResponse(Call<OnRideResult> call, Response<OnRideResult> response) {
                    // Progress is hidden first, so it goes away for every reply, whether it
                    // succeeded, failed or had an empty body.
                    onCancel();
                    // Retrofit gives a null body for non-2xx replies. In that case the method does
                    // nothing more and shows no message.
                    OnRideResult liveTrackingResult = response.body();
                    if (response != null && liveTrackingResult != null) {

                        if (liveTrackingResult.isSuccess()) {
                            InnerRide innerRide = liveTrackingResult.getData();

                            // Clearing both preferences stops later launches, new intents and
                            // "ride_started" broadcasts from reloading this ride. Example: a
                            // successful reply with zero riders takes this branch even though
                            // isCancel is false.
                            if (liveTrackingResult.isCancel() || innerRide.getRiders().size() <= 0) {
                                SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
                                prefs.putString("ride_id", "");
                                prefs.putString("ride_type", "");
                                showHome();
                            } else {
                                openRideStatus(innerRide);
                            }
                        } else {
                            // A reply the server marks as unsuccessful shows its message, and the
                            // stored ride is kept.
                            String message = liveTrackingResult.getMessage();
                            DialogUtils.showAlertDialog(HomeActivity.this, null, message, getString(R.string.ok), null, null);
                        }

                    }

                }

                @Override
                public void onFailure(Call<OnRideResult> call, Throwable t) {
                    // On a transport failure the exception message is shown in an alert, and the
                    // stored ride is left in place.
                    AppLog.logDebug("onFailure " + t.getMessage());
                    DialogUtils.showAlertDialog(HomeActivity.this, null, t.getMessage(), getString(R.string.ok), null, null);
                    onCancel();
                }
            });
        }
    }

    /**
     * The single unregister removes the receiver for all three actions registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rideReceiver);
    }

    /**
     * Runs when the activity is already open and receives a new intent. Extras are read the same
     * way as in onCreate, but keys missing from the new intent leave the earlier values in the
     * fields.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.logDebug("onNewIntent");

        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        // Same login guard as onCreate. The method goes on after onSessionExpired, because
        // finish() does not return early.
        if (!prefs.getBoolean("is_login")) {
            onSessionExpired();
        }

        Bundle args = intent.getExtras();

        if (args != null) {

            AppLog.logDebug("Bundle extras is not NULL " + args.toString());

            if (args.containsKey("notification_id")) {
                notificationId = args.getString("notification_id");
            }
            if (args.containsKey("push_notification_id")) {
                pushNotificationId = args.getString("push_notification_id");
            }
            if (args.containsKey("notification_data")) {
                notificationData = args.getString("notification_data");
            }
        } else {
            AppLog.logDebug("Bundle extras is NULL");
        }
        AppLog.logDebug("onNewIntent notificationId " + notificationId);
        AppLog.logDebug("onNewIntent pushNotificationId " + pushNotificationId);
        if (!TextUtils.isEmpty(pushNotificationId)) {
            markNotificationRead(pushNotificationId);
        }

        // A stored ride again comes first. Unlike initViews, an empty notification id does nothing
        // here instead of showing home.
        if (!TextUtils.isEmpty(prefs.getString("ride_id"))) {
            loadRideDetails(prefs.getString("ride_id"), prefs.getString("ride_type"));
            showHome();
        } else if (!TextUtils.isEmpty(notificationId)) {
            handleNotificationData(notificationData);
        }
    }

    /**
     * Fetches notifications with no parameters and sets the bell icon from the count: 0 gives the
     * normal icon and any other count the unread icon. A 401 reply ends the session.
     */
    void refreshNotificationBadge() {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            HashMap<String, String> params = new HashMap<>();
            Call<NotificationResult> result = ApiClient.getService(this).getNotifications(params);
            result.enqueue(new Callback<NotificationResult>() {
                @Override
                public void onResponse(Call<NotificationResult> call, Response<NotificationResult> response) {
                    NotificationResult getNotificationResult = response.body();

                    // The status code is checked before the body, because a 401 reply carries a
                    // null body.
                    if (response.code() == 401) {
                        onDone();
                    } else if (response != null && getNotificationResult != null) {
                        if (getNotificationResult.isSuccess()) {
                            if (getNotificationResult.getCount() == 0) {
                                notificationButton.setImageResource(R.drawable.ic_notification_normal);
                            } else {
                                notificationButton.setImageResource(R.drawable.ic_unread_notification);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<NotificationResult> call, Throwable t) {
                    AppLog.logDebug("onFailure " + t.getMessage());
                    // A transport failure while refreshing the badge shows an alert, and the icon
                    // stays as it was.
                    DialogUtils.showAlertDialog(HomeActivity.this, null, t.getMessage(), getString(R.string.ok), null, null);
                }
            });
        }
    }

    /**
     * The dialog is shown first and the listener attached afterwards. Accept sends status "A" and
     * reject sends "D", both with the dialog's ride ids.
     */
    void showRideRequestDialog(String data) {
        rideRequestDialog = RideRequestDialog.newInstance(this, data);
        rideRequestDialog.show(getSupportFragmentManager(), "New Ride Request Dialog");
        rideRequestDialog.setListener(new AcceptRejectListener() {
            @Override
            public void onAccept(String rideId, String rideRiderId) {
                respondToRideRequest(rideId, rideRiderId, "A");
            }

            @Override
            public void onReject(String rideId, String rideRiderId) {
                respondToRideRequest(rideId, rideRiderId, "D");
            }
        });
    }

    /**
     * Both ids are cleared before the dialog opens, so later match or request calls do not send
     * this notification's push id.
     */
    void showRequestAcceptedDialog(String data) {
        notificationId = "";
        pushNotificationId = "";
        RideAcceptedDialog newFragment = RideAcceptedDialog.newInstance(this, data);
        newFragment.show(getSupportFragmentManager(), "Accepted Request Dialog");
    }

    /**
     * Only onItemPicked does anything, and it sends the picked ride to acceptMatch. The position
     * callbacks are empty.
     */
    void showMatchFoundDialog(String data) {
        matchDialog = MatchFoundDialog.newInstance(this, data, null);
        matchDialog.show(getSupportFragmentManager(), "New Match Found Dialog");
        matchDialog.setListener(new ItemActionListener() {
            @Override
            public void onItemPicked(String rideId, String rideRiderId) {
                acceptMatch(rideId, rideRiderId);
            }

            @Override
            public void onPositionSelected(int position) {

            }

            @Override
            public void onPositionRemoved(int id) {

            }
        });
    }

    /**
     * Sends the device id, ride id and ride rider id to requestRide, adding the push id only when
     * it is non-empty. Success or response code 38 lets OK dismiss the match dialog and clear the
     * ids. Only success also broadcasts "refresh_notification", and any other failure leaves the
     * dialog open.
     */
    void acceptMatch(final String rideId, final String rideRiderId) {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));
            Map<String, String> params = new HashMap<>();
            params.put("deviceId", DialogUtils.getDeviceId(this));
            params.put("rideId", rideId);
            params.put("rideRiderId", rideRiderId);
            if (!TextUtils.isEmpty(pushNotificationId)) {
                params.put("pushNotificationId", pushNotificationId);
            }

            final Call<SimpleResult> result = ApiClient.getService(this).requestRide(params);
            result.enqueue(new Callback<SimpleResult>() {

                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();
                    SimpleResult simpleResult = response.body();
                    if (response != null && simpleResult != null) {

                        if (simpleResult.isSuccess()) {
                            String message = simpleResult.getMessage();
                            DialogUtils.showAlertDialog(HomeActivity.this, null, message, getString(R.string.ok), null, new ToggleCallback() {
                                @Override
                                public void onFirst() {
                                    matchDialog.dismiss();
                                    notificationId = "";
                                    pushNotificationId = "";
                                    Intent refreshIntent = new Intent("refresh_notification");
                                    LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(refreshIntent);
                                }

                                @Override
                                public void onSecond() {

                                }
                            });
                        } else {

                            String message = simpleResult.getMessage();
                            // Code 38 is handled like success for the dialog and the ids, but
                            // sends no refresh broadcast. Other codes only show the message.
                            if (simpleResult.getResponseCode() == 38) {
                                DialogUtils.showAlertDialog(HomeActivity.this, null, message, getString(R.string.ok), null, new ToggleCallback() {
                                    @Override
                                    public void onFirst() {
                                        matchDialog.dismiss();
                                        notificationId = "";
                                        pushNotificationId = "";
                                    }

                                    @Override
                                    public void onSecond() {

                                    }
                                });
                            } else {
                                DialogUtils.showAlertDialog(HomeActivity.this, null, message, getString(R.string.ok), null, null);
                            }
                        }

                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logDebug("onFailure " + t.getMessage());
                    DialogUtils.showAlertDialog(HomeActivity.this, null, t.getMessage(), getString(R.string.ok), null, null);
                    // On a transport failure the match dialog stays open, so the user can try
                    // again.
                    hideProgress();
                }
            });
        }
    }

    /**
     * Sends the accept or decline status for a ride request. When there is no push id, the literal
     * "0" is sent instead of leaving the key out, unlike acceptMatch.
     */
    void respondToRideRequest(final String rideId, final String rideRiderId, final String status) {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));
            Map<String, String> params = new HashMap<>();
            params.put("rideId", rideId);
            params.put("rideRiderId", rideRiderId);
            params.put("status", status);
            if (!TextUtils.isEmpty(pushNotificationId)) {
                params.put("pushNotificationId", pushNotificationId);
            } else {
                params.put("pushNotificationId", "0");
            }

            final Call<SimpleResult> result = ApiClient.getService(this).acceptOrDeclineRequest(params);
            result.enqueue(new Callback<SimpleResult>() {

                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();
                    final SimpleResult simpleResult = response.body();
                    if (response != null && simpleResult != null) {

                        if (simpleResult.isSuccess()) {
                            String message = simpleResult.getMessage();
                            // The follow-up steps run only when the user taps OK on the result
                            // alert, not when the reply arrives.
                            DialogUtils.showAlertDialog(HomeActivity.this, null, message, getString(R.string.ok), null, new ToggleCallback() {
                                @Override
                                public void onFirst() {
                                    rideRequestDialog.dismiss();
                                    notificationId = "";
                                    pushNotificationId = "";
                                    Intent refreshIntent = new Intent("refresh_notification");
                                    LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(refreshIntent);
                                    // Only an accept ("A") goes further. Tracking starts only when
                                    // the server flags the ride as current, and "request_accepted"
                                    // is broadcast either way.
                                    if (status.equals("A")) {
                                        if (simpleResult.isCurrent()) {
                                            sendRideStatus(rideId);
                                        }
                                        Intent intent = new Intent("request_accepted");
                                        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
                                    }
                                }

                                @Override
                                public void onSecond() {
                                }
                            });
                        } else {
                            String message = simpleResult.getMessage();
                            // Code 39 closes the request dialog and clears the ids but sends no
                            // refresh broadcast. Any other code leaves the dialog open with an
                            // alert.
                            if (simpleResult.getResponseCode() == 39) {
                                DialogUtils.showAlertDialog(HomeActivity.this, null, message, getString(R.string.ok), null, new ToggleCallback() {
                                    @Override
                                    public void onFirst() {
                                        rideRequestDialog.dismiss();
                                        notificationId = "";
                                        pushNotificationId = "";
                                    }

                                    @Override
                                    public void onSecond() {

                                    }
                                });
                            } else {
                                DialogUtils.showAlertDialog(HomeActivity.this, null, message, getString(R.string.ok), null, null);
                            }
                        }

                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logDebug("onFailure " + t.getMessage());
                    DialogUtils.showAlertDialog(HomeActivity.this, null, t.getMessage(), getString(R.string.ok), null, null);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Marks one notification read without showing progress or alerts. On success it broadcasts
     * "refresh_notification" and refreshes the badge, and failures are only logged.
     */
    void markNotificationRead(final String id) {
        if (!DialogUtils.isNetworkUnavailable(this)) {

            Map<String, String> params = new HashMap<>();
            params.put("id", id);

            final Call<SimpleResult> result = ApiClient.getService(this).markNotificationRead(params);
            result.enqueue(new Callback<SimpleResult>() {

                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    SimpleResult simpleResult = response.body();
                    if (response != null && simpleResult != null) {

                        if (simpleResult.isSuccess()) {
                            AppLog.logDebug("SimpleResult Success " + simpleResult.getMessage());
                            Intent refreshIntent = new Intent("refresh_notification");
                            LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(refreshIntent);
                            refreshNotificationBadge();
                        } else {
                            AppLog.logDebug("SimpleResult Error " + simpleResult.getMessage());
                        }

                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logDebug("onFailure " + t.getMessage());
                }
            });
        }
    }

    /**
     * Starts a ride on the server, sending "0" for both driver coordinates. After the user taps
     * OK, the ride is stored with type "O" and reloaded through loadRideDetails. Errors appear in
     * the inline error text, not in a dialog.
     */
    void requestRideStart(final String rideId) {
        if (!DialogUtils.isNetworkUnavailable(this)) {

            showProgress(getString(R.string.progress_msg_loading_data));
            // A message left by an earlier attempt is hidden before the new request goes out.
            if (errorMessage.getVisibility() == View.VISIBLE) {
                errorMessage.setVisibility(View.GONE);
            }

            Map<String, String> params = new HashMap<>();
            params.put("rideId", rideId);
            params.put("driverLatitude", "0");
            params.put("driverLongitude", "0");

            final Call<SimpleResult> result = ApiClient.getService(this).startRide(params);
            result.enqueue(new Callback<SimpleResult>() {

                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();
                    SimpleResult simpleResult = response.body();
                    if (response != null && simpleResult != null) {

                        if (simpleResult.isSuccess()) {
                            String message = simpleResult.getMessage();
                            DialogUtils.showAlertDialog(HomeActivity.this, null, message, getString(R.string.ok), null, new ToggleCallback() {
                                @Override
                                public void onFirst() {
                                    SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
                                    prefs.putString("ride_id", rideId);
                                    prefs.putString("ride_type", "O");

                                    // The ride is saved to preferences first, so loadRideDetails
                                    // and later launches both see it. loadRideDetails may then
                                    // open the status screen.
                                    loadRideDetails(prefs.getString("ride_id"), prefs.getString("ride_type"));
                                    showHome();
                                }

                                @Override
                                public void onSecond() {

                                }
                            });
                        } else {

                            String message = simpleResult.getMessage();
                            errorMessage.setText(message);
                            errorMessage.setVisibility(View.VISIBLE);
                        }

                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logDebug("onFailure " + t.getMessage());
                    errorMessage.setText(t.getMessage());
                    errorMessage.setVisibility(View.VISIBLE);
                    hideProgress();
                }
            });
        }
    }

    /**
     * The login flag is cleared before clearSession. LoginActivity then starts and this activity
     * finishes, so the back button cannot return to it.
     */
    @Override
    public void onSessionExpired() {
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        prefs.putBoolean("is_login", false);

        prefs.clearSession();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }


    /**
     * Sends the device id to the logout endpoint. Success and failure both put the server's
     * message into the inline error text.
     */
    void unregisterDevice() {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            Map<String, String> params = new HashMap<>();
            params.put("deviceId", DialogUtils.getDeviceId(this));


            final Call<SimpleResult> result = ApiClient.getService(this).logout(params);
            result.enqueue(new Callback<SimpleResult>() {

                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();
                    SimpleResult simpleResult = response.body();
                    if (response != null && simpleResult != null) {

                        if (simpleResult.isSuccess()) {
                            String message = simpleResult.getMessage();
                            errorMessage.setText(message);
                            errorMessage.setVisibility(View.VISIBLE);

                        } else {
                            String message = simpleResult.getMessage();
                            errorMessage.setText(message);
                            errorMessage.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logDebug("onFailure " + t.getMessage());
                    errorMessage.setText(t.getMessage());
                    errorMessage.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Builds {"user_id": "...", "ride_id": ...} and starts a LiveTrackingTask with "A". For
     * example, stored user_id 42 becomes the string "42". JSONObject.put declares JSONException,
     * so it is caught here.
     */
    public void sendRideStatus(String rideId) {
        if (!statusTaskStarted) {

            JSONObject json = new JSONObject();
            try {
                json.put("user_id", String.valueOf(BoteApp.getInstance().getPrefs().getInt("user_id")));
                json.put("ride_id", rideId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The task is created even if building the JSON failed partway, since the exception is
            // only printed.
            statusTask = new LiveTrackingTask(this, json, "A");
            statusTask.execute();
            statusTaskStarted = true;
        }
    }

    /**
     * One receiver handles the three actions registered in onCreate and branches on the action
     * string.
     */
    private BroadcastReceiver rideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ride_started")) {
                // A started ride reloads only when the status screen is not already showing and a
                // ride id is stored. Otherwise the broadcast is ignored.
                if (!OnRideStatusActivity.isActive) {
                    SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
                    if (!TextUtils.isEmpty(prefs.getString("ride_id"))) {
                        loadRideDetails(prefs.getString("ride_id"), prefs.getString("ride_type"));
                        showHome();
                    }
                }
            } else if (intent.getAction().equals("user_profile_updated")) {
                updateUserInfo();
            } else if (intent.getAction().equals("driver_ride_completed")) {
                // Passing false separates this entry from the drawer and notification paths, which
                // both pass true.
                showMyTransactions(false);
            }
        }
    };
}
