package com.altevo.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altevo.AppTestCase;
import com.altevo.BoteApp;
import com.altevo.home.HomeActivity;
import com.altevo.home.OnRideStatusActivity;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;
import com.altevo.utils.SharedPreferencesHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The trip screen (OnRideStatusActivity), reached from Home with a started ride. */
public class TripJobTest extends AppTestCase {

    private Trips trips;
    private Backend.User driver, rider;
    private Backend.Ride ride;
    private Backend.Booking booking;
    private long clock = System.currentTimeMillis();
    private HomeActivity home;

    @Before
    public void startedRide() {
        trips = new Trips(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        int n = server.users().size();
        driver = Trips.named(registerUser("trip" + n + "d@example.com", "610" + n + "01"), "Diego", "Vargas", "M");
        rider = Trips.named(registerUser("trip" + n + "r@example.com", "620" + n + "02"), "Rosa", "Mena", "F");
        ride = trips.offer(driver);
        booking = trips.book(ride, driver, rider);
        trips.start(ride, driver);
    }

    @After
    public void closeScreens() {
        trips.closeAll();
    }

    private static SharedPreferencesHelper prefs() {
        return BoteApp.getInstance().getPrefs();
    }

    /** The driver signs in with the started ride stored, as starting it from the ride card does. */
    private OnRideStatusActivity driverScreen() {
        Activity login = signIn(driver);
        prefs().putString("ride_id", "" + ride.id);
        prefs().putString("ride_type", "O");
        return tripScreen(login);
    }

    /** The rider signs in and gets the server's "ride started" push. */
    private OnRideStatusActivity riderScreen() {
        Activity login = signIn(rider);
        Trips.push(trips.lastNotification(rider));
        return tripScreen(login);
    }

    private OnRideStatusActivity tripScreen(Activity login) {
        home = trips.home(login);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return trips.open(home);
    }

    /** The device reports a position. */
    private void moveTo(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(clock += 10000);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<LatLng> markers(OnRideStatusActivity screen) {
        SupportMapFragment fragment = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mMapFragment);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        List<LatLng> points = new ArrayList<>();
        for (Marker marker : map[0].getMarkers()) {
            points.add(marker.getPosition());
        }
        return points;
    }

    private static View riderRow(Activity screen) {
        return ((LinearLayout) screen.findViewById(R.id.llRider)).getChildAt(0);
    }

    private String bookingStatus() {
        for (Backend.Booking b : server.bookings()) {
            if (b.id == booking.id) {
                return b.status;
            }
        }
        return null;
    }

    private String rideStatus(Backend.Ride r) {
        return server.rides().get(server.rides().indexOf(r)).status;
    }

    /** The screen ended the trip: stored ride cleared and Home opened. */
    private static void assertTakenHome(Activity screen) {
        assertTrue(screen.isFinishing());
        assertEquals("", prefs().getString("ride_id"));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void driversPositionReachesTheRidersMap() {
        OnRideStatusActivity driverSide = driverScreen();
        moveTo(8.99, -79.51);
        waitFor(() -> Arrays.equals(new String[]{"8.99", "-79.51"}, server.driverPosition("" + ride.id)));
        LatLng pickup = new LatLng(booking.setting.pickupLatitude, booking.setting.pickupLongitude);
        assertTrue(markers(driverSide).containsAll(Arrays.asList(new LatLng(8.99, -79.51), pickup)));
        trips.closeAll();

        prefs().clearSession();
        OnRideStatusActivity riderSide = riderScreen();
        assertEquals("Diego Vargas", ((TextView) riderSide.findViewById(R.id.tvName)).getText().toString());
        moveTo(8.983, -79.52);
        waitFor(() -> markers(riderSide).contains(new LatLng(8.99, -79.51)));
    }

    @Test
    public void driverPicksUpAndDropsOffTheLastRider() {
        OnRideStatusActivity screen = driverScreen();
        moveTo(8.99, -79.51);
        riderRow(screen).findViewById(R.id.tvPickedUp).performClick();
        waitFor(() -> "Rosa Mena picked up".equals(shownMessage()));
        assertEquals("PICKED", bookingStatus());
        Trips.answerFirst();

        riderRow(screen).findViewById(R.id.tvDroppedOff).performClick();
        waitFor(() -> "Diego gracias por viajara en RUTAMIGO. No te olvides de calificar a tus companeros de viaje"
                .equals(shownMessage()));
        Trips.answerFirst();
        assertTakenHome(screen);
        assertEquals(home.getString(R.string.title_my_transactions),
                ((TextView) home.findViewById(R.id.tvActionBarTitle)).getText().toString());
        assertEquals("DROPPED", bookingStatus());
        assertEquals("COMPLETED", rideStatus(ride));
    }

    @Test
    public void riderAndDriverCancelDuringTheTrip() {
        OnRideStatusActivity riderSide = riderScreen();
        riderSide.findViewById(R.id.tvCancelRideRider).performClick();
        assertEquals("Are you sure you want to cancel request?", shownMessage());
        Trips.answerFirst();
        waitFor(riderSide::isFinishing);
        assertTakenHome(riderSide);
        assertEquals("CANCELLED", bookingStatus());
        trips.closeAll();

        prefs().clearSession();
        int n = server.users().size();
        booking = trips.book(ride, driver, Trips.named(registerUser("trip" + n + "x@example.com", "630" + n + "03"),
                "Ximena", "Ruiz", "F"));
        OnRideStatusActivity driverSide = driverScreen();
        driverSide.findViewById(R.id.tvCancelRideDriver).performClick();
        assertEquals(driverSide.getString(R.string.msg_cancel_ride), shownMessage());
        Trips.answerFirst();
        waitFor(driverSide::isFinishing);
        assertTakenHome(driverSide);
        assertEquals("CANCELLED", rideStatus(ride));
    }

    @Test
    public void opensNavigationToTheRidersPickup() {
        OnRideStatusActivity screen = driverScreen();
        moveTo(8.99, -79.51);
        riderRow(screen).findViewById(R.id.ivRoute).performClick();
        Intent maps = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?saddr=8.99,-79.51&daddr=" + booking.setting.pickupLatitude
                + "," + booking.setting.pickupLongitude, maps.getDataString());
    }

    @Test
    public void riderIsTakenOutOfTheTripByPushes() {
        OnRideStatusActivity screen = riderScreen();
        trips.mark(ride, booking, driver, "P");
        Trips.push(trips.lastNotification(rider));
        assertEquals("Diego Vargas has picked you up", shownMessage());
        assertEquals(View.GONE, screen.findViewById(R.id.tvCancelRideRider).getVisibility());
        trips.mark(ride, booking, driver, "D");
        Trips.push(trips.lastNotification(rider));
        assertTakenHome(screen);
        trips.closeAll();

        prefs().clearSession();
        Backend.Ride second = trips.offer(driver);
        booking = trips.book(second, driver, rider);
        trips.start(second, driver);
        screen = riderScreen();
        trips.call(driver, "driverCancelRide", "rideId", "" + second.id);
        Trips.push(trips.lastNotification(rider));
        assertEquals(screen.getString(R.string.canceled_trip_by_driver), ShadowToast.getTextOfLatestToast());
        assertTakenHome(screen);
    }
}
