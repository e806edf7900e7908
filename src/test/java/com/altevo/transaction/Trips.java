package com.altevo.transaction;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.altevo.fcm.BoteFirebaseMessagingService;
import com.altevo.stubserver.Backend;
import com.altevo.stubserver.StubServer;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonElement;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rides, bookings and trips set up on the stand-in server the way the users' other screens would
 * (each user with their own session), the pushes the server's notifications become, and the
 * screens a test opens (destroyed at the end, which stops their live-tracking tasks).
 */
class Trips {

    static final double PICKUP_LAT = 8.9824, PICKUP_LNG = -79.5199;
    static final double DROP_LAT = 9.0100, DROP_LNG = -79.4900;

    private final StubServer server;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    Trips(StubServer server) {
        this.server = server;
    }

    static Map<String, String> params(String... keysAndValues) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return p;
    }

    /** A signed-in user's session cookie. */
    String session(Backend.User user) {
        return server.backend().handle("j_spring_security_check",
                params("j_username", user.email, "j_password", user.password), null).setCookie;
    }

    Backend.Reply call(Backend.User user, String endpoint, String... keysAndValues) {
        return server.backend().handle(endpoint, params(keysAndValues), session(user));
    }

    /** The user with a name and gender, as after completing the profile. */
    static Backend.User named(Backend.User user, String first, String last, String gender) {
        user.firstName = first;
        user.lastName = last;
        user.gender = gender;
        return user;
    }

    /** The driver offers a ride from the pickup to the drop-off point for 2.50 a seat. */
    Backend.Ride offer(Backend.User driver) {
        call(driver, "addUpdateRideSetting", "rideType", "O", "seats", "3",
                "pickupAddress", "Via Espana", "dropoffAddress", "Albrook Mall",
                "pickupLatitude", "" + PICKUP_LAT, "pickupLongitude", "" + PICKUP_LNG,
                "dropoffLatitude", "" + DROP_LAT, "dropoffLongitude", "" + DROP_LNG,
                "leavingDate", LocalDate.now().toString(), "leavingTime", "12:00:00", "flexiblityTime", "30",
                "mapPoint[0]", "Via Espana%%" + PICKUP_LAT + "%%" + PICKUP_LNG + "%%0%%0%%0",
                "mapPoint[1]", "Albrook Mall%%" + DROP_LAT + "%%" + DROP_LNG + "%%4100%%6%%2.5");
        List<Backend.Ride> rides = server.rides();
        return rides.get(rides.size() - 1);
    }

    /** The rider asks for the same trip: the booking that looks for a ride. */
    Backend.Booking request(Backend.User rider) {
        call(rider, "addUpdateRideSetting", "rideType", "R", "seats", "1",
                "pickupAddress", "Via Espana 10", "dropoffAddress", "Albrook",
                "pickupLatitude", "" + (PICKUP_LAT + 0.001), "pickupLongitude", "" + PICKUP_LNG,
                "dropoffLatitude", "" + DROP_LAT, "dropoffLongitude", "" + (DROP_LNG + 0.001),
                "leavingDate", LocalDate.now().toString(), "leavingTime", "12:10:00", "flexiblityTime", "30");
        List<Backend.Booking> bookings = server.bookings();
        return bookings.get(bookings.size() - 1);
    }

    /** The rider requests a seat on the ride and the driver accepts. */
    Backend.Booking book(Backend.Ride ride, Backend.User driver, Backend.User rider) {
        Backend.Booking booking = request(rider);
        call(rider, "requestRide", "rideId", "" + ride.id, "rideRiderId", "" + booking.id, "deviceId", "other-device");
        call(driver, "acceptDeclineRequest", "rideId", "" + ride.id, "rideRiderId", "" + booking.id,
                "status", "A", "pushNotificationId", "0");
        return booking;
    }

    void start(Backend.Ride ride, Backend.User driver) {
        call(driver, "startRide", "rideId", "" + ride.id, "driverLatitude", "0", "driverLongitude", "0");
    }

    /** The driver marks the rider picked up ("P") or dropped off ("D"). */
    void mark(Backend.Ride ride, Backend.Booking booking, Backend.User driver, String status) {
        call(driver, "updateRideStatus", "rideId", "" + ride.id, "rideRiderId", "" + booking.id,
                "riderId", "" + booking.riderId, "status", status, "latitude", "9.0", "longitude", "-79.5",
                "distance", "0");
    }

    /** The driver picks the rider up and drops them off. */
    void carry(Backend.Ride ride, Backend.Booking booking, Backend.User driver) {
        mark(ride, booking, driver, "P");
        mark(ride, booking, driver, "D");
    }

    /** The last notification the server made for the user. */
    Backend.Notification lastNotification(Backend.User user) {
        Backend.Notification last = null;
        for (Backend.Notification n : server.notifications()) {
            if (n.userId == user.id) {
                last = n;
            }
        }
        return last;
    }

    /** Delivers the notification as the push the app's messaging service receives. */
    static void push(Backend.Notification n) {
        Bundle data = new Bundle();
        for (Map.Entry<String, JsonElement> e : n.payload.entrySet()) {
            data.putString(e.getKey(), e.getValue().getAsString());
        }
        data.putString("pushNotificationId", "" + n.id);
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtras(data);
        Robolectric.buildService(BoteFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen the activity started last, as Android would. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
            opened.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Home after signing in through the login screen and the launcher. */
    <T extends Activity> T home(Activity login) {
        return open(open(login));
    }

    void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) {
                opened.get(i).destroy();
            }
        }
        opened.clear();
    }

    /** Row i of a list as the list shows it. */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** Taps the positive button of the dialog showing. */
    static void answerFirst() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
