/*
 * Tests My Transactions on Home, the riders screen of an offered past ride, and rating a
 * co-traveller. finishedRide leaves a ride for today that is complete, with two riders carried.
 * Each rider therefore has one requested transaction and the driver has one offered transaction.
 * transactions opens the drawer entry, picks a tab and waits for rows. rateRosaAsDriver posts a
 * rating through the server where a test needs a rider who is already rated. Reviews the app sends
 * are read back from the server's backend list to check what arrived.
 */
package com.altevo.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altevo.home.HomeActivity;
import com.altevo.panama.R;
import com.altevo.ride.RideDetailActivity;
import com.altevo.ride.RideFixture;
import com.altevo.stubserver.Backend;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** My Transactions, an offered past ride's riders, and rating a co-traveller. */
public class TransactionJobTest extends Trips {

    private Backend.User driver, rosa, tomas;
    private Backend.Ride ride;
    private Backend.Booking rosaBooking, tomasBooking;

    /** A finished ride of today: the driver took Rosa and Tomas. */
    @Before
    public void finishedRide() {
        // Unique addresses per run, keyed on the number of users already on the shared server.
        int n = server.users().size();
        driver = named(registerUser("tx" + n + "d@example.com", "640" + n + "01"), "Diego", "Vargas", "M");
        rosa = named(registerUser("tx" + n + "r@example.com", "640" + n + "02"), "Rosa", "Mena", "F");
        tomas = named(registerUser("tx" + n + "t@example.com", "640" + n + "03"), "Tomas", "Diaz", "M");
        ride = offer(driver);
        rosaBooking = book(ride, driver, rosa);
        tomasBooking = book(ride, driver, tomas);
        start(ride, driver);
        carry(ride, rosaBooking, driver);
        carry(ride, tomasBooking, driver);
    }

    /** Opens My Transactions from the drawer, on the given tab, and waits for its rows. */
    private static ListView transactions(HomeActivity home, int tab) {
        home.findViewById(R.id.tvMyTransactions).performClick();
        // The tab exists only once the transactions fragment is shown, so it is waited for before
        // the click.
        waitFor(() -> home.findViewById(tab) != null);
        home.findViewById(tab).performClick();
        ListView list = home.findViewById(R.id.lvMyTransactions);
        // Waits for at least one row rather than an exact count.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static String today() {
        // Formats the current day as day-month-year with two-digit day and month, matching the
        // LocalDate.now() the rides were posted with.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
    }

    private void rateRosaAsDriver() {
        // Posted straight to the server, so the app later finds this rider already rated for the
        // ride.
        call(driver, "rateUser", "rideId", "" + ride.id, "takerId", "" + rosa.id, "userType", "0",
                "rating", "5", "comment", "Punctual");
    }

    @Test
    public void seesPastRidesAsTransactions() {
        HomeActivity home = home(signIn(rosa));
        ListView list = transactions(home, R.id.tvRequested);

        View row = row(list, 0);
        assertEquals("Via Espana 10", text(row, R.id.tvPickupLocation));
        assertEquals("Albrook", text(row, R.id.tvDropOffLocation));
        // The rider's row shows the request's own time and addresses, not those of the offer.
        assertEquals(today() + " 12:10 PM", text(row, R.id.tvDateTime));
        assertEquals("Price: $2.50", text(row, R.id.tvEstimatedCost));
        assertEquals("Diego Vargas", text(row, R.id.tvName));

        home.findViewById(R.id.tvOffered).performClick();
        // This rider offered nothing, so the Offered tab shows the no-data view.
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvNoData).getVisibility());
    }

    @Test
    public void seesRidersOfAnOfferedRideAndWhoIsRated() {
        rateRosaAsDriver();
        HomeActivity home = home(signIn(driver));
        ListView list = transactions(home, R.id.tvOffered);
        // The driver's offered row carries the offer's 12:00 time.
        assertEquals(today() + " 12:00 PM", text(row(list, 0), R.id.tvDateTime));

        list.performItemClick(row(list, 0), 0, 0);
        OfferedTransactionActivity offered = open(home);
        // Rider rows are tagged "rideRiderId_" plus the booking id, which finds each one whatever
        // their order.
        View rosaRow = offered.findViewById(R.id.llRider).findViewWithTag("rideRiderId_" + rosaBooking.id);
        View tomasRow = offered.findViewById(R.id.llRider).findViewWithTag("rideRiderId_" + tomasBooking.id);
        // The rated state arrives after the rows are built. Waiting for the disabled button keeps
        // the row from being read too early.
        waitFor(() -> !rosaRow.findViewById(R.id.tvRateIt).isEnabled());
        assertEquals("Rosa Mena", text(rosaRow, R.id.tvName));
        assertEquals("Rated", text(rosaRow, R.id.tvRateIt));
        assertEquals("Price: $2.50", text(tomasRow, R.id.tvEstimatedCost));
        // The other rider has no rating yet, so the button stays enabled.
        assertTrue(tomasRow.findViewById(R.id.tvRateIt).isEnabled());
    }

    @Test
    public void ratesTheDriverWithAComment() {
        HomeActivity home = home(signIn(tomas));
        ListView list = transactions(home, R.id.tvRequested);
        list.performItemClick(row(list, 0), 0, 0);
        RideDetailActivity detail = open(home);
        // From the ride detail, the rate button starts the rating screen for the driver.
        detail.findViewById(R.id.tvRateIt).performClick();
        RateUserActivity rate = open(detail);
        assertEquals("Diego Vargas", text(rate, R.id.tvName));

        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        // The trailing space typed here is absent from the stored comment below, so the app trims
        // it.
        type(rate, R.id.edComment, "Smooth and on time ");
        rate.findViewById(R.id.tvPostRating).performClick();
        waitForMessage("Thanks for rating");

        List<Backend.Review> reviews = server.backend().reviews();
        // New reviews are appended, so the last entry is the one just posted.
        Backend.Review review = reviews.get(reviews.size() - 1);
        assertEquals(tomas.id, review.reviewer);
        assertEquals(driver.id, review.reviewee);
        assertEquals(4, review.rating);
        assertEquals("Smooth and on time", review.comment);
        tapOk();
        // After OK the rating screen finishes, and the detail screen marks the driver rated and
        // disables the button.
        assertTrue(rate.isFinishing());
        assertEquals("Rated", text(detail, R.id.tvRateIt));
        assertFalse(detail.findViewById(R.id.tvRateIt).isEnabled());
    }

    @Test
    public void ratingNeedsStarsAndOnlyOncePerRide() {
        rateRosaAsDriver();
        signIn(driver);
        // Builds the rating screen's intent directly with the extras it reads, for the rider the
        // driver rated in setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateUserActivity.class)
                .putExtra("user_name", "Rosa Mena").putExtra("user_profile_pic", rosa.profilePic)
                .putExtra("user_type", "0").putExtra("taker_id", "" + rosa.id).putExtra("ride_id", "" + ride.id);
        RateUserActivity rate = Robolectric.buildActivity(RateUserActivity.class, intent).setup().get();
        // Counting reviews before the attempts proves that neither attempt adds one.
        int before = server.backend().reviews().size();
        TextView error = rate.findViewById(R.id.tvErrorMessage);

        rate.findViewById(R.id.tvPostRating).performClick();
        // With no stars set, the tap shows the local alert and the rating is not posted.
        assertEquals(rate.getString(R.string.alert_rating), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());

        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(3);
        rate.findViewById(R.id.tvPostRating).performClick();
        // With stars, the server refuses a second rating for this ride. The screen shows the
        // refusal and stays open.
        waitFor(() -> "You have already rated this user for this ride".equals(error.getText().toString()));
        assertEquals(before, server.backend().reviews().size());
        assertFalse(rate.isFinishing());
    }

    @Test
    public void refreshStopsSpinningOfflineAndLeavesNoStaleRowsWhenItFails() {
        HomeActivity home = home(signIn(rosa));
        ListView list = transactions(home, R.id.tvRequested);
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipeRefreshLayout);
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is saved so it can be restored after the offline pull.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pull(refresh);
        assertFalse(refresh.isRefreshing());
        // Offline, the pull only stops its spinner and the one row stays.
        assertEquals(1, list.getCount());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        expireSession();
        pull(refresh);
        waitFor(() -> !refresh.isRefreshing());
        // With the session expired the refresh fails, and the list is emptied rather than kept
        // stale.
        assertEquals(0, list.getCount());
    }
}
