package com.altevo.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altevo.AppTestCase;
import com.altevo.home.HomeActivity;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The notification list behind the bell on Home. */
public class NotificationsJobTest extends AppTestCase {

    private Trips trips;
    private Backend.User driver, rider;
    private Backend.Ride ride;

    @Before
    public void offeredRide() {
        trips = new Trips(server);
        int n = server.users().size();
        driver = Trips.named(registerUser("nt" + n + "d@example.com", "660" + n + "01"), "Diego", "Vargas", "M");
        rider = Trips.named(registerUser("nt" + n + "r@example.com", "660" + n + "02"), "Rosa", "Mena", "F");
        ride = trips.offer(driver);
    }

    @After
    public void closeScreens() {
        trips.closeAll();
    }

    /** Home, then the bell; waits for the given number of rows. */
    private HomeActivity notifications(Backend.User user, int rows) {
        HomeActivity home = trips.home(signIn(user));
        home.findViewById(R.id.ivNotification).performClick();
        waitFor(() -> home.findViewById(R.id.lvNotifications) != null
                && ((ListView) home.findViewById(R.id.lvNotifications)).getAdapter().getCount() == rows);
        return home;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private boolean viewed(Backend.User user, String type) {
        for (Backend.Notification n : server.notifications()) {
            if (n.userId == user.id && n.type.equals(type)) {
                return n.viewed;
            }
        }
        throw new AssertionError("no notification " + type);
    }

    @Test
    public void seesNotificationsAndOpensOne() {
        Backend.Booking booking = trips.request(rider);
        trips.call(rider, "requestRide", "rideId", "" + ride.id, "rideRiderId", "" + booking.id, "deviceId", "d");
        HomeActivity home = notifications(driver, 1);
        ListView list = home.findViewById(R.id.lvNotifications);

        View row = Trips.row(list, 0);
        assertEquals("New ride request from Rosa Mena", text(row, R.id.tvMessage));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvUnreadNotification).getVisibility());
        list.performItemClick(row, 0, 0);

        waitFor(() -> viewed(driver, "1"));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("New Ride Request Dialog"));
    }

    @Test
    public void notificationsAreWordedAndRoutedByTheirId() {
        Backend.Booking booking = trips.book(ride, driver, rider);
        trips.start(ride, driver);
        trips.carry(ride, booking, driver);
        HomeActivity home = notifications(rider, 4);
        ListView list = home.findViewById(R.id.lvNotifications);

        assertEquals("Diego Vargas has dropped you off", text(Trips.row(list, 0), R.id.tvMessage));
        assertEquals("Diego Vargas accepted your ride request by Diego Vargas", text(Trips.row(list, 3), R.id.tvMessage));

        list.performItemClick(Trips.row(list, 0), 0, 0);
        waitFor(() -> viewed(rider, "-7"));
        assertEquals(home.getString(R.string.title_my_transactions),
                ((TextView) home.findViewById(R.id.tvActionBarTitle)).getText().toString());
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.title_my_transactions)));
    }
}
