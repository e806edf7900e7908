/*
 * Shared base for the transaction tests. Static helpers post, as the acting user, the same server
 * calls the app makes. offer, request, book, start, mark and carry build up a ride's life step by
 * step. The creating helpers return the newest record on the server, so they assume nothing else
 * adds a ride or booking between the call and the read. Each instance records every activity
 * controller it opens. closeAll runs after each test and may also be called mid-test; it destroys
 * those screens newest first and empties the list.
 */
package com.altevo.transaction;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.altevo.AppTestCase;
import com.altevo.stubserver.Backend;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Rides, bookings and trips set up on the stand-in server the way the users' other screens would
 * (each user with their own session), and the screens a test opens (destroyed at the end, which
 * stops their live-tracking tasks).
 */
abstract class Trips extends AppTestCase {

    /**
     * Every offer and request is built around these points, so requests always lie near the
     * offers.
     */
    static final double PICKUP_LAT = 8.9824, PICKUP_LNG = -79.5199;
    static final double DROP_LAT = 9.0100, DROP_LNG = -79.4900;

    /**
     * Filled by open and created, emptied by closeAll.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The user with a name and gender, as after completing the profile. */
    static Backend.User named(Backend.User user, String first, String last, String gender) {
        // Sets fields on the user object without any server call.
        user.firstName = first;
        user.lastName = last;
        user.gender = gender;
        return user;
    }

    /** The driver offers a ride from the pickup to the drop-off point for 2.50 a seat. */
    static Backend.Ride offer(Backend.User driver) {
        // Leaves today, so the screens show the current date. The two map points repeat the pickup
        // and drop-off with extra fields joined by "%%".
        call(driver, "addUpdateRideSetting", "rideType", "O", "seats", "3",
                "pickupAddress", "Via Espana", "dropoffAddress", "Albrook Mall",
                "pickupLatitude", "" + PICKUP_LAT, "pickupLongitude", "" + PICKUP_LNG,
                "dropoffLatitude", "" + DROP_LAT, "dropoffLongitude", "" + DROP_LNG,
                "leavingDate", LocalDate.now().toString(), "leavingTime", "12:00:00", "flexiblityTime", "30",
                "mapPoint[0]", "Via Espana%%" + PICKUP_LAT + "%%" + PICKUP_LNG + "%%0%%0%%0",
                "mapPoint[1]", "Albrook Mall%%" + DROP_LAT + "%%" + DROP_LNG + "%%4100%%6%%2.5");
        List<Backend.Ride> rides = server.rides();
        // The last ride in the server's list is taken to be the one just posted.
        return rides.get(rides.size() - 1);
    }

    /** The rider asks for the same trip: the booking that looks for a ride. */
    static Backend.Booking request(Backend.User rider) {
        // Shifted 0.001 off the offer's pickup latitude and drop-off longitude and leaving ten
        // minutes later: near the offer without being identical to it.
        call(rider, "addUpdateRideSetting", "rideType", "R", "seats", "1",
                "pickupAddress", "Via Espana 10", "dropoffAddress", "Albrook",
                "pickupLatitude", "" + (PICKUP_LAT + 0.001), "pickupLongitude", "" + PICKUP_LNG,
                "dropoffLatitude", "" + DROP_LAT, "dropoffLongitude", "" + (DROP_LNG + 0.001),
                "leavingDate", LocalDate.now().toString(), "leavingTime", "12:10:00", "flexiblityTime", "30");
        List<Backend.Booking> bookings = server.bookings();
        return bookings.get(bookings.size() - 1);
    }

    /** The rider requests a seat on the ride and the driver accepts. */
    static Backend.Booking book(Backend.Ride ride, Backend.User driver, Backend.User rider) {
        Backend.Booking booking = request(rider);
        // The rider's request to join the ride comes first; the driver's acceptance completes the
        // booking.
        call(rider, "requestRide", "rideId", "" + ride.id, "rideRiderId", "" + booking.id, "deviceId", "other-device");
        call(driver, "acceptDeclineRequest", "rideId", "" + ride.id, "rideRiderId", "" + booking.id,
                "status", "A", "pushNotificationId", "0");
        return booking;
    }

    static void start(Backend.Ride ride, Backend.User driver) {
        // Reports no real position at start; later fixes come from the tests.
        call(driver, "startRide", "rideId", "" + ride.id, "driverLatitude", "0", "driverLongitude", "0");
    }

    /** The driver marks the rider picked up ("P") or dropped off ("D"). */
    static void mark(Backend.Ride ride, Backend.Booking booking, Backend.User driver, String status) {
        call(driver, "updateRideStatus", "rideId", "" + ride.id, "rideRiderId", "" + booking.id,
                "riderId", "" + booking.riderId, "status", status, "latitude", "9.0", "longitude", "-79.5",
                "distance", "0");
    }

    /** The driver picks the rider up and drops them off. */
    static void carry(Backend.Ride ride, Backend.Booking booking, Backend.User driver) {
        mark(ride, booking, driver, "P");
        mark(ride, booking, driver, "D");
    }

    /** The last notification the server made for the user. */
    static Backend.Notification lastNotification(Backend.User user) {
        // Keeps the last match while scanning, so it returns the user's newest notification in
        // list order, or null if the user has none.
        Backend.Notification last = null;
        for (Backend.Notification n : server.notifications()) {
            if (n.userId == user.id) {
                last = n;
            }
        }
        return last;
    }

    /** Opens the screen the activity started last, as Android would. */
    <T extends Activity> T open(Activity from) {
        // Launches the intent the activity started last and records the controller so closeAll
        // destroys it.
        ActivityController<T> controller = launch(shadowOf(from).getNextStartedActivity());
        opened.add(controller);
        return controller.get();
    }

    /** The screen the activity started last, only created (its map comes on the main looper). */
    <T extends Activity> ActivityController<T> created(Activity from, Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).create();
        opened.add(controller);
        return controller;
    }

    /** Home after signing in through the login screen and the launcher. */
    <T extends Activity> T home(Activity login) {
        // Login starts the launcher, and the launcher starts Home, so two hops are opened.
        return open(open(login));
    }

    @After
    public void closeAll() {
        // Walks backwards to destroy the newest screens first, skipping any screen already
        // destroyed.
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) {
                opened.get(i).destroy();
            }
        }
        // Clearing the list lets a test call this mid-way, open new screens, and leave them for
        // the run after the test.
        opened.clear();
    }
}
