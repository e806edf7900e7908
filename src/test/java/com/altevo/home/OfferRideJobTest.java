/*
 * Tests the Offer Ride flow. OfferRideActivity takes the pickup, meeting points, drop-off and
 * seats; Next opens OfferRideStepActivity with one fare row per leg. Publishing there, or
 * scheduling first, stores a ride on the stub backend, and offeredRide() finds it by the driver's
 * id. openOfferRide sets the driver field, and openFareStep chains the first screen into the fare
 * step. Further tests cover a small car with a failed address lookup, a retry after a failed send,
 * input checks and an expired session.
 */
package com.altevo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altevo.BoteApp;
import com.altevo.authentication.LoginActivity;
import com.altevo.network.ApiClient;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;

import org.junit.Test;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

public class OfferRideJobTest extends RideJobTestCase {

    /**
     * Set by openOfferRide or directly by a test before offeredRide() is used to match rides on
     * its id.
     */
    private Backend.User driver;

    /** Signs a new driver in, sets the phone's position and opens Offer Ride from the home screen. */
    private OfferRideActivity openOfferRide(String name, double lat, double lng) {
        driver = registerDriver("offer" + name);
        HomeActivity home = openHome(driver, lat, lng);
        home.findViewById(R.id.flOfferRide).performClick();
        return follow(home);
    }

    /** Offer Ride with the pickup from the phone's position and a chosen drop-off, then Next. */
    private OfferRideStepActivity openFareStep(String name) {
        OfferRideActivity offer = openOfferRide(name, 8.9800, -79.5200);
        // The pickup is filled in asynchronously from the phone's position; the test waits for the
        // expected street text.
        waitFor(() -> text(offer, R.id.tvPickupLocation).startsWith("Calle"));
        pickPlace(offer, R.id.tvDropOffLocation, "Airport", "Tocumen, Panama", 9.0300, -79.4500);
        offer.findViewById(R.id.tvNext).performClick();
        // Next starts the fare step only after asynchronous work, so the test waits for a started
        // activity before following it.
        waitFor(() -> shadowOf(offer).peekNextStartedActivity() != null);
        return follow(offer);
    }

    /**
     * Returns the first server ride whose driverId equals the current driver's, or null when none
     * was stored.
     */
    private Backend.Ride offeredRide() {
        for (Backend.Ride ride : server.rides()) {
            if (ride.driverId == driver.id) {
                return ride;
            }
        }
        return null;
    }

    @Test
    public void choosesRouteWithMeetingPointsAndSeats() {
        OfferRideActivity offer = openOfferRide("choose28", 8.9800, -79.5200);
        TextView pickup = offer.findViewById(R.id.tvPickupLocation);
        waitFor(() -> pickup.getText().toString().startsWith("Calle"));

        // Two meeting points are added, and the second is labelled "Meeting Point 2". Removing it
        // leaves only Plaza, so the route has two legs: pickup to Plaza and Plaza to Airport.
        pickPlace(offer, R.id.tvAddMeetingPoints, "Plaza", "Via Espana, Panama", 9.0000, -79.5100);
        pickPlace(offer, R.id.tvAddMeetingPoints, "Mall", "Mall, Panama", 9.0100, -79.4900);
        LinearLayout points = offer.findViewById(R.id.llMeetingPoint);
        assertEquals("Meeting Point 2", text(points.getChildAt(1), R.id.tvPointIndex));
        points.getChildAt(1).findViewById(R.id.ivRemoveMeetingPoint).performClick();
        pickPlace(offer, R.id.tvDropOffLocation, "Airport", "Tocumen, Panama", 9.0300, -79.4500);
        // The seat count starts at the car's default of 4 (stored as totalSeats in the publish
        // test); two minus taps and one plus tap give 4 - 2 + 1 = 3.
        offer.findViewById(R.id.ivSeatMinus).performClick();
        offer.findViewById(R.id.ivSeatMinus).performClick();
        offer.findViewById(R.id.ivSeatPlus).performClick();
        assertEquals("3 Seats", text(offer, R.id.tvSeatsCount));
        offer.findViewById(R.id.tvNext).performClick();
        waitFor(() -> shadowOf(offer).peekNextStartedActivity() != null);

        OfferRideStepActivity step = follow(offer);
        LinearLayout rows = step.findViewById(R.id.llMeetingPointFarePrice);
        assertEquals(2, rows.getChildCount());
        // Row names use the pickup text exactly as shown on the first screen.
        assertEquals(pickup.getText() + " to Plaza", text(rows.getChildAt(0), R.id.tvPointName));
        assertEquals("Plaza to Airport", text(rows.getChildAt(1), R.id.tvPointName));
        // one leg per stop gap, in metres and whole minutes, as the directions service measured them
        List<String> metres = step.getIntent().getStringArrayListExtra("distance_points");
        assertEquals(2, metres.size());
        // The first leg, pickup to Plaza, measured 2480 metres.
        assertEquals("2480", metres.get(0));
        assertEquals(3, step.getIntent().getIntExtra("no_of_seats", 0));
    }

    @Test
    public void publishesOfferWithFaresLeavingInOneHour() {
        OfferRideStepActivity step = openFareStep("publish29");
        LocalDateTime leaving = LocalDateTime.now().plusHours(1);
        // A fare written with a currency sign and spaces is accepted as 12.5. Row 0 prices the one
        // leg, and the price lands on map point 1, the drop-off, while point 0, the pickup, keeps
        // 0.0.
        fare(step, 0, "$ 12.50 ");
        step.findViewById(R.id.flOfferRide).performClick();
        waitFor(step::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(step).getResultCode());
        Backend.Ride ride = offeredRide();
        Backend.RideSetting s = ride.setting;
        assertEquals(4, ride.totalSeats);
        assertEquals(leaving.toLocalDate().toString(), s.leavingDate);
        assertEquals(leaving.getHour(), Integer.parseInt(s.leavingTime.substring(0, 2)));
        // Publishing without scheduling stores a flexibility of 30.
        assertEquals(30, s.flexibility);
        assertEquals("Airport,Tocumen, Panama", s.dropoffAddress);
        assertEquals(2, s.mapPoints.size());
        assertEquals(0.0, s.mapPoints.get(0).price, 0);
        assertEquals(12.5, s.mapPoints.get(1).price, 0);
        // The single leg to the airport is expected to exceed 7000 metres.
        assertTrue(Integer.parseInt(s.mapPoints.get(1).distance) > 7000);
    }

    @Test
    public void schedulesOfferForChosenDateTimeAndFlexibility() {
        OfferRideStepActivity step = openFareStep("schedule30");
        fare(step, 0, "9");
        step.findViewById(R.id.flScheduleRide).performClick();
        ScheduleRideActivity schedule = follow(step);
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.flOfferRide).getVisibility());
        assertEquals(View.GONE, schedule.findViewById(R.id.flFindRide).getVisibility());
        assertEquals(-79.52, map(schedule).getMarkers().get(0).getPosition().longitude, 0);

        LocalDate day = LocalDate.now().plusDays(3);
        // Option 3 ends up as a flexibility of 60, and the date label uses the dd-MM-yyyy form
        // built below.
        schedule(schedule, day, 7, 5, 3);
        assertEquals(String.format("%02d-%02d-%d", day.getDayOfMonth(), day.getMonthValue(), day.getYear()),
                text(schedule, R.id.tvDate));
        schedule.findViewById(R.id.flOfferRide).performClick();
        waitFor(schedule::isFinishing);
        // As in the Find test, the schedule screen's result has to be handed back to step by hand
        // before step finishes.
        shadowOf(step).receiveResult(shadowOf(step).getNextStartedActivityForResult().intent,
                shadowOf(schedule).getResultCode(), null);
        assertTrue(step.isFinishing());

        Backend.RideSetting s = offeredRide().setting;
        assertEquals(day.toString(), s.leavingDate);
        assertEquals("07:05:00", s.leavingTime);
        assertEquals(60, s.flexibility);
        assertEquals(9.0, s.mapPoints.get(1).price, 0);
    }

    @Test
    public void offersTheSeatsOfASmallCarFromAPickupChosenByHand() throws Exception {
        // the driver's car holds two, and the address lookup answers an HTTP error
        driver = registerDriver("offersmall");
        // The capacity is set before the screen opens, so the seat count starts at 2 rather than
        // 4.
        driver.vehicle.capacity = 2;
        mapsAnswerNotFound();
        HomeActivity home = openHome(driver, 8.9800, -79.5200);
        home.findViewById(R.id.flOfferRide).performClick();
        OfferRideActivity offer = follow(home);
        // The maps base URL is set back to the stub server's after the screen has opened, so the
        // pickup lookup has already failed while the directions requested on Next reach the stub.
        ApiClient.mapsBaseUrl = server.mapsBaseUrl();
        assertEquals("2 Seats", text(offer, R.id.tvSeatsCount));

        pickPlace(offer, R.id.tvPickupLocation, "Plaza", "Plaza, Panama", 9.0000, -79.5100);
        pickPlace(offer, R.id.tvDropOffLocation, "Airport", "Tocumen, Panama", 9.0300, -79.4500);
        offer.findViewById(R.id.tvNext).performClick();
        waitFor(() -> shadowOf(offer).peekNextStartedActivity() != null);
        OfferRideStepActivity step = follow(offer);
        assertEquals("Plaza to Airport", text(step.findViewById(R.id.llMeetingPointFarePrice), R.id.tvPointName));
        assertEquals(2, step.getIntent().getIntExtra("no_of_seats", 0));
    }

    @Test
    public void failedOfferIsSentAgainWithThePlainAddresses() {
        OfferRideStepActivity step = openFareStep("retry31");
        fare(step, 0, "7");
        // With the API failing, the send shows an error, and Schedule still passes the plain
        // drop-off string.
        pointApiAt("http://127.0.0.1:1/");
        step.findViewById(R.id.flOfferRide).performClick();
        waitFor(() -> error(step) != null);
        step.findViewById(R.id.flScheduleRide).performClick();
        assertEquals("Airport,Tocumen, Panama",
                shadowOf(step).getNextStartedActivity().getStringExtra("drop_off_address"));

        // After pointing back at the stub, a second tap stores the ride. The pickup and drop-off
        // addresses are kept as the first screen had them, and map point 0's address equals the
        // pickup address.
        pointApiAt(server.apiBaseUrl());
        step.findViewById(R.id.flOfferRide).performClick();
        waitFor(step::isFinishing);
        Backend.RideSetting s = offeredRide().setting;
        assertTrue(s.pickupAddress.startsWith("Calle "));
        assertEquals(s.pickupAddress, s.mapPoints.get(0).address);
        assertEquals("Airport,Tocumen, Panama", s.mapPoints.get(1).address);
    }

    @Test
    public void offerScreensCheckInputs() {
        // no position known: the pickup is not filled in
        OfferRideActivity offer = openOfferRide("Checks", Double.NaN, 0);
        TextView error = offer.findViewById(R.id.tvErrorMessage);
        offer.findViewById(R.id.tvNext).performClick();
        assertEquals(offer.getString(R.string.alert_pickup_location), error.getText().toString());
        pickPlace(offer, R.id.tvPickupLocation, "Plaza", "Plaza, Panama", 9.0000, -79.5100);
        // Here a valid pick hides the error as GONE, while the Find screen uses INVISIBLE.
        assertEquals(View.GONE, error.getVisibility());
        offer.findViewById(R.id.tvNext).performClick();
        assertEquals(offer.getString(R.string.alert_drop_off_location), error.getText().toString());
        pickPlace(offer, R.id.tvDropOffLocation, "Airport", "Tocumen, Panama", 9.0300, -79.4500);
        assertEquals(View.GONE, error.getVisibility());
        offer.findViewById(R.id.tvNext).performClick();
        waitFor(() -> shadowOf(offer).peekNextStartedActivity() != null);

        OfferRideStepActivity step = follow(offer);
        assertEquals("Plaza to Airport", text(step.findViewById(R.id.llMeetingPointFarePrice), R.id.tvPointName));
        // A fare of only a sign and spaces is rejected with the price alert, and so is a comma
        // decimal "12,50"; neither attempt stores a ride.
        fare(step, 0, " $ ");
        step.findViewById(R.id.flOfferRide).performClick();
        assertEquals(step.getString(R.string.alert_meeting_points_price), text(step, R.id.tvErrorMessage));
        fare(step, 0, "12,50");
        step.findViewById(R.id.flOfferRide).performClick();
        assertEquals(step.getString(R.string.alert_meeting_points_price), text(step, R.id.tvErrorMessage));
        assertEquals(null, offeredRide());
    }

    @Test
    public void expiredSessionOnOfferGoesBackToLogin() {
        OfferRideStepActivity step = openFareStep("expired");
        // The session expires after the fare step is open. Sending then finishes the step, opens
        // LoginActivity and clears is_login, and no ride is stored.
        expireSession();
        fare(step, 0, "5");
        step.findViewById(R.id.flOfferRide).performClick();
        waitFor(step::isFinishing);

        Intent next = shadowOf(step).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(BoteApp.getInstance().getPrefs().getBoolean("is_login"));
        assertEquals(null, offeredRide());
    }
}
