/*
 * Drives the Find Ride screen end to end against the stub backend. Each test goes through
 * openFindRide, which registers a new user, opens Home at a given position and taps Find Ride. It
 * then fills in pickup and drop-off and checks what the server stored. openFindRide also sets the
 * rider field, and booking() matches on it, so booking() is only meaningful after openFindRide has
 * run. The tests cover an immediate request, a request scheduled for later, a failed request that
 * keeps the picked addresses, input checks, and an expired session that sends the user back to
 * login.
 */
package com.altevo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.altevo.BoteApp;
import com.altevo.authentication.LoginActivity;
import com.altevo.panama.R;
import com.altevo.request.MatchingDriversActivity;
import com.altevo.stubserver.Backend;

import org.junit.Test;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class FindRideJobTest extends RideJobTestCase {

    /**
     * Set per test by openFindRide; booking() filters the server's bookings by this user's id, so
     * bookings made by other users are ignored.
     */
    private Backend.User rider;

    private FindRideActivity openFindRide(String name, double lat, double lng) {
        // The name passed in is appended to a fixed prefix, giving each test a user name of its
        // own.
        rider = registerDriver("find" + name);
        HomeActivity home = openHome(rider, lat, lng);
        home.findViewById(R.id.flFindRide).performClick();
        // follow returns the screen the click started, here the Find Ride activity.
        return follow(home);
    }

    /**
     * Returns the first server booking whose riderId equals the current rider's id, or null when
     * there is none; several tests assert null to prove that no request was stored.
     */
    private Backend.Booking booking() {
        for (Backend.Booking b : server.bookings()) {
            if (b.riderId == rider.id) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void requestsRideNow() {
        FindRideActivity find = openFindRide("now31", 8.9800, -79.5200);
        // The first map marker starts at the position Home was opened with, longitude -79.52, so
        // the pickup begins at the phone's position.
        assertEquals(-79.52, map(find).getMarkers().get(0).getPosition().longitude, 0);
        // The pickup address is filled in asynchronously from that position, so the test polls
        // until it shows the expected street text before going on.
        waitFor(() -> text(find, R.id.tvPickupLocation).startsWith("Calle"));
        pickPlace(find, R.id.tvDropOffLocation, "Airport", "Tocumen, Panama", 9.0300, -79.4500);
        // One tap on plus raises the seat count from the default of 1 (see the scheduled test,
        // which stores 1 with no taps) to the 2 asserted below.
        find.findViewById(R.id.ivSeatPlus).performClick();
        // A ride requested now is expected to be stored with a leaving time one hour ahead; only
        // the date and the hour are compared, so minutes that pass between here and the click
        // don't matter.
        LocalDateTime leaving = LocalDateTime.now().plusHours(1);
        find.findViewById(R.id.flFindRide).performClick();
        waitFor(find::isFinishing);

        Intent next = shadowOf(find).getNextStartedActivity();
        assertEquals(MatchingDriversActivity.class.getName(), next.getComponent().getClassName());
        Backend.Booking b = booking();
        // The activity that follows receives the stored setting's numeric id as a string extra,
        // which is why it is compared with "" + id.
        assertEquals("" + b.setting.id, next.getStringExtra("ride_setting_id"));
        // "R" marks a ride request; HomeScreens creates offers with "O".
        assertEquals("R", b.setting.rideType);
        assertEquals(2, b.seats);
        assertEquals(8.98, b.setting.pickupLatitude, 0);
        assertTrue(b.setting.pickupAddress.startsWith("Calle "));
        // The drop-off is stored as the picked name and address joined by a comma with no space:
        // "Airport" + "," + "Tocumen, Panama".
        assertEquals("Airport,Tocumen, Panama", b.setting.dropoffAddress);
        assertEquals(leaving.toLocalDate().toString(), b.setting.leavingDate);
        // leavingTime has the form "HH:mm:ss", so its first two characters are the hour; for
        // example "18:30:00" gives 18.
        assertEquals(leaving.getHour(), Integer.parseInt(b.setting.leavingTime.substring(0, 2)));
    }

    @Test
    public void schedulesRideRequestForLater() {
        FindRideActivity find = openFindRide("later32", 8.9800, -79.5200);
        // These preferences are set after the screen has opened, so they must be read when the
        // request is sent. The request takes "F" from request_gender_preference, and the offer
        // preference "M" must not reach it.
        BoteApp.getInstance().getPrefs().putBoolean("request_ac_preference", false);
        BoteApp.getInstance().getPrefs().putString("request_gender_preference", "F");
        BoteApp.getInstance().getPrefs().putString("offer_gender_preference", "M");
        waitFor(() -> text(find, R.id.tvPickupLocation).startsWith("Calle"));
        pickPlace(find, R.id.tvDropOffLocation, "Airport", "Tocumen, Panama", 9.0300, -79.4500);
        find.findViewById(R.id.flScheduleRide).performClick();
        ScheduleRideActivity schedule = follow(find);
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.flFindRide).getVisibility());
        assertEquals(8.98, map(schedule).getMarkers().get(0).getPosition().latitude, 0);

        LocalDate day = LocalDate.now().plusDays(1);
        // The last argument picks the flexibility option; option 0 ends up as 15 in the stored
        // setting, while the offer test's option 3 ends up as 60.
        schedule(schedule, day, 18, 30, 0);
        assertEquals("18:30", text(schedule, R.id.tvTime));
        schedule.findViewById(R.id.flFindRide).performClick();
        waitFor(schedule::isFinishing);
        // The schedule screen was started for a result, and Robolectric does not deliver that
        // result by itself. The test therefore passes the schedule screen's result code back to
        // find, which then finishes.
        shadowOf(find).receiveResult(shadowOf(find).getNextStartedActivityForResult().intent,
                shadowOf(schedule).getResultCode(), null);
        assertTrue(find.isFinishing());

        Backend.RideSetting s = booking().setting;
        assertEquals("R", s.rideType);
        assertEquals(day.toString(), s.leavingDate);
        assertEquals("18:30:00", s.leavingTime);
        assertEquals(15, s.flexibility);
        // No seat taps were made here, so the default single seat is stored.
        assertEquals(1, s.seats);
        assertEquals("false", s.acPreference);
        assertEquals("F", s.genderPreference);
    }

    @Test
    public void failedFindKeepsTheAddressesAsPicked() throws Exception {
        // the address lookup answers an HTTP error: the pickup is chosen by hand
        mapsAnswerNotFound();
        FindRideActivity find = openFindRide("failed33", 8.9800, -79.5200);
        pickPlace(find, R.id.tvPickupLocation, "Plaza", "Via Espana 5, Panama", 9.0000, -79.5100);
        pickPlace(find, R.id.tvDropOffLocation, "Airport", "Tocumen, Panama", 9.0300, -79.4500);
        // With the API pointed where the call fails, Find ends in an error instead of a booking;
        // the wait polls error(find) until it reports one.
        pointApiAt("http://127.0.0.1:1/");
        find.findViewById(R.id.flFindRide).performClick();
        waitFor(() -> error(find) != null);

        // After the failure, Schedule still passes the name,address strings exactly as they were
        // picked, not anything derived from the failed request.
        find.findViewById(R.id.flScheduleRide).performClick();
        Intent schedule = shadowOf(find).getNextStartedActivity();
        assertEquals("Plaza,Via Espana 5, Panama", schedule.getStringExtra("pick_up_address"));
        assertEquals("Airport,Tocumen, Panama", schedule.getStringExtra("drop_off_address"));
    }

    @Test
    public void findScreenChecksInputs() {
        // no position known: the pickup is not filled in
        FindRideActivity find = openFindRide("Checks", Double.NaN, 0);
        TextView error = find.findViewById(R.id.tvErrorMessage);
        find.findViewById(R.id.flFindRide).performClick();
        // With no pickup, Find shows the pickup alert in tvErrorMessage.
        assertEquals(find.getString(R.string.alert_pickup_location), error.getText().toString());
        pickPlace(find, R.id.tvPickupLocation, "Plaza", "Plaza, Panama", 9.0000, -79.5100);
        // On this screen a valid pick hides the error as INVISIBLE, while the Offer screen uses
        // GONE.
        assertEquals(View.INVISIBLE, error.getVisibility());
        // Schedule checks the drop-off as well, and starts no activity while it is missing.
        find.findViewById(R.id.flScheduleRide).performClick();
        assertEquals(find.getString(R.string.alert_drop_off_location), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertNull(shadowOf(find).getNextStartedActivity());
        // Twelve taps from the default of 1 would reach 13, yet the label shows 12, so the count
        // stops at 12.
        for (int i = 0; i < 12; i++) {
            find.findViewById(R.id.ivSeatPlus).performClick();
        }
        assertEquals("12 Seats", text(find, R.id.tvSeatsCount));
        assertNull(booking());
    }

    @Test
    public void expiredSessionOnFindGoesBackToLogin() {
        FindRideActivity find = openFindRide("Expired", 8.9800, -79.5200);
        waitFor(() -> text(find, R.id.tvPickupLocation).startsWith("Calle"));
        pickPlace(find, R.id.tvDropOffLocation, "Airport", "Tocumen, Panama", 9.0300, -79.4500);
        // The session expires after the screen is ready, so the request meets it on the click. The
        // screen then finishes, opens LoginActivity and clears is_login, and no booking is stored.
        expireSession();
        find.findViewById(R.id.flFindRide).performClick();
        waitFor(find::isFinishing);

        assertEquals(LoginActivity.class.getName(), nextScreen(find));
        assertFalse(BoteApp.getInstance().getPrefs().getBoolean("is_login"));
        assertNull(booking());
    }
}
