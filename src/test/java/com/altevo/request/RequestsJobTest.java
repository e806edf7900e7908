/*
 * Exercises the request lists on Home with RideFixture helpers that create people, offers and
 * requests on the stub server. Each test builds its state with offer, request and a direct
 * requestRide call, opens Home as one user, clicks rows, then checks the list and the status
 * stored on the server through booking and requestOf. One ListView shows either sent or received
 * requests depending on the tab clicked, so a row read after switching tabs comes from the other
 * set.
 */
package com.altevo.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.altevo.home.HomeActivity;
import com.altevo.panama.R;
import com.altevo.ride.RideFixture;
import com.altevo.stubserver.Backend;

import org.junit.Test;

/** Jobs 38-41: the "My Requests" screen and the list of drivers for a sent request. */
public class RequestsJobTest extends RideFixture {

    private static ListView myRequests(HomeActivity home) {
        // The tab click starts the load. The wait covers only the list view existing, not its rows
        // being filled.
        home.findViewById(R.id.tvMyRequests).performClick();
        waitFor(() -> home.findViewById(R.id.lvMyRequests) != null);
        return home.findViewById(R.id.lvMyRequests);
    }

    @Test
    public void seesSentAndReceivedRequests() {
        Backend.User me = person("req38me@example.com", "63800101", "Mia", "PA-381");
        Backend.User rider = person("req38r@example.com", "63800102", "Raul", null);
        // This request of 12.0 is the only sent request. The offer at 12.2 is what the rider asks
        // for, and that becomes a received request.
        request(me, 12.0);
        Backend.Ride ride = offer(me, 12.2);
        Backend.Booking asked = request(rider, 12.2);
        // The rider ties their booking to this user's ride, which turns it into a received request
        // on this user's screen.
        call(rider, "requestRide", "rideId", "" + ride.id, "rideRiderId", "" + asked.id);

        HomeActivity home = openHome(me);
        ListView list = myRequests(home);
        View sent = row(list, 0);
        // The fixture labels carry the number given to request, so the sent row is the 12.0
        // request and not the 12.2 one.
        assertEquals("Plaza 12.0", text(sent, R.id.tvPickupLocation));
        assertEquals("Mall 12.0", text(sent, R.id.tvDropOffLocation));
        assertEquals(1, list.getAdapter().getCount());
        // Switching tabs refills the same ListView, so the earlier list reference now shows the
        // received request.
        home.findViewById(R.id.tvReceivedRequests).performClick();
        View received = row(list, 0);
        assertEquals("Raul Test", text(received, R.id.tvName));
        assertEquals("Price: $3.50", text(received, R.id.tvEstimatedCost));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void declinesReceivedRequestFromList() {
        Backend.User me = person("req39me@example.com", "63900101", "Marta", "PA-39");
        Backend.User rider = person("req39r@example.com", "63900102", "Ruben", null);
        Backend.Ride ride = offer(me, 12.4);
        Backend.Booking asked = request(rider, 12.4);
        call(rider, "requestRide", "rideId", "" + ride.id, "rideRiderId", "" + asked.id);

        HomeActivity home = openHome(me);
        ListView list = myRequests(home);
        home.findViewById(R.id.tvReceivedRequests).performClick();
        // Declining from the row needs no confirmation dialog, unlike cancelling a sent request.
        row(list, 0).findViewById(R.id.flRejectRide).performClick();
        waitForMessage("Request declined");
        tapOk();

        assertEquals("DECLINED", requestOf(asked).status);
        // After the decline the list is reloaded, so the no-data view appears and the adapter is
        // empty.
        waitFor(() -> home.findViewById(R.id.tvNoData).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void cancelsSentRequest() {
        Backend.User me = person("req40me@example.com", "64000101", "Mara", null);
        Backend.Booking mine = request(me, 12.6);

        HomeActivity home = openHome(me);
        ListView list = myRequests(home);
        row(list, 0).findViewById(R.id.ivCancelRide).performClick();
        // Cancelling first asks for confirmation with msg_cancel_ride.
        assertEquals(home.getString(R.string.msg_cancel_ride), shownMessage());
        // The negative button leaves the booking untouched, still PENDING.
        tapAlert(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("PENDING", booking(mine.id).status);

        row(list, 0).findViewById(R.id.ivCancelRide).performClick();
        // Only the positive button cancels the booking, after which the list reloads empty.
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> home.findViewById(R.id.tvNoData).getVisibility() == View.VISIBLE);
        assertEquals("CANCELLED", booking(mine.id).status);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void requestsOneOfTheDriversForSentRequest() {
        Backend.User me = person("req41me@example.com", "64100101", "Mila", null);
        Backend.Booking mine = request(me, 12.8);
        Backend.User driver = person("req41d@example.com", "64100102", "Dalia", "PA-41");
        Backend.Ride ride = offer(driver, 12.8);

        HomeActivity home = openHome(me);
        // The driver list for a sent request is reached from the row's tvShowDriver, which starts
        // RequestedDriverListActivity.
        row(myRequests(home), 0).findViewById(R.id.tvShowDriver).performClick();
        RequestedDriverListActivity drivers = follow(home);
        View first = row(drivers.findViewById(R.id.lvDrivers), 0);
        assertEquals("Dalia Test", text(first, R.id.tvName));
        assertEquals("Corolla (PA-41)", text(first, R.id.tvVehicleModel));
        first.findViewById(R.id.tvSend).performClick();
        waitForMessage("Your request has been sent to the driver");
        tapOk();

        assertTrue(drivers.isFinishing());
        // Sending ties the rider's booking to the driver's ride with a pending status.
        assertEquals(ride.id, requestOf(mine).rideId);
        assertEquals("PENDING", requestOf(mine).status);
    }

    @Test
    public void refreshesListOnlineAndStopsSpinningOffline() {
        Backend.User me = person("req42me@example.com", "65300101", "Mirta", null);
        request(me, 15.6);
        HomeActivity home = openHome(me);
        // The shared fixture check refreshes online, then offline, and expects the spinner to stop
        // in both cases.
        refreshesOnlineAndStopsOffline(home, myRequests(home));
    }
}
