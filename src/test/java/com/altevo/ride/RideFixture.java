package com.altevo.ride;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.altevo.AppTestCase;
import com.altevo.fcm.BoteFirebaseMessagingService;
import com.altevo.home.HomeActivity;
import com.altevo.stubserver.Backend;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rides and requests set up on the stand-in server for the request and ride tests: people with a
 * name, an offer and a request on the same route (each test its own latitude, so tests don't match
 * each other's rides), pushes delivered through the app's messaging service, list rows and alert
 * buttons.
 */
public abstract class RideFixture extends AppTestCase {

    /** A user with a name (and a car when a plate is given), phone verified. */
    protected static Backend.User person(String email, String phone, String firstName, String plate) {
        Backend.User u = registerUser(email, phone);
        u.firstName = firstName;
        u.lastName = "Test";
        u.gender = "F";
        if (plate != null) {
            u.vehicle = new Backend.Vehicle();
            u.vehicle.model = "Corolla";
            u.vehicle.plateNumber = plate;
        }
        return u;
    }

    /** Calls the server as the user (own session), e.g. call(u, "requestRide", "rideId", "3"). */
    protected static Backend.Reply call(Backend.User u, String endpoint, String... keyValues) {
        Map<String, String> login = new HashMap<>();
        login.put("j_username", u.email);
        login.put("j_password", u.password);
        String cookie = server.backend().handle("j_spring_security_check", login, null).setCookie;
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.put(keyValues[i], keyValues[i + 1]);
        }
        return server.backend().handle(endpoint, p, cookie);
    }

    private static void rideSetting(Backend.User u, String type, double lat, String seats) {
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
        call(rider, "requestRide", "rideId", "" + ride.id, "rideRiderId", "" + booking.id);
        call(driver, "acceptDeclineRequest", "rideId", "" + ride.id, "rideRiderId", "" + booking.id, "status", "A");
    }

    protected static Backend.Ride ride(int id) {
        return server.rides().stream().filter(r -> r.id == id).findFirst().get();
    }

    protected static Backend.Booking booking(int id) {
        return server.bookings().stream().filter(b -> b.id == id).findFirst().get();
    }

    /** The rider's last request to join a ride. */
    protected static Backend.RideRequest requestOf(Backend.Booking booking) {
        Backend.RideRequest found = null;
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
            if (n.userId == to.id && n.type.equals(type)) {
                found = n;
            }
        }
        return found;
    }

    /**
     * Delivers the push to the app's messaging service and taps the notification it posts (read
     * at once: Home screens left open by earlier tests reload on the push and clear notifications).
     */
    protected static HomeActivity tapPush(Backend.Notification n) {
        Bundle data = new Bundle();
        for (Map.Entry<String, JsonElement> e : n.payload.entrySet()) {
            data.putString(e.getKey(), e.getValue().getAsString());
        }
        data.putString("pushNotificationId", "" + n.id);
        Robolectric.buildService(BoteFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(n.id);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
    }

    /** Signs the user in and opens Home as the app does after login. */
    protected static HomeActivity home(Backend.User user) {
        return follow(follow(signIn(user)));
    }

    /** The row view the list shows at that position once laid out. */
    protected static View row(ListView list, int position) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getChildCount() > position;
        });
        return list.getChildAt(position);
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE/NEGATIVE) of the alert showing. */
    protected static void tapAlert(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tapOk() {
        tapAlert(DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits for the alert with this message. */
    protected static void waitForMessage(String message) {
        waitFor(() -> message.equals(shownMessage()));
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
