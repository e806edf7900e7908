/*
 * Base for the Home tests on top of AppTestCase. It grants fine location before each test, and
 * rideWithRider builds today's ride between a driver and a rider by calling the backend in a fixed
 * order: offer, matching request setting, request and optional accept.
 */
package com.altevo.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.altevo.AppTestCase;
import com.altevo.stubserver.Backend;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

/** What the Home tests share: location allowed, a ride of today with a rider. */
abstract class HomeScreens extends AppTestCase {

    /** Location is allowed, as on a phone where the user agreed before (else Home asks first). */
    @Before
    public void freshDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The driver offers a ride of today, the rider asks for the same trip and requests it; with
     * accept the driver accepts. Returns {rideId, rideRiderId}.
     */
    static int[] rideWithRider(Backend.User driver, Backend.User rider, boolean accept) {
        // The trip is a flat list of alternating keys and values, shared by the offer and the
        // request so both describe the same route, date and time.
        String[] trip = {"pickupAddress", "Via Espana", "pickupLatitude", "8.98", "pickupLongitude", "-79.52",
                "dropoffAddress", "Albrook Mall", "dropoffLatitude", "8.97", "dropoffLongitude", "-79.55",
                "leavingDate", LocalDate.now().toString(), "leavingTime", "23:30:00", "seats", "1"};
        call(driver, "addUpdateRideSetting", concat(trip, "rideType", "O"));
        // Takes the last ride on the server as the one just created, which holds as long as no
        // other ride is added between these calls.
        int rideId = server.rides().get(server.rides().size() - 1).id;
        // The same trip with type "R" creates the rider's booking, and the last booking on the
        // server is taken as its id.
        call(rider, "addUpdateRideSetting", concat(trip, "rideType", "R"));
        int bookingId = server.bookings().get(server.bookings().size() - 1).id;
        // The request links the booking to the ride; acceptance sends status "A" for that pair.
        call(rider, "requestRide", "rideId", "" + rideId, "rideRiderId", "" + bookingId);
        if (accept) {
            call(driver, "acceptDeclineRequest", "rideId", "" + rideId, "rideRiderId", "" + bookingId, "status", "A");
        }
        return new int[]{rideId, bookingId};
    }

    /**
     * Returns a new array holding a's items followed by b's, so the shared trip array is left
     * unchanged for the second call.
     */
    private static String[] concat(String[] a, String... b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
