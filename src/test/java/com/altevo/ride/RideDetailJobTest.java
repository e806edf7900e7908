/*
 * Covers the screens reached from a ride: details opened from My Rides, past rides opened from My
 * Transactions, the report dialog and a co-traveller's profile. Each test builds its scenario with
 * RideFixture helpers, clicks row 0 of the chosen tab and follows the activity the home screen
 * starts. It then checks the text shown, the intents started, the saved preferences and what the
 * test server recorded. Starting, cancelling and reporting go through the real buttons and are
 * confirmed by waiting for the app's message or for the screen to finish.
 */
package com.altevo.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.altevo.BoteApp;
import com.altevo.home.HomeActivity;
import com.altevo.panama.R;
import com.altevo.profile.UserDetailsActivity;
import com.altevo.stubserver.Backend;
import com.altevo.transaction.OfferedTransactionActivity;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** Jobs 45-49: ride details, starting and cancelling there, reporting, and a co-traveller's profile. */
public class RideDetailJobTest extends RideFixture {

    /** Opens the first ride of a "My Rides" tab (R.id.tvRequested or R.id.tvOffered). */
    private static RideDetailActivity openRide(HomeActivity home, int tab) {
        // Shows the list through MyRidesJobTest.myRides; the tab click then changes which rides
        // that same ListView holds.
        ListView list = MyRidesJobTest.myRides(home);
        home.findViewById(tab).performClick();
        // Position 0 with id 0 opens the first row, so each test sets up only one ride on the tab
        // it opens.
        list.performItemClick(row(list, 0), 0, 0);
        return follow(home);
    }

    @Test
    public void viewsRideDetailsWithCoTravellers() {
        Backend.User me = person("detail45me@example.com", "64500101", "Marco", null);
        Backend.User other = person("detail45o@example.com", "64500102", "Olga", null);
        Backend.User driver = person("detail45d@example.com", "64500103", "Dante", "PA-45");
        Backend.Booking mine = request(me, 14.0);
        Backend.Booking theirs = request(other, 14.0);
        Backend.Ride ride = offer(driver, 14.0);
        book(me, mine, driver, ride);
        // Both riders are booked on the same ride, so the details show the driver in the driver
        // block and the other rider in the rider block.
        book(other, theirs, driver, ride);

        RideDetailActivity detail = openRide(openHome(me), R.id.tvRequested);
        assertEquals("Dante Test", text(detail.findViewById(R.id.llDriverDetail), R.id.tvName));
        assertEquals("Corolla (PA-45)", text(detail, R.id.tvVehicleModel));
        // The price is the 3.50 that RideFixture puts at the end of the route's last map point.
        assertEquals("Price: $3.50", text(detail, R.id.tvEstimatedCost));
        assertEquals("Plaza 14.0", text(detail, R.id.tvPickupLocation));
        assertEquals("Olga Test", text(detail.findViewById(R.id.llRider), R.id.tvName));
        // For a rider, both the start button and the rating link stay hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.flStartRide).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.tvRateIt).getVisibility());
    }

    @Test
    public void startsRideFromDetails() {
        Backend.User me = person("detail46me@example.com", "64600101", "Manuel", "PA-46");
        Backend.User rider = person("detail46r@example.com", "64600102", "Rocio", null);
        Backend.Booking booking = request(rider, 14.2);
        Backend.Ride ride = offer(me, 14.2);
        book(rider, booking, me, ride);

        RideDetailActivity detail = openRide(openHome(me), R.id.tvOffered);
        assertEquals("Rocio Test", text(detail.findViewById(R.id.llRider), R.id.tvName));
        detail.findViewById(R.id.flStartRide).performClick();
        // The message appears only after the start call succeeds; tapping OK moves on to the home
        // screen.
        waitForMessage("Your ride has started");
        tapOk();

        Intent home = nextStarted(detail);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home is relaunched with CLEAR_TOP. The started ride's id and the type "O" are stored,
        // and "O" is the same code RideFixture uses for offers.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("" + ride.id, BoteApp.getInstance().getPrefs().getString("ride_id"));
        assertEquals("O", BoteApp.getInstance().getPrefs().getString("ride_type"));
        assertEquals("STARTED", ride(ride.id).status);
    }

    @Test
    public void cancelsRideFromDetails() {
        Backend.User me = person("detail47me@example.com", "64700101", "Miguel", null);
        Backend.User driver = person("detail47d@example.com", "64700102", "Daria", "PA-47");
        Backend.Booking mine = request(me, 14.4);
        Backend.Ride ride = offer(driver, 14.4);
        book(me, mine, driver, ride);

        RideDetailActivity detail = openRide(openHome(me), R.id.tvRequested);
        detail.findViewById(R.id.ivCancelRide).performClick();
        assertEquals(detail.getString(R.string.msg_cancel_ride), shownMessage());
        tapAlert(DialogInterface.BUTTON_POSITIVE);
        // Here the sign that the cancel finished is the screen closing, not a message.
        waitFor(detail::isFinishing);

        assertEquals("CANCELLED", booking(mine.id).status);
        assertEquals(0, ride(ride.id).occupiedSeats);
    }

    /** A ride the rider took with the driver, finished (dropped off); the booking holds its rideId. */
    private static Backend.Booking pastRide(Backend.User rider, Backend.User driver, double lat) {
        Backend.Booking booking = request(rider, lat);
        Backend.Ride ride = offer(driver, lat);
        book(rider, booking, driver, ride);
        // The driver starts the ride and then sets this booking's status to "D", so the ride is
        // over before the test opens it from My Transactions.
        call(driver, "startRide", "rideId", "" + ride.id);
        call(driver, "updateRideStatus", "rideId", "" + ride.id, "rideRiderId", "" + booking.id, "status", "D");
        return booking;
    }

    /** Opens the first past ride of a "My Transactions" tab. */
    private static <T extends Activity> T openPastRide(HomeActivity home, int tab) {
        home.findViewById(R.id.tvMyTransactions).performClick();
        // Like My Rides, the transactions list appears asynchronously after the drawer click.
        waitFor(() -> home.findViewById(R.id.lvMyTransactions) != null);
        ListView list = home.findViewById(R.id.lvMyTransactions);
        home.findViewById(tab).performClick();
        list.performItemClick(row(list, 0), 0, 0);
        return follow(home);
    }

    /** Sends the report typed into the dialog the screen shows; returns the dialog's title. */
    private static String report(FragmentActivity screen, String message) {
        // Idling first lets the flag click's fragment transaction run, so the dialog can be found
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("REPORT_DIALOG");
        View form = dialog.getDialog().getWindow().getDecorView();
        // The title is read before sending because the caller checks that it names the person
        // being reported.
        String title = text(form, R.id.tvTitle);
        ((EditText) form.findViewById(R.id.edMessage)).setText(message);
        form.findViewById(R.id.tvReport).performClick();
        waitForMessage("Your report has been submitted");
        return title;
    }

    private static Map<String, String> lastReport() {
        List<Map<String, String>> reports = server.backend().reports();
        // Takes the newest report; an empty list fails here with an index error instead of
        // returning null.
        return reports.get(reports.size() - 1);
    }

    @Test
    public void reportsDriverOfPastRide() {
        Backend.User me = person("detail48me@example.com", "64800101", "Mercedes", null);
        Backend.User driver = person("detail48d@example.com", "64800102", "Damian", "PA-48");
        Backend.Booking mine = pastRide(me, driver, 14.6);

        RideDetailActivity detail = openPastRide(openHome(me), R.id.tvRequested);
        detail.findViewById(R.id.llFlag).performClick();
        // The title ends with the driver's first name, the shared "Test" surname and a question
        // mark.
        assertTrue(report(detail, "Drove far too fast").endsWith(" Damian Test ?"));

        Map<String, String> sent = lastReport();
        assertEquals("" + driver.id, sent.get("toId"));
        assertEquals("" + me.id, sent.get("fromId"));
        // The report carries both the ride id held by the booking and the booking's own id as
        // rideRiderId.
        assertEquals("" + mine.rideId, sent.get("rideId"));
        assertEquals("" + mine.id, sent.get("rideRiderId"));
        assertEquals("Drove far too fast", sent.get("message"));
    }

    @Test
    public void reportsRiderOfPastRide() {
        Backend.User me = person("detail48b@example.com", "64800201", "Mauro", "PA-482");
        Backend.User rider = person("detail48r@example.com", "64800202", "Romina", null);
        Backend.Booking theirs = pastRide(rider, me, 15.0);

        OfferedTransactionActivity past = openPastRide(openHome(me), R.id.tvOffered);
        past.findViewById(R.id.ivFlag).performClick();
        // On the Offered side the flag icon is on the transaction screen, and the report names the
        // rider.
        assertTrue(report(past, "Never showed up").endsWith(" Romina Test ?"));

        Map<String, String> sent = lastReport();
        assertEquals("" + rider.id, sent.get("toId"));
        assertEquals("" + theirs.rideId, sent.get("rideId"));
        assertEquals("Never showed up", sent.get("message"));
    }

    @Test
    public void viewsDriverProfileAndCallsOrTexts() {
        Backend.User me = person("detail49me@example.com", "64900101", "Monica", null);
        Backend.User driver = person("detail49d@example.com", "64900102", "Diana", "PA-49");
        // Rating sum 9 over 2 reviews averages to 4.5, the rating the profile must show.
        driver.ratingSum = 9;
        driver.reviewCount = 2;
        Backend.Booking mine = request(me, 14.8);
        book(me, mine, driver, offer(driver, 14.8));

        RideDetailActivity detail = openRide(openHome(me), R.id.tvRequested);
        detail.findViewById(R.id.ivDriverImage).performClick();
        // Tapping the driver's photo opens their profile.
        UserDetailsActivity profile = follow(detail);
        assertEquals("Diana Test", text(profile, R.id.tvName));
        assertEquals("4.5", text(profile, R.id.tvRating));
        profile.findViewById(R.id.ivCall).performClick();
        // Each nextStarted call takes one intent off the queue, so the later call gets the SMS
        // intent and not the dial one.
        Intent dial = nextStarted(profile);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Dial and SMS both use the registered phone with +507 in front, so 64900102 becomes
        // tel:+50764900102.
        assertEquals("tel:+50764900102", dial.getDataString());
        profile.findViewById(R.id.ivSendMessage).performClick();
        Intent sms = nextStarted(profile);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:+50764900102", sms.getDataString());
    }
}
