/*
 * Helpers shared by the ride tests that build scenarios on the test server. person makes a named
 * user; rideSetting posts one route setting, which offer and request wrap; book chains an offer
 * and a request into a booked ride. offer and request read back the newest entry the server holds,
 * so they depend on each call appending exactly one item. requestOf and lastPush scan the server's
 * lists to the end, so the latest match wins.
 */
package com.altevo.ride;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.altevo.AppTestCase;
import com.altevo.stubserver.Backend;

import java.time.LocalDate;
import java.util.List;

/**
 * Rides and requests set up on the stand-in server for the request and ride tests: people with a
 * name, an offer and a request on the same route (each test its own latitude, so tests don't match
 * each other's rides), and the requests and notifications the server keeps.
 */
public abstract class RideFixture extends AppTestCase {

    /** A user with a name (and a car when a plate is given), phone verified. */
    protected static Backend.User person(String email, String phone, String firstName, String plate) {
        Backend.User u = registerUser(email, phone);
        u.firstName = firstName;
        // Every user shares the surname "Test", so full names on screen read as the first name
        // followed by "Test".
        u.lastName = "Test";
        u.gender = "F";
        // A null plate leaves the user without a vehicle.
        if (plate != null) {
            u.vehicle = new Backend.Vehicle();
            u.vehicle.model = "Corolla";
            u.vehicle.plateNumber = plate;
        }
        return u;
    }

    private static void rideSetting(Backend.User u, String type, double lat, String seats) {
        // Drop-off sits 0.04 north of pickup and the addresses embed the latitude, so lat 13.0
        // runs from "Plaza 13.0" to "Mall 13.0". Leaving today keeps the ride on today's lists,
        // and the last map point ends in the 3.50 price.
        call(u, "addUpdateRideSetting", "rideType", type,
                "pickupAddress", "Plaza " + lat, "pickupLatitude", "" + lat, "pickupLongitude", "-79.50",
                "dropoffAddress", "Mall " + lat, "dropoffLatitude", "" + (lat + 0.04), "dropoffLongitude", "-79.46",
                "leavingDate", LocalDate.now().toString(), "leavingTime", "18:00:00", "flexiblityTime", "30",
                "seats", seats, "genderPreference", "A",
                "mapPoint[0]", "Plaza " + lat + "%%" + lat + "%%-79.50%%0%%0%%0",
                "mapPoint[1]", "Mall " + lat + "%%" + (lat + 0.04) + "%%-79.46%%6000%%12%%3.50");
    }

    /** The driver offers 3 seats today at 18:00 from "Plaza <lat>" to "Mall <lat>" for $3.50. */
    protected static Backend.Ride offer(Backend.User driver, double lat) {
        rideSetting(driver, "O", lat, "3");
        List<Backend.Ride> rides = server.rides();
        // The newest ride is taken to be the one just posted; an empty list throws here.
        return rides.get(rides.size() - 1);
    }

    /** The rider looks for one seat on the same route. */
    protected static Backend.Booking request(Backend.User rider, double lat) {
        rideSetting(rider, "R", lat, "1");
        List<Backend.Booking> bookings = server.bookings();
        return bookings.get(bookings.size() - 1);
    }

    /** The rider sends the request and the driver accepts it: the rider is on the ride. */
    protected static void book(Backend.User rider, Backend.Booking booking, Backend.User driver, Backend.Ride ride) {
        // The rider's request alone is not enough; the driver's "A" acceptance is what puts the
        // rider on the ride.
        call(rider, "requestRide", "rideId", "" + ride.id, "rideRiderId", "" + booking.id);
        call(driver, "acceptDeclineRequest", "rideId", "" + ride.id, "rideRiderId", "" + booking.id, "status", "A");
    }

    /** The rider's last request to join a ride. */
    protected static Backend.RideRequest requestOf(Backend.Booking booking) {
        Backend.RideRequest found = null;
        // The loop does not stop at the first match, so the latest request for the booking wins;
        // the result is null when there is none.
        for (Backend.RideRequest q : server.backend().requests()) {
            if (q.bookingId == booking.id) {
                found = q;
            }
        }
        return found;
    }

    /** The last notification of that type the server sent the user. */
    protected static Backend.Notification lastPush(Backend.User to, String type) {
        Backend.Notification found = null;
        for (Backend.Notification n : server.notifications()) {
            // Matches both the recipient and the type, keeps the last match and returns null when
            // none is found.
            if (n.userId == to.id && n.type.equals(type)) {
                found = n;
            }
        }
        return found;
    }

    protected static Intent nextStarted(Activity activity) {
        // Robolectric removes the returned intent from its queue, so each call yields the next
        // started activity, or null.
        return shadowOf(activity).getNextStartedActivity();
    }
}
