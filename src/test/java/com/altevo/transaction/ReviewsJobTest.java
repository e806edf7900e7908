/*
 * Covers the signed-in user's own ratings list on Home and another user's reviews screen, which is
 * opened either directly or from the matching drivers. ratedDriver builds the shared state: a
 * driver carries two riders on one ride, and each rider then rates the driver, so the driver has
 * exactly two reviews, with the later one shown first. Tests open a screen and wait for both rows.
 * They then either check the rows' contents or break the connection by moving the API base,
 * expiring the session or going offline. In those cases a pull-to-refresh must empty the list, say
 * why and stop its spinner. rowInView and offline are local helpers for scrolling a long list and
 * for removing the network.
 */
package com.altevo.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.altevo.BoteApp;
import com.altevo.authentication.LoginActivity;
import com.altevo.home.HomeActivity;
import com.altevo.home.UserReviewsActivity;
import com.altevo.panama.R;
import com.altevo.request.MatchingDriversActivity;
import com.altevo.stubserver.Backend;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** My ratings and reviews, and another user's reviews reached from the matching drivers. */
public class ReviewsJobTest extends Trips {

    private Backend.User driver, rosa;

    /** Elena drove Rosa and Tomas, who both rated her. */
    @Before
    public void ratedDriver() {
        // Keying on the current user count keeps these registrations distinct from other tests'
        // users on the same server.
        int n = server.users().size();
        driver = named(registerUser("rv" + n + "d@example.com", "650" + n + "01"), "Elena", "Quiros", "F");
        rosa = named(registerUser("rv" + n + "r@example.com", "650" + n + "02"), "Rosa", "Mena", "F");
        Backend.User tomas = named(registerUser("rv" + n + "t@example.com", "650" + n + "03"), "Tomas", "Diaz", "M");
        Backend.Ride ride = offer(driver);
        Backend.Booking rosaBooking = book(ride, driver, rosa);
        Backend.Booking tomasBooking = book(ride, driver, tomas);
        start(ride, driver);
        carry(ride, rosaBooking, driver);
        carry(ride, tomasBooking, driver);
        // Both ratings are posted after both riders are dropped off. The second rider's rating is
        // posted last, so it is the newest review and the one the lists show on row 0.
        call(rosa, "rateUser", "rideId", "" + ride.id, "takerId", "" + driver.id, "userType", "1",
                "rating", "4", "comment", "Smooth ride");
        call(tomas, "rateUser", "rideId", "" + ride.id, "takerId", "" + driver.id, "userType", "1",
                "rating", "5", "comment", "Great music");
    }

    @Test
    public void seesMyRatingsAndReviews() {
        HomeActivity home = home(signIn(driver));
        home.findViewById(R.id.tvMyRatings).performClick();
        // Waits for both the fragment's list view and both rows, since the screen and the server's
        // answer arrive separately.
        waitFor(() -> home.findViewById(R.id.lvRatingsReviews) != null
                && ((ListView) home.findViewById(R.id.lvRatingsReviews)).getAdapter().getCount() == 2);

        View newest = row(home.findViewById(R.id.lvRatingsReviews), 0);
        assertEquals("Tomas Diaz", text(newest, R.id.tvReviewerName));
        assertEquals("Great music", text(newest, R.id.tvComment));
        assertEquals("5", text(newest, R.id.tvRating));
        // The review was created in setup moments earlier, so its age is shown as "just now".
        assertEquals("just now", text(newest, R.id.tvTime));
        assertEquals("Smooth ride", text(row(home.findViewById(R.id.lvRatingsReviews), 1), R.id.tvComment));
    }

    @Test
    public void failedRefreshOfMyRatingsEmptiesTheListAndSaysWhy() {
        HomeActivity home = home(signIn(driver));
        home.findViewById(R.id.tvMyRatings).performClick();
        waitFor(() -> home.findViewById(R.id.lvRatingsReviews) != null
                && ((ListView) home.findViewById(R.id.lvRatingsReviews)).getAdapter().getCount() == 2);
        ListView list = home.findViewById(R.id.lvRatingsReviews);
        // Renders the second row first, so the list is known to have held both reviews before the
        // failing refresh.
        row(list, 1);
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipeRefreshLayout);

        // Later requests go to this base, and the error shown must name its host and port.
        pointApiAt("http://127.0.0.1:1/");
        pull(refresh);
        waitFor(() -> shownMessage() != null);
        assertTrue(shownMessage().contains("127.0.0.1:1"));
        // A failed refresh clears the old rows instead of leaving stale reviews on screen.
        assertEquals(0, list.getCount());
        assertFalse(refresh.isRefreshing());

        // offline, a pull sends nothing and its spinner stops
        tapOk();
        // The error dialog is dismissed first, so the next check sees only the offline path.
        offline(home);
        pull(refresh);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void myRatingsFailingAfterTheUserLeftAreToldOnHome() {
        HomeActivity home = home(signIn(driver));
        pointApiAt("http://127.0.0.1:1/");
        home.findViewById(R.id.tvMyRatings).performClick();
        // Committing the fragment now sends its request before the user moves on to Settings.
        home.getSupportFragmentManager().executePendingTransactions();
        // the reviews are asked for and fail, and the user leaves before the answer
        home.findViewById(R.id.tvSettings).performClick();
        home.getSupportFragmentManager().executePendingTransactions();

        // The failure is still reported after its fragment is gone, through a message shown on
        // Home.
        waitFor(() -> shownMessage() != null);
        assertTrue(shownMessage().contains("127.0.0.1:1"));
    }

    @Test
    public void refreshingAUsersReviewsThatFailsOrIsOfflineStopsTheSpinner() {
        signIn(rosa);
        // Opens the reviews screen directly, passing the driver's id as "user_id" while signed in
        // as a rider.
        UserReviewsActivity reviews = Robolectric.buildActivity(UserReviewsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserReviewsActivity.class).putExtra("user_id", driver.id))
                .setup().get();
        ListView list = reviews.findViewById(R.id.lvRatingsReviews);
        waitFor(() -> list.getAdapter().getCount() == 2);
        row(list, 1);
        SwipeRefreshLayout refresh = reviews.findViewById(R.id.swipeRefreshLayout);

        // the server answers 401, whose body the app doesn't read
        expireSession();
        pull(refresh);
        waitForMessage("Unauthorized");
        // As on Home, the failed refresh leaves no rows and no spinning indicator.
        assertEquals(0, list.getCount());
        assertFalse(refresh.isRefreshing());

        tapOk();
        offline(reviews);
        pull(refresh);
        assertFalse(refresh.isRefreshing());
    }

    /** The list's row at that position, scrolled into view. */
    private static View rowInView(ListView list, int position) {
        // setSelection only asks the list to scroll. The loop idles the main looper 20 ms at a
        // time until the position falls inside the visible range.
        list.setSelection(position);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition();
        });
        // getChildAt indexes visible children only, so the first visible position is subtracted;
        // with positions 3 to 7 visible, position 5 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void offline(Context screen) {
        // Clears the active network on the shadow connectivity manager of that screen's context.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void seesADriversReviewsFromTheMatchingDrivers() {
        // A fourth user, registered inside the test, makes the request that the drivers are
        // matched against.
        Backend.User ana = named(registerUser("rv" + server.users().size() + "a@example.com",
                "650" + server.users().size() + "04"), "Ana", "Lopez", "F");
        // A fresh offer from the driver, which the request made next is close to in place and
        // time.
        offer(driver);
        Backend.Booking request = request(ana);
        signIn(ana);
        // The matching screen takes the request's setting id plus its pickup and drop-off as
        // LatLng extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MatchingDriversActivity.class)
                .putExtra("ride_setting_id", "" + request.setting.id)
                .putExtra("pickup", new LatLng(request.setting.pickupLatitude, request.setting.pickupLongitude))
                .putExtra("dropoff", new LatLng(request.setting.dropoffLatitude, request.setting.dropoffLongitude));
        MatchingDriversActivity matching = Robolectric.buildActivity(MatchingDriversActivity.class, intent).setup().get();
        ListView drivers = matching.findViewById(R.id.lvDrivers);
        waitFor(() -> drivers.getAdapter().getCount() > 0);

        // other tests' rides may match too, more than the screen holds
        View elena = null;
        // Scrolls each row into view in turn, because only visible rows have views, and stops at
        // the first row with the driver's name. If no row matches, elena stays null and the
        // assertion below throws.
        for (int i = 0; i < drivers.getAdapter().getCount() && elena == null; i++) {
            View row = rowInView(drivers, i);
            if (text(row, R.id.tvName).equals("Elena Quiros")) {
                elena = row;
            }
        }
        // The count comes from the two reviews posted in setup.
        assertEquals("2 Reviews", text(elena, R.id.tvTotalReview));
        elena.findViewById(R.id.tvTotalReview).performClick();

        // Tapping the count starts the reviews screen, which open launches and registers for
        // cleanup.
        UserReviewsActivity reviews = open(matching);
        ListView list = reviews.findViewById(R.id.lvRatingsReviews);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The first rider's 4-star review is older, so it sits on row 1.
        assertEquals("Rosa Mena", text(row(list, 1), R.id.tvReviewerName));
        assertEquals("4", text(row(list, 1), R.id.tvRating));
    }

    @Test
    public void expiredSessionOnMyRatingsGoesBackToLogin() {
        HomeActivity home = home(signIn(rosa));
        // The session expires before the tap, so the ratings request is the one that is rejected.
        expireSession();

        home.findViewById(R.id.tvMyRatings).performClick();
        waitFor(home::isFinishing);
        // A rejected session acts as a logout: Home finishes, login opens next, and the stored
        // login flag turns false.
        assertEquals(LoginActivity.class.getName(), nextScreen(home));
        assertFalse(BoteApp.getInstance().getPrefs().getBoolean("is_login"));
    }
}
