package com.altevo.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.altevo.AppTestCase;
import com.altevo.StartActivity;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/** What the Home tests share: users with a full profile, a ride of today with a rider, Home opened. */
abstract class HomeScreens extends AppTestCase {

    /** Location is allowed, as on a phone where the user agreed before (else Home asks first). */
    @Before
    public void freshDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A registered user whose profile, photo and ID card are complete. */
    static Backend.User completeUser(String email, String phone, String firstName) {
        Backend.User user = registerUser(email, phone);
        user.firstName = firstName;
        user.lastName = "Test";
        user.profilePic = firstName + ".png";
        user.idCard = firstName + "_id.png";
        return user;
    }

    /** Signs the user in and follows the app from the login to Home (login → StartActivity → Home). */
    static HomeActivity openHome(Backend.User user) {
        StartActivity start = follow(signIn(user));
        HomeActivity home = follow(start);
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        return home;
    }

    /** The server's session cookie for the user, to set up state as another device would. */
    static String session(Backend.User user) {
        Map<String, String> p = new HashMap<>();
        p.put("j_username", user.email);
        p.put("j_password", user.password);
        return server.backend().handle("j_spring_security_check", p, null).setCookie.split(";")[0];
    }

    static Backend.Reply call(String endpoint, String cookie, String... keysAndValues) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Backend.Reply reply = server.backend().handle(endpoint, p, cookie);
        assertEquals(200, reply.status);
        return reply;
    }

    /**
     * The driver offers a ride of today, the rider asks for the same trip and requests it; with
     * accept the driver accepts. Returns {rideId, rideRiderId}.
     */
    static int[] rideWithRider(Backend.User driver, Backend.User rider, boolean accept) {
        String driverCookie = session(driver);
        String riderCookie = session(rider);
        String[] trip = {"pickupAddress", "Via Espana", "pickupLatitude", "8.98", "pickupLongitude", "-79.52",
                "dropoffAddress", "Albrook Mall", "dropoffLatitude", "8.97", "dropoffLongitude", "-79.55",
                "leavingDate", LocalDate.now().toString(), "leavingTime", "23:30:00", "seats", "1"};
        call("addUpdateRideSetting", driverCookie, concat(trip, "rideType", "O"));
        int rideId = server.rides().get(server.rides().size() - 1).id;
        call("addUpdateRideSetting", riderCookie, concat(trip, "rideType", "R"));
        int bookingId = server.bookings().get(server.bookings().size() - 1).id;
        call("requestRide", riderCookie, "rideId", "" + rideId, "rideRiderId", "" + bookingId);
        if (accept) {
            call("acceptDeclineRequest", driverCookie, "rideId", "" + rideId, "rideRiderId", "" + bookingId, "status", "A");
        }
        return new int[]{rideId, bookingId};
    }

    private static String[] concat(String[] a, String... b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Taps the positive button of the alert showing. */
    static void tapOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
