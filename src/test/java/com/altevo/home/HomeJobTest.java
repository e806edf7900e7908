/*
 * Exercises HomeActivity against the stub backend. The tests cover drawer navigation that swaps
 * fragments in fragment_container, prompts to complete the profile and upload an ID card, the
 * own-position marker and recentring on the map, the notification badge and strip, today's
 * offered-ride card, starting a ride, and resuming a ride after a push or a relaunch. Each test
 * opens Home for a user made through the HomeScreens helpers, which grant location permission
 * before each test. shown() and title() read the current fragment and the action bar title, so
 * waits can poll while fragment changes complete asynchronously.
 */
package com.altevo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altevo.BoteApp;
import com.altevo.StartActivity;
import com.altevo.network.result.InnerRide;
import com.altevo.panama.R;
import com.altevo.profile.EditProfileActivity;
import com.altevo.profile.ProfileFragment;
import com.altevo.profile.UpdateIDCardDetailsActivity;
import com.altevo.request.RideRequestsFragment;
import com.altevo.ride.MyRidesFragment;
import com.altevo.settings.ContactUsActivity;
import com.altevo.settings.SettingsFragment;
import com.altevo.stubserver.Backend;
import com.altevo.transaction.MyTransactionsFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class HomeJobTest extends HomeScreens {

    /**
     * Returns the fragment now in fragment_container, the slot every drawer section replaces; it
     * can be null before a transaction has run.
     */
    private static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String title(HomeActivity home) {
        return text(home, R.id.tvActionBarTitle);
    }

    @Test
    public void navigatesSectionsFromTheDrawer() {
        // A newly completed user has no reviews, so the rating reads "Rating 0.0".
        HomeActivity home = openHome(completeUser("homejob.nav@example.com", "61000001", "Nora", "Test"));
        assertTrue(shown(home) instanceof HomeFragment);
        assertEquals("Rating 0.0", text(home, R.id.tvRating));

        home.findViewById(R.id.ivHome).performClick();
        home.findViewById(R.id.tvMyRides).performClick();
        // Fragment transactions are not applied on the click itself, so every section change is
        // awaited instead of asserted at once.
        waitFor(() -> shown(home) instanceof MyRidesFragment);
        assertEquals("My Rides", title(home));

        home.findViewById(R.id.tvMyRequests).performClick();
        waitFor(() -> shown(home) instanceof RideRequestsFragment);
        home.findViewById(R.id.tvMyTransactions).performClick();
        waitFor(() -> shown(home) instanceof MyTransactionsFragment);
        home.findViewById(R.id.tvMyRatings).performClick();
        waitFor(() -> shown(home) instanceof ReviewsFragment);
        assertEquals(home.getString(R.string.title_my_ratings_review), title(home));

        home.findViewById(R.id.tvSettings).performClick();
        waitFor(() -> shown(home) instanceof SettingsFragment);
        assertEquals("Settings", title(home));

        // The user photo opens ProfileFragment, the one section here where ivEdit is visible;
        // going back restores HomeFragment and hides it again.
        home.findViewById(R.id.ivUserPhoto).performClick();
        waitFor(() -> shown(home) instanceof ProfileFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivEdit).getVisibility());

        home.onBackPressed();
        waitFor(() -> shown(home) instanceof HomeFragment);
        assertEquals(View.GONE, home.findViewById(R.id.ivEdit).getVisibility());
        home.findViewById(R.id.ivNotification).performClick();
        waitFor(() -> shown(home) instanceof NotificationsFragment);

        home.findViewById(R.id.tvHelp).performClick();
        // Help starts an activity instead of swapping a fragment, so it is checked through the
        // next started intent.
        assertEquals(ContactUsActivity.class.getName(), nextScreen(home));
    }

    @Test
    public void promptsToCompleteProfileAndUploadIdBeforeFindingRides() {
        // A registered user without names is asked to complete the profile as soon as Home opens,
        // and OK leads to EditProfileActivity.
        HomeActivity home = openHome(registerUser("homejob.noname@example.com", "61000002"));
        assertEquals(home.getString(R.string.msg_complete_profile), shownMessage());
        tapOk();
        assertEquals(EditProfileActivity.class.getName(), nextScreen(home));

        home.findViewById(R.id.ivHome).performClick();
        home.findViewById(R.id.tvLogout).performClick();
        Backend.User noId = completeUser("homejob.noid@example.com", "61000003", "Iris", "Test");
        // This user has names but an idCard of "NO_IMG.png", and Home treats the ID card as not
        // uploaded; the check fires only when Find Ride is tapped.
        noId.idCard = "NO_IMG.png";
        home = openHome(noId);
        home.findViewById(R.id.flFindRide).performClick();
        assertEquals(home.getString(R.string.msg_upload_id_card), shownMessage());
        tapOk();
        Intent upload = shadowOf(home).getNextStartedActivity();
        assertEquals(UpdateIDCardDetailsActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("home", upload.getStringExtra("from_screen"));
    }

    @Test
    public void showsOwnPositionOnTheMapAndRecentres() {
        HomeActivity home = openHome(completeUser("homejob.map@example.com", "61000004", "Mara", "Test"));

        // The fix is stamped with the current time.
        reportLocation(8.9824, -79.5199, System.currentTimeMillis());

        // A one-element array lets the callback store the map, since locals captured by a lambda
        // must be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) shown(home).getChildFragmentManager().findFragmentById(R.id.mMapFragment))
                .getMapAsync(googleMap -> map[0] = googleMap);
        // getMapAsync answers later, so the wait needs both the map and exactly one marker before
        // reading its position.
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == 1);
        LatLng own = new LatLng(8.9824, -79.5199);
        assertEquals(own, map[0].getMarkers().get(0).getPosition());
        assertEquals(own, map[0].getCameraPosition().target);
        // The fix is also kept in the prefs as the string "8.9824".
        assertEquals("8.9824", BoteApp.getInstance().getPrefs().getString("last_latitude"));

        // The camera is moved away first, so the refresh button is seen to bring the target back
        // to the own position instead of leaving it where it was.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(9.5, -80.0), 10));
        home.findViewById(R.id.ivRefreshLocation).performClick();
        assertEquals(own, map[0].getCameraPosition().target);
    }

    @Test
    public void drawsAPositionThatCameBeforeTheMap() {
        HomeActivity home = openHome(completeUser("homejob.early@example.com", "61000015", "Elsa", "Test"));
        // Going to Settings and back makes a new HomeFragment. executePendingTransactions attaches
        // it at once, so the broadcast below reaches it before its map is ready.
        home.findViewById(R.id.tvSettings).performClick();
        waitFor(() -> shown(home) instanceof SettingsFragment);
        home.findViewById(R.id.tvHome).performClick();
        home.getSupportFragmentManager().executePendingTransactions();

        // a fix, as HomeActivity.onLocationUpdate passes it on, before the new Home has its map
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(8.9824);
        here.setLongitude(-79.5199);
        BoteApp.getInstance().getPrefs().putString("last_latitude", "8.9824");
        BoteApp.getInstance().getPrefs().putString("last_longitude", "-79.5199");
        // sendBroadcastSync delivers on this thread before it returns, so the fix arrives before
        // getMapAsync is even called below; the marker must still appear once the map exists.
        LocalBroadcastManager.getInstance(home).sendBroadcastSync(
                new Intent("current_location_updated").putExtra("current_location", here));

        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) shown(home).getChildFragmentManager().findFragmentById(R.id.mMapFragment))
                .getMapAsync(googleMap -> map[0] = googleMap);
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == 1);
        assertEquals(new LatLng(8.9824, -79.5199), map[0].getMarkers().get(0).getPosition());
    }

    @Test
    public void homeLoadsFailingAfterTheUserLeftAreToldOnTheScreen() {
        HomeActivity home = openHome(completeUser("homejob.left@example.com", "61000016", "Lia", "Test"));
        home.findViewById(R.id.tvSettings).performClick();
        waitFor(() -> shown(home) instanceof SettingsFragment);
        // From here on every API call fails. Home is opened and then left at once, so its three
        // loads fail after their fragment is gone.
        pointApiAt("http://127.0.0.1:1/");
        home.findViewById(R.id.tvHome).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        // Home's loads go out and fail, and the user leaves before their answers
        home.findViewById(R.id.tvSettings).performClick();
        home.getSupportFragmentManager().executePendingTransactions();

        // the badge's, the notifications' and the rides' failures, each in its alert
        waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(android.R.id.message) != null
                && text(d.getWindow().getDecorView(), android.R.id.message).contains("127.0.0.1:1")).count() == 3);
        assertFalse(home.isFinishing());
    }

    @Test
    public void showsTheUnreadNotificationBadge() {
        Backend.User driver = completeUser("homejob.badge.d@example.com", "61000005", "Dario", "Test");
        // Without accept, the rider's request leaves the driver an unread notification, which
        // turns the bell to the unread drawable.
        rideWithRider(driver, completeUser("homejob.badge.r@example.com", "61000006", "Rita", "Test"), false);

        HomeActivity home = openHome(driver);
        ImageView bell = home.findViewById(R.id.ivNotification);
        waitFor(() -> shadowOf(bell.getDrawable()).getCreatedFromResId() == R.drawable.ic_unread_notification);

        // The notifications are marked viewed directly on the server. Going to My Rides and back
        // to Home makes Home load again, and the bell returns to normal.
        for (Backend.Notification n : server.notifications()) {
            if (n.userId == driver.id) {
                n.viewed = true;
            }
        }
        home.findViewById(R.id.tvMyRides).performClick();
        home.findViewById(R.id.tvHome).performClick();
        waitFor(() -> shadowOf(bell.getDrawable()).getCreatedFromResId() == R.drawable.ic_notification_normal);
    }

    @Test
    public void showsPendingNotificationsAndActsOnOne() {
        Backend.User driver = completeUser("homejob.strip.d@example.com", "61000007", "Dora", "Test");
        rideWithRider(driver, completeUser("homejob.strip.r@example.com", "61000008", "Raul", "Test"), false);
        // The newest server notification is the request made by rideWithRider; its message is
        // overwritten so the strip text can be matched exactly.
        Backend.Notification request = server.notifications().get(server.notifications().size() - 1);
        request.payload.addProperty("message", "New ride request from Raul Test for 24/12");

        HomeActivity home = openHome(driver);
        ViewGroup strip = home.findViewById(R.id.llNotification);
        waitFor(() -> strip.getChildCount() == 1);
        assertEquals("New ride request from Raul Test for 24/12", text(strip.getChildAt(0), R.id.tvMessage));

        // A tap removes the item from the strip at once. It then opens the dialog tagged "New Ride
        // Request Dialog", and the notification is marked viewed on the server later, so both are
        // awaited.
        strip.getChildAt(0).performClick();
        assertEquals(0, strip.getChildCount());
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("New Ride Request Dialog") != null);
        waitFor(() -> request.viewed);
    }

    /**
     * Searches only inside the pager, so only the card's start button is found; it is null until
     * the card has been inflated.
     */
    private static View startRideButton(HomeActivity home) {
        return home.findViewById(R.id.viewPager).findViewById(R.id.flStartRide);
    }

    @Test
    public void showsTodaysOfferedRidesWithRiders() {
        Backend.User driver = completeUser("homejob.pager.d@example.com", "61000009", "Dino", "Test");
        // With the request accepted, today's ride card is shown and Find Ride is hidden.
        rideWithRider(driver, completeUser("homejob.pager.r@example.com", "61000010", "Rosa", "Test"), true);

        HomeActivity home = openHome(driver);
        waitFor(() -> home.findViewById(R.id.llTodaysRide).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.flFindRide).getVisibility());
        waitFor(() -> home.findViewById(R.id.viewPager).findViewById(R.id.tvPickupLocation) != null);
        View card = home.findViewById(R.id.viewPager);
        assertEquals("Via Espana", text(card, R.id.tvPickupLocation));
        assertEquals("Albrook Mall", text(card, R.id.tvDropOffLocation));
        // The "23:30:00" leaving time from HomeScreens shows as "11:30 PM" after today's date in
        // dd-MM-yyyy form.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + " 11:30 PM",
                text(card, R.id.tvDateTime));
    }

    @Test
    public void startsAnOfferedRideFromTheHomeCard() {
        Backend.User driver = completeUser("homejob.start.d@example.com", "61000011", "Dana", "Test");
        // Element 0 of the returned pair is the ride id.
        int rideId = rideWithRider(driver, completeUser("homejob.start.r@example.com", "61000012", "Ruth", "Test"), true)[0];

        HomeActivity home = openHome(driver);
        waitFor(() -> startRideButton(home) != null);
        startRideButton(home).performClick();
        waitForMessage("Your ride has started");
        // The ride is already STARTED on the server while the message is still on screen, before
        // OK is tapped.
        assertEquals("STARTED", ride(rideId).status);

        tapOk();
        // After OK, ride_type is stored as "O" for the driver, and OnRideStatusActivity opens with
        // the started ride in ride_detail.
        assertEquals("O", BoteApp.getInstance().getPrefs().getString("ride_type"));
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent ride = shadowOf(home).getNextStartedActivity();
        assertEquals(OnRideStatusActivity.class.getName(), ride.getComponent().getClassName());
        assertEquals(rideId, ((InnerRide) ride.getParcelableExtra("ride_detail")).getRideId());
    }

    @Test
    public void resumesTheRideInProgressOnPushAndOnLaunch() {
        Backend.User driver = completeUser("homejob.resume.d@example.com", "61000013", "Diego", "Test");
        Backend.User rider = completeUser("homejob.resume.r@example.com", "61000014", "Rene", "Test");
        int rideId = rideWithRider(driver, rider, true)[0];
        HomeActivity home = openHome(rider);
        // The driver starts the ride through the backend directly while the rider's Home is open,
        // so only the push below tells Home about it.
        call(driver, "startRide", "rideId", "" + rideId);

        // The push carries the ride id and leads Home to OnRideStatusActivity, with ride_type
        // stored as "R" for the rider.
        push("notificationId", "4", "rideId", "" + rideId, "message", "Diego Test has started the ride");
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(OnRideStatusActivity.class.getName(), nextScreen(home));
        assertEquals("R", BoteApp.getInstance().getPrefs().getString("ride_type"));

        // Launching again from StartActivity leads into a new Home. It finds the ride in progress,
        // opens OnRideStatusActivity with ride_detail set, and does not finish.
        HomeActivity relaunched = follow(Robolectric.buildActivity(StartActivity.class).setup().get());
        waitFor(() -> shadowOf(relaunched).peekNextStartedActivity() != null);
        Intent resumed = shadowOf(relaunched).getNextStartedActivity();
        assertEquals(OnRideStatusActivity.class.getName(), resumed.getComponent().getClassName());
        assertNotNull(resumed.getParcelableExtra("ride_detail"));
        assertFalse(relaunched.isFinishing());
    }
}
