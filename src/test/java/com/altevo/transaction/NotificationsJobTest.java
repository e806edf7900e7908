/*
 * Exercises the notification list that Home's bell opens, against the test server. offeredRide
 * registers a driver and a rider and has the driver offer a ride. Each test then creates
 * notifications through server calls. notifications signs a user in, taps the bell and waits for
 * an exact row count. viewed reads the server's records to confirm that a tap marked a
 * notification as seen; it is polled with waitFor because the app reports back asynchronously.
 */
package com.altevo.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.altevo.home.HomeActivity;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;

import org.junit.Before;
import org.junit.Test;

/** The notification list behind the bell on Home. */
public class NotificationsJobTest extends Trips {

    private Backend.User driver, rider;
    private Backend.Ride ride;

    @Before
    public void offeredRide() {
        // Keying emails and phones on the number of users already registered keeps them unique,
        // since the server keeps its users across tests; with 4 users, for example, the driver's
        // email starts "nt4d".
        int n = server.users().size();
        driver = named(registerUser("nt" + n + "d@example.com", "660" + n + "01"), "Diego", "Vargas", "M");
        rider = named(registerUser("nt" + n + "r@example.com", "660" + n + "02"), "Rosa", "Mena", "F");
        ride = offer(driver);
    }

    /** Home, then the bell; waits for the given number of rows. */
    private HomeActivity notifications(Backend.User user, int rows) {
        HomeActivity home = home(signIn(user));
        home.findViewById(R.id.ivNotification).performClick();
        // Both checks are needed: the list view exists only once the bell has shown its screen,
        // and its adapter fills only after the server answers.
        waitFor(() -> home.findViewById(R.id.lvNotifications) != null
                && ((ListView) home.findViewById(R.id.lvNotifications)).getAdapter().getCount() == rows);
        return home;
    }

    /**
     * Returns the viewed flag of the first notification of this type for the user.
     */
    private boolean viewed(Backend.User user, String type) {
        for (Backend.Notification n : server.notifications()) {
            if (n.userId == user.id && n.type.equals(type)) {
                return n.viewed;
            }
        }
        // Throwing instead of returning false reports a missing notification as an error rather
        // than reading it as unviewed.
        throw new AssertionError("no notification " + type);
    }

    @Test
    public void seesNotificationsAndOpensOne() {
        Backend.Booking booking = request(rider);
        call(rider, "requestRide", "rideId", "" + ride.id, "rideRiderId", "" + booking.id, "deviceId", "d");
        // Overwrites the message in the stored payload so the row text asserted below is a known
        // string.
        lastNotification(driver).payload.addProperty("message", "New ride request from Rosa Mena for 24/12");
        HomeActivity home = notifications(driver, 1);
        ListView list = home.findViewById(R.id.lvNotifications);

        View row = row(list, 0);
        assertEquals("New ride request from Rosa Mena for 24/12", text(row, R.id.tvMessage));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvUnreadNotification).getVisibility());
        // The tap should both mark the notification viewed on the server and open the request
        // dialog, which is found by its tag.
        list.performItemClick(row, 0, 0);

        waitFor(() -> viewed(driver, "1"));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("New Ride Request Dialog"));
    }

    @Test
    public void pullToRefreshShowsNoRowsUntilTheAnswer() {
        Backend.Booking booking = request(rider);
        call(rider, "requestRide", "rideId", "" + ride.id, "rideRiderId", "" + booking.id, "deviceId", "d");
        HomeActivity home = notifications(driver, 1);
        refreshesOnlineAndStopsOffline(home, home.findViewById(R.id.lvNotifications));
    }

    @Test
    public void notificationsAreWordedAndRoutedByTheirId() {
        Backend.Booking booking = book(ride, driver, rider);
        start(ride, driver);
        carry(ride, booking, driver);
        // Booking, starting and carrying the ride leave four notifications for the rider. The
        // asserts show them newest first: row 0 is the drop-off and row 3 the acceptance.
        HomeActivity home = notifications(rider, 4);
        ListView list = home.findViewById(R.id.lvNotifications);

        assertEquals("Diego Vargas has dropped you off", text(row(list, 0), R.id.tvMessage));
        assertEquals("Your ride request was accepted by Diego Vargas", text(row(list, 3), R.id.tvMessage));

        list.performItemClick(row(list, 0), 0, 0);
        // The notification's type decides where a tap leads; this one ends on My Transactions,
        // checked by title and fragment tag.
        waitFor(() -> viewed(rider, "-7"));
        assertEquals(home.getString(R.string.title_my_transactions), text(home, R.id.tvActionBarTitle));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.title_my_transactions)));
    }
}
