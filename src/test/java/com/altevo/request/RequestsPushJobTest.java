package com.altevo.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.altevo.home.HomeActivity;
import com.altevo.panama.R;
import com.altevo.ride.RideFixture;
import com.altevo.stubserver.Backend;

import org.junit.Test;

/** Jobs 35-37: acting on "match found", "new ride request" and "request accepted" pushes. */
public class RequestsPushJobTest extends RideFixture {

    private static DialogFragment dialog(HomeActivity home, String tag) {
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(DialogFragment dialog, int id) {
        return text(dialog.getDialog().getWindow().getDecorView(), id);
    }

    @Test
    public void sendsRequestFromMatchFoundPush() {
        Backend.User rider = person("push35r@example.com", "63500001", "Rita", null);
        Backend.Booking booking = request(rider, 11.0);
        Backend.User driver = person("push35d@example.com", "63500002", "Dario", "PA-35");
        Backend.Ride ride = offer(driver, 11.0);

        signIn(rider);
        HomeActivity home = open(push(lastPush(rider, "9")));
        DialogFragment found = dialog(home, "New Match Found Dialog");
        assertEquals("Dario Test", text(found, R.id.tvName));
        assertEquals("$3.50", text(found, R.id.tvEstimatedCost));
        assertEquals("Corolla (PA-35)", text(found, R.id.tvVehicleModel));
        found.getDialog().findViewById(R.id.flSendRequest).performClick();
        waitForMessage("Your request has been sent to the driver");
        tapOk();

        assertNull(found.getDialog());
        assertEquals(ride.id, requestOf(booking).rideId);
        assertEquals("PENDING", requestOf(booking).status);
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
        assertEquals("Rosa Test(1 seats)", text(asked, R.id.tvName));
        assertEquals("Plaza 11.2", text(asked, R.id.tvPickupLocation));
        asked.getDialog().findViewById(R.id.flAcceptRide).performClick();
        waitForMessage("Request accepted");
        tapOk();

        assertNull(asked.getDialog());
        assertEquals("ACCEPTED", requestOf(booking).status);
        assertEquals(1, ride(ride.id).occupiedSeats);
        assertTrue(lastPush(driver, "1").viewed);
    }

    @Test
    public void showsAcceptedRequestAndCallsDriver() {
        Backend.User rider = person("push37r@example.com", "63700001", "Raquel", null);
        Backend.Booking booking = request(rider, 11.4);
        Backend.User driver = person("push37d@example.com", "63700002", "Dora", "PA-37");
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
        call(rider, "riderCancelRide", "rideRiderId", "" + booking.id);

        signIn(driver);
        DialogFragment asked = dialog(open(push(lastPush(driver, "1"))), "New Ride Request Dialog");
        asked.getDialog().findViewById(R.id.flAcceptRide).performClick();
        waitForMessage("This request is no longer pending");
        tapOk();

        assertNull(asked.getDialog());
        assertEquals(0, ride(ride.id).occupiedSeats);
    }
}
