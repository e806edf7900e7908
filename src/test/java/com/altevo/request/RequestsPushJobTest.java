/*
 * Tests what happens when the user taps a notification. Each test seeds people, bookings and rides
 * on the stub server, signs one user in, and builds a Notification with push, either from the
 * server's last push for that user or from explicit key/value pairs. open launches its content
 * intent into HomeActivity. The notificationId decides which dialog Home shows: 9 the match-found
 * dialog, 1 the new-request dialog, 2 the accepted dialog. Each dialog is found by its tag and
 * read through its own window. The button clicked in the dialog then acts on the server, and the
 * test checks the stored status and the follow-up pushes.
 */
package com.altevo.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.altevo.BoteApp;
import com.altevo.dialog.RideAcceptedDialog;
import com.altevo.home.HomeActivity;
import com.altevo.net.SocketManager;
import com.altevo.panama.R;
import com.altevo.ride.RideFixture;
import com.altevo.stubserver.Backend;
import com.altevo.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 35-37: acting on "match found", "new ride request" and "request accepted" pushes. */
public class RequestsPushJobTest extends RideFixture {

    private static DialogFragment dialog(HomeActivity home, String tag) {
        // The cast returns null when no fragment has the tag, and the caller's next call then
        // fails.
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(DialogFragment dialog, int id) {
        // A dialog's views live in its own window, not in the activity's hierarchy, so text is
        // read from the dialog's decor view.
        return text(dialog.getDialog().getWindow().getDecorView(), id);
    }

    /** As in the new process the system restores a screen into: the classes' static fields start empty. */
    private static void newProcess(Class<?>... types) throws IllegalAccessException {
        for (Class<?> type : types) {
            for (Field field : type.getDeclaredFields()) {
                // Only static non-final fields are set to null, which imitates the empty statics
                // of a freshly started process.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    @Test
    public void sendsRequestFromMatchFoundPush() {
        Backend.User rider = person("push35r@example.com", "63500001", "Rita", null);
        Backend.Booking booking = request(rider, 11.0);
        Backend.User driver = person("push35d@example.com", "63500002", "Dario", "PA-35");
        Backend.Ride ride = offer(driver, 11.0);

        signIn(rider);
        // lastPush with 9 is the match-found push the server sent the rider for the driver's
        // offer.
        HomeActivity home = open(push(lastPush(rider, "9")));
        DialogFragment found = dialog(home, "New Match Found Dialog");
        assertEquals("Dario Test", text(found, R.id.tvName));
        assertEquals("$3.50", text(found, R.id.tvEstimatedCost));
        assertEquals("Corolla (PA-35)", text(found, R.id.tvVehicleModel));
        found.getDialog().findViewById(R.id.flSendRequest).performClick();
        waitForMessage("Your request has been sent to the driver");
        tapOk();

        // getDialog is null once the fragment's dialog has been dismissed after the confirmation.
        assertNull(found.getDialog());
        assertEquals(ride.id, requestOf(booking).rideId);
        assertEquals("PENDING", requestOf(booking).status);
        // Acting on a push marks it viewed, and the driver gets a type 1 push naming the rider.
        assertTrue(lastPush(rider, "9").viewed);
        assertEquals("New ride request from Rita Test", lastPush(driver, "1").payload.get("message").getAsString());
    }

    @Test
    public void acceptsRideRequestFromPush() {
        Backend.User rider = person("push36r@example.com", "63600001", "Rosa", null);
        Backend.Booking booking = request(rider, 11.2);
        Backend.User driver = person("push36d@example.com", "63600002", "Diego", "PA-36");
        Backend.Ride ride = offer(driver, 11.2);
        call(rider, "requestRide", "rideId", "" + ride.id, "rideRiderId", "" + booking.id);

        signIn(driver);
        HomeActivity home = open(push(lastPush(driver, "1")));
        DialogFragment asked = dialog(home, "New Ride Request Dialog");
        // The seat count follows the name with no space before the parenthesis.
        assertEquals("Rosa Test(1 seats)", text(asked, R.id.tvName));
        assertEquals("Plaza 11.2", text(asked, R.id.tvPickupLocation));
        asked.getDialog().findViewById(R.id.flAcceptRide).performClick();
        waitForMessage("Request accepted");
        tapOk();

        assertNull(asked.getDialog());
        assertEquals("ACCEPTED", requestOf(booking).status);
        // Accepting one rider takes one seat of the ride.
        assertEquals(1, ride(ride.id).occupiedSeats);
        assertTrue(lastPush(driver, "1").viewed);
    }

    @Test
    public void showsAcceptedRequestAndCallsDriver() {
        Backend.User rider = person("push37r@example.com", "63700001", "Raquel", null);
        Backend.Booking booking = request(rider, 11.4);
        Backend.User driver = person("push37d@example.com", "63700002", "Dora", "PA-37");
        // book completes the request and its acceptance in one step, which leaves a type 2 push
        // for the rider.
        book(rider, booking, driver, offer(driver, 11.4));

        signIn(rider);
        HomeActivity home = open(push(lastPush(rider, "2")));
        DialogFragment accepted = dialog(home, "Accepted Request Dialog");
        assertEquals("Dora Test", text(accepted, R.id.tvName));
        assertEquals("Corolla (PA-37)", text(accepted, R.id.tvVehicleModel));
        assertEquals("Mall 11.4", text(accepted, R.id.tvDropOffLocation));
        accepted.getDialog().findViewById(R.id.imgCall).performClick();

        Intent dial = nextStarted(home);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent uses the driver's stored number prefixed with +507.
        assertEquals("tel:+50763700002", dial.getDataString());
    }

    @Test
    public void closesMatchDialogWhenRideAlreadyRequested() {
        Backend.User rider = person("push38r@example.com", "63800001", "Rut", null);
        Backend.Booking booking = request(rider, 11.6);
        Backend.User driver = person("push38d@example.com", "63800002", "Dani", "PA-38");
        Backend.Ride ride = offer(driver, 11.6);
        call(rider, "requestRide", "rideId", "" + ride.id, "rideRiderId", "" + booking.id);

        signIn(rider);
        DialogFragment found = dialog(open(push(lastPush(rider, "9"))), "New Match Found Dialog");
        found.getDialog().findViewById(R.id.flSendRequest).performClick();
        // The server refuses a second request for the same ride. The dialog closes anyway, and
        // only the first request exists.
        waitForMessage("You have already requested this ride");
        tapOk();

        assertNull(found.getDialog());
        assertEquals(1, server.backend().requests().stream().filter(q -> q.bookingId == booking.id).count());
    }

    @Test
    public void closesRequestDialogWhenRequestNoLongerPending() {
        Backend.User rider = person("push39r@example.com", "63900001", "Reina", null);
        Backend.Booking booking = request(rider, 11.8);
        Backend.User driver = person("push39d@example.com", "63900002", "Duna", "PA-39");
        Backend.Ride ride = offer(driver, 11.8);
        call(rider, "requestRide", "rideId", "" + ride.id, "rideRiderId", "" + booking.id);
        // The rider cancels before the driver acts, so the driver's push points at a request that
        // is no longer pending.
        call(rider, "riderCancelRide", "rideRiderId", "" + booking.id);

        signIn(driver);
        DialogFragment asked = dialog(open(push(lastPush(driver, "1"))), "New Ride Request Dialog");
        asked.getDialog().findViewById(R.id.flAcceptRide).performClick();
        waitForMessage("This request is no longer pending");
        tapOk();

        assertNull(asked.getDialog());
        // A refused accept leaves the seat count unchanged.
        assertEquals(0, ride(ride.id).occupiedSeats);
    }

    @Test
    public void showsRideDialogsOfUsersWithNoRatingsYet() {
        signIn(person("push40@example.com", "63550001", "Rafa", null));
        // Pushes built from bare key/value pairs with a blank rating, for people who exist nowhere
        // on the server. Every dialog must still open and show the name.
        Notification request = push("notificationId", "1", "pushNotificationId", "4001", "message", "Request",
                "name", "Nina", "seats", "1", "rating", "");
        Notification match = push("notificationId", "9", "pushNotificationId", "4002", "message", "Match",
                "driverName", "Nico", "rating", "");
        Notification accepted = push("notificationId", "2", "pushNotificationId", "4003", "message", "Accepted",
                "name", "Noa", "rating", "");

        assertEquals("Nina(1 seats)", text(dialog(open(request), "New Ride Request Dialog"), R.id.tvName));
        assertEquals("Nico", text(dialog(open(match), "New Match Found Dialog"), R.id.tvName));
        assertEquals("Noa", text(dialog(open(accepted), "Accepted Request Dialog"), R.id.tvName));
    }

    @Test
    public void callsTheDriverNumberSentUnderItsDriverKey() {
        signIn(person("push41@example.com", "63560001", "Rut", null));

        // The number arrives only under driverContactNumber, and the call button must use it as
        // given.
        HomeActivity home = open(push("notificationId", "2", "pushNotificationId", "4101", "message", "Accepted",
                "name", "Dora", "driverContactNumber", "+50763560002"));
        dialog(home, "Accepted Request Dialog").getDialog().findViewById(R.id.imgCall).performClick();

        assertEquals("tel:+50763560002", nextStarted(home).getDataString());
    }

    @Test
    public void tracksFromAnAcceptedDialogRestoredInANewProcess() throws IllegalAccessException {
        signIn(person("push42@example.com", "63570001", "Rebeca", null));
        Notification accepted = push("notificationId", "2", "pushNotificationId", "4201", "message", "Accepted",
                "rideId", "0", "name", "Noa");
        // tapped while Home is open; the system later restores Home in a new process
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.newIntent(shadowOf(accepted.contentIntent).getSavedIntent());
        Bundle saved = new Bundle();
        home.pause().stop().saveInstanceState(saved);
        // Only RideAcceptedDialog's statics are cleared before Home is rebuilt from the bundle.
        newProcess(RideAcceptedDialog.class);
        HomeActivity restored = Robolectric.buildActivity(HomeActivity.class).setup(saved).get();

        dialog(restored, "Accepted Request Dialog").getDialog().findViewById(R.id.flTrackRide).performClick();
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        // Tracking first stores the ride id from the push in the preferences, before the server
        // has answered.
        assertEquals("0", prefs.getString("ride_id"));
        // the server knows no such ride, and Home forgets it
        waitFor(() -> prefs.getString("ride_id").isEmpty());
    }

    @Test
    public void tracksAgainAfterAReplyItCannotRead() throws IOException {
        Backend.User rider = person("push43r@example.com", "63580001", "Rina", null);
        Backend.Booking booking = request(rider, 12.0);
        Backend.User driver = person("push43d@example.com", "63580002", "Dalia", "PA-43");
        Backend.Ride ride = offer(driver, 12.0);
        call(driver, "startRide", "rideId", "" + ride.id);
        call(rider, "requestRide", "rideId", "" + ride.id, "rideRiderId", "" + booking.id);

        // Port 0 lets the system pick a free port on the loopback interface. Closing the socket at
        // the end of the try makes accept throw, which ends the thread.
        try (ServerSocket tracking = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // a tracking server that answers every message with JSON that has no type
            AtomicInteger connections = new AtomicInteger();
            Thread answering = new Thread(() -> {
                try {
                    while (true) {
                        Socket c = tracking.accept();
                        connections.incrementAndGet();
                        // Each connection has one read of up to 1024 bytes and one reply, and the
                        // socket is left open.
                        c.getInputStream().read(new byte[1024]);
                        c.getOutputStream().write("{\"message\":\"Unknown ride\"}".getBytes());
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            });
            // A daemon thread cannot keep the JVM alive if the loop is still blocked in accept.
            answering.setDaemon(true);
            answering.start();
            // The current tracking connection is dropped so the next connection goes to the new
            // port.
            SocketManager.disconnect();
            SocketManager.serverPort = tracking.getLocalPort();

            signIn(driver);
            DialogFragment asked = dialog(open(push(lastPush(driver, "1"))), "New Ride Request Dialog");
            asked.getDialog().findViewById(R.id.flAcceptRide).performClick();
            waitForMessage("Request accepted");
            tapOk();

            // Two or more connections show the client reconnected after it received a reply it
            // could not read.
            waitFor(() -> connections.get() >= 2);
            // tracking ends once nothing listens where it connects next
            SocketManager.serverPort = 1;
            // The test stays open for one more second so that connection attempts to port 1 happen
            // while this test still runs.
            long until = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > until);
        }
    }
}
