/*
 * Drives the trip screen for both sides of a started ride. startedRide grants fine location and
 * sets up a driver, a rider, one accepted booking and a started ride. driverScreen stores the ride
 * id and type in preferences. riderScreen delivers the server's start push instead. Both rely on
 * Home starting the trip screen by itself, which tripScreen waits for and then opens. moveTo
 * reports positions, and the clock field makes each fix ten seconds later than the previous one.
 * Tests that switch users in one method close every screen and clear the session first, because
 * the next sign-in reuses the same preferences.
 */
package com.altevo.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;

import com.altevo.BoteApp;
import com.altevo.home.HomeActivity;
import com.altevo.home.OnRideStatusActivity;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;
import com.altevo.utils.SharedPreferencesHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The trip screen (OnRideStatusActivity), reached from Home with a started ride. */
public class TripJobTest extends Trips {

    private Backend.User driver, rider;
    private Backend.Ride ride;
    private Backend.Booking booking;
    /**
     * Starts at wall time and grows 10,000 ms per fix, so fixes stay ordered; two moves report
     * start+10000 and then start+20000.
     */
    private long clock = System.currentTimeMillis();
    private HomeActivity home;

    @Before
    public void startedRide() {
        // Granted up front so the trip screen can take location fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        int n = server.users().size();
        driver = named(registerUser("trip" + n + "d@example.com", "610" + n + "01"), "Diego", "Vargas", "M");
        rider = named(registerUser("trip" + n + "r@example.com", "620" + n + "02"), "Rosa", "Mena", "F");
        ride = offer(driver);
        booking = book(ride, driver, rider);
        start(ride, driver);
    }

    private static SharedPreferencesHelper prefs() {
        return BoteApp.getInstance().getPrefs();
    }

    /** The driver signs in with the started ride stored, as starting it from the ride card does. */
    private OnRideStatusActivity driverScreen() {
        Activity login = signIn(driver);
        // Stored after sign-in but before Home opens, so Home finds a started ride. "O" is the
        // rideType the offer was posted with.
        prefs().putString("ride_id", "" + ride.id);
        prefs().putString("ride_type", "O");
        return tripScreen(login);
    }

    /** The rider signs in and gets the server's "ride started" push. */
    private OnRideStatusActivity riderScreen() {
        Activity login = signIn(rider);
        // The rider's last notification is the one created when setup started the ride.
        push(lastNotification(rider));
        return tripScreen(login);
    }

    private OnRideStatusActivity tripScreen(Activity login) {
        home = home(login);
        // Home starts the trip screen on its own once it loads, so the started intent is awaited
        // before opening it.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return open(home);
    }

    /** The device reports a position. */
    private void moveTo(double lat, double lng) {
        // The compound assignment advances the clock before its value is passed, so no two fixes
        // share a time.
        reportLocation(lat, lng, clock += 10000);
    }

    private static List<LatLng> markers(OnRideStatusActivity screen) {
        List<LatLng> points = new ArrayList<>();
        for (Marker marker : map(screen).getMarkers()) {
            points.add(marker.getPosition());
        }
        return points;
    }

    private static View riderRow(Activity screen) {
        // The first child of the rider list; every test here has one live booking on the ride.
        return ((LinearLayout) screen.findViewById(R.id.llRider)).getChildAt(0);
    }

    /** The screen ended the trip: stored ride cleared and Home opened. */
    private static void assertTakenHome(Activity screen) {
        assertTrue(screen.isFinishing());
        // An empty "ride_id" shows the stored ride was cleared.
        assertEquals("", prefs().getString("ride_id"));
        assertEquals(HomeActivity.class.getName(), nextScreen(screen));
    }

    @Test
    public void driversPositionReachesTheRidersMap() {
        OnRideStatusActivity driverSide = driverScreen();
        moveTo(8.99, -79.51);
        // The server keeps the driver's position as strings, so the fix is known to have been
        // sent. The driver's own map then holds the driver's marker and the rider's pickup.
        waitFor(() -> Arrays.equals(new String[]{"8.99", "-79.51"}, server.driverPosition("" + ride.id)));
        LatLng pickup = new LatLng(booking.setting.pickupLatitude, booking.setting.pickupLongitude);
        assertTrue(markers(driverSide).containsAll(Arrays.asList(new LatLng(8.99, -79.51), pickup)));
        // The driver's screens are destroyed and the session cleared before the rider signs in on
        // the same preferences.
        closeAll();

        prefs().clearSession();
        OnRideStatusActivity riderSide = riderScreen();
        assertEquals("Diego Vargas", text(riderSide, R.id.tvName));
        moveTo(8.983, -79.52);
        // The rider's map gains a marker at the driver's last sent position.
        waitFor(() -> markers(riderSide).contains(new LatLng(8.99, -79.51)));
    }

    @Test
    public void driverPicksUpAndDropsOffTheLastRider() {
        OnRideStatusActivity screen = driverScreen();
        moveTo(8.99, -79.51);
        riderRow(screen).findViewById(R.id.tvPickedUp).performClick();
        waitForMessage("Rosa Mena picked up");
        // The pick-up tap reaches the server, and the booking becomes PICKED.
        assertEquals("PICKED", booking(booking.id).status);
        tapOk();

        riderRow(screen).findViewById(R.id.tvDroppedOff).performClick();
        // Dropping off the only rider shows the closing message. Its OK ends the trip.
        waitForMessage("Diego gracias por viajara en RUTAMIGO. No te olvides de calificar a tus companeros de viaje");
        tapOk();
        assertTakenHome(screen);
        // After the trip, Home opens on My Transactions.
        assertEquals(home.getString(R.string.title_my_transactions), text(home, R.id.tvActionBarTitle));
        assertEquals("DROPPED", booking(booking.id).status);
        // With its only rider dropped off, the ride becomes COMPLETED.
        assertEquals("COMPLETED", ride(ride.id).status);
    }

    @Test
    public void riderAndDriverCancelDuringTheTrip() {
        OnRideStatusActivity riderSide = riderScreen();
        riderSide.findViewById(R.id.tvCancelRideRider).performClick();
        // The rider's cancel asks for confirmation first; OK sends it and the screen closes.
        assertEquals("Are you sure you want to cancel request?", shownMessage());
        tapOk();
        waitFor(riderSide::isFinishing);
        assertTakenHome(riderSide);
        assertEquals("CANCELLED", booking(booking.id).status);
        closeAll();

        prefs().clearSession();
        int n = server.users().size();
        // The rider's booking is now cancelled, so a new rider books before the driver's turn to
        // cancel.
        booking = book(ride, driver, named(registerUser("trip" + n + "x@example.com", "630" + n + "03"),
                "Ximena", "Ruiz", "F"));
        OnRideStatusActivity driverSide = driverScreen();
        driverSide.findViewById(R.id.tvCancelRideDriver).performClick();
        assertEquals(driverSide.getString(R.string.msg_cancel_ride), shownMessage());
        tapOk();
        waitFor(driverSide::isFinishing);
        assertTakenHome(driverSide);
        assertEquals("CANCELLED", ride(ride.id).status);
    }

    @Test
    public void opensNavigationToTheRidersPickup() {
        OnRideStatusActivity screen = driverScreen();
        moveTo(8.99, -79.51);
        riderRow(screen).findViewById(R.id.ivRoute).performClick();
        Intent maps = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The route starts at the driver's last fix and ends at the booking's pickup.
        assertEquals("http://maps.google.com/maps?saddr=8.99,-79.51&daddr=" + booking.setting.pickupLatitude
                + "," + booking.setting.pickupLongitude, maps.getDataString());
    }

    @Test
    public void driverNavigatesAndPicksUpBeforeTheFirstFix() {
        OnRideStatusActivity screen = driverScreen();
        riderRow(screen).findViewById(R.id.ivRoute).performClick();
        // With no fix yet, the start is empty but navigation still opens with the destination. The
        // pick-up below also works without a fix.
        assertEquals("http://maps.google.com/maps?saddr=&daddr=" + booking.setting.pickupLatitude + ","
                + booking.setting.pickupLongitude, shadowOf(screen).getNextStartedActivity().getDataString());

        riderRow(screen).findViewById(R.id.tvPickedUp).performClick();
        waitForMessage("Rosa Mena picked up");
        assertEquals("PICKED", booking(booking.id).status);
    }

    @Test
    public void riderGetsTheDriversPositionBeforeTheMap() {
        Activity login = signIn(rider);
        push(lastNotification(rider));
        home = home(login);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // Only created, so the screen has no map yet when the broadcast arrives.
        ActivityController<OnRideStatusActivity> trip = created(home, OnRideStatusActivity.class);
        OnRideStatusActivity screen = trip.get();
        // live tracking passes the driver's position on before the screen has its map
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(new Intent("broadcast_live_tracking")
                .putExtra("intent_tracking_data", "{\"ride_id\":\"" + ride.id + "\",\"latitude\":\"8.99\",\"longitude\":\"-79.51\"}"));
        // Runs the rest of the lifecycle after the early broadcast, then waits for the map to show
        // the position reported next.
        trip.start().resume().visible();
        moveTo(8.983, -79.52);
        waitFor(() -> markers(screen).contains(new LatLng(8.983, -79.52)));
    }

    @Test
    public void riderIsTakenOutOfTheTripByPushes() {
        OnRideStatusActivity screen = riderScreen();
        mark(ride, booking, driver, "P");
        // Each status the driver sets makes a push for the rider. The pick-up push shows a message
        // and hides the rider's cancel button.
        push(lastNotification(rider));
        assertEquals("Diego Vargas has picked you up", shownMessage());
        assertEquals(View.GONE, screen.findViewById(R.id.tvCancelRideRider).getVisibility());
        mark(ride, booking, driver, "D");
        // The drop-off push ends the trip for the rider.
        push(lastNotification(rider));
        assertTakenHome(screen);
        closeAll();

        prefs().clearSession();
        // A second ride for the same pair, because the first one is finished.
        Backend.Ride second = offer(driver);
        booking = book(second, driver, rider);
        start(second, driver);
        screen = riderScreen();
        call(driver, "driverCancelRide", "rideId", "" + second.id);
        // The driver's cancel push shows a toast and takes the rider home.
        push(lastNotification(rider));
        assertEquals(screen.getString(R.string.canceled_trip_by_driver), ShadowToast.getTextOfLatestToast());
        assertTakenHome(screen);
    }
}
