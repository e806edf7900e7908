/*
 * Drives the home screen's "My Rides" list against the test server. Each test registers people and
 * sets up requests, offers and bookings through RideFixture, then opens the home screen as one
 * user and reads or taps the list rows. The Requested and Offered tabs fill the same ListView, so
 * a test keeps one reference and re-reads row 0 after switching tabs. Cancelling goes through a
 * confirmation alert: the positive button changes server state and the negative button leaves it
 * alone. The last test points the API at an unreachable address to check how the screens behave
 * when loads fail.
 */
package com.altevo.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.altevo.home.HomeActivity;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;

import org.junit.Test;

/** Jobs 43-44: today's requested and offered rides on "My Rides", and cancelling from there. */
public class MyRidesJobTest extends RideFixture {

    /**
     * The drawer click loads the list asynchronously, so this waits until the view exists before
     * returning it. RideDetailJobTest reuses it to reach the list.
     */
    static ListView myRides(HomeActivity home) {
        home.findViewById(R.id.tvMyRides).performClick();
        waitFor(() -> home.findViewById(R.id.lvMyRides) != null);
        return home.findViewById(R.id.lvMyRides);
    }

    @Test
    public void seesTodaysRequestedAndOfferedRides() {
        Backend.User me = person("rides43me@example.com", "64300101", "Mario", "PA-431");
        Backend.User driver = person("rides43d@example.com", "64300102", "Delia", "PA-432");
        Backend.Booking mine = request(me, 13.0);
        book(me, mine, driver, offer(driver, 13.0));
        // My own offer is on another latitude and shows only under Offered, so the Requested tab
        // holds exactly one row.
        offer(me, 13.2);

        HomeActivity home = openHome(me);
        ListView list = myRides(home);
        View requested = row(list, 0);
        assertEquals("Delia Test", text(requested, R.id.tvName));
        // The vehicle text is the model followed by the plate in parentheses, taken from the car
        // RideFixture.person gives the driver.
        assertEquals("Corolla (PA-432)", text(requested, R.id.tvVehicleModel));
        assertEquals("Plaza 13.0", text(requested, R.id.tvPickupLocation));
        assertEquals(1, list.getAdapter().getCount());
        home.findViewById(R.id.tvOffered).performClick();
        View offered = row(list, 0);
        assertEquals("Plaza 13.2", text(offered, R.id.tvPickupLocation));
        assertEquals("Mall 13.2", text(offered, R.id.tvDropOffLocation));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void cancelsRideAsRiderAndAsDriverFromList() {
        Backend.User me = person("rides44me@example.com", "64400101", "Mateo", "PA-441");
        Backend.User driver = person("rides44d@example.com", "64400102", "Dina", "PA-442");
        Backend.Booking mine = request(me, 13.4);
        Backend.Ride taken = offer(driver, 13.4);
        book(me, mine, driver, taken);
        Backend.Ride offered = offer(me, 13.6);

        HomeActivity home = openHome(me);
        ListView list = myRides(home);
        View noData = home.findViewById(R.id.tvNoData);
        // Row 0 of the Requested tab is my booked request, and its cancel icon first shows the
        // confirmation message.
        row(list, 0).findViewById(R.id.ivCancelRide).performClick();
        assertEquals(home.getString(R.string.msg_cancel_ride), shownMessage());
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        // Once the only row is gone the list shows its empty-data view, which marks the end of the
        // cancel round trip.
        waitFor(() -> noData.getVisibility() == View.VISIBLE);
        assertEquals("CANCELLED", booking(mine.id).status);
        // Cancelling as rider also frees the seat that the accepted request took on the driver's
        // ride.
        assertEquals(0, ride(taken.id).occupiedSeats);

        home.findViewById(R.id.tvOffered).performClick();
        row(list, 0).findViewById(R.id.ivCancelRide).performClick();
        // Declining the alert must leave the ride scheduled, and the same row is still there to
        // cancel again below.
        tapAlert(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("SCHEDULED", ride(offered.id).status);
        row(list, 0).findViewById(R.id.ivCancelRide).performClick();
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> noData.getVisibility() == View.VISIBLE);
        assertEquals("CANCELLED", ride(offered.id).status);
    }

    @Test
    public void refreshesListOnlineAndStopsSpinningOffline() {
        Backend.User me = person("rides45me@example.com", "65200101", "Marco", null);
        request(me, 15.2);
        HomeActivity home = openHome(me);
        refreshesOnlineAndStopsOffline(home, myRides(home));
    }

    @Test
    public void leftScreensNeitherReloadNorCrashWhileServerIsUnreachable() throws Exception {
        Backend.User me = person("rides46me@example.com", "65200201", "Marisa", "PA-46");
        Backend.User rider = person("rides46r@example.com", "65200202", "Rita", null);
        Backend.Booking theirs = request(rider, 15.4);
        book(rider, theirs, me, offer(me, 15.4));
        HomeActivity home = openHome(me);
        myRides(home);
        home.findViewById(R.id.tvMyRequests).performClick();
        waitFor(() -> home.findViewById(R.id.lvMyRequests) != null);

        // The rider cancels on the server first, and only then is the API moved to a port nothing
        // listens on, so the later loads fail.
        call(rider, "riderCancelRide", "rideRiderId", "" + theirs.id);
        pointApiAt("http://127.0.0.1:1/");
        // The driver's last type "3" notification is pushed while offline; after the wait and the
        // idle no message may be shown.
        push(lastPush(me, "3"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownMessage());

        // Each drawer screen is visited, ending back on My Rides, so at least one load fails; the
        // error shown must name the unreachable host.
        for (int screen : new int[] {R.id.tvMyRides, R.id.tvMyTransactions, R.id.tvMyRequests, R.id.tvMyRides}) {
            home.findViewById(screen).performClick();
        }
        waitFor(() -> shownMessage() != null);
        assertTrue(shownMessage().contains("127.0.0.1"));
    }
}
