/*
 * Shared steps for the offer and find ride tests on top of HomeScreens. A new driver is built with
 * registerDriver, openHome signs that user in with location permission and an optional GPS fix,
 * and fare and schedule fill in the later ride screens through their widgets and dialogs.
 * mapsAnswerNotFound points the app's maps base URL at a local server for the rest of the test,
 * and the @After method stops that server.
 */
package com.altevo.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.altevo.BoteApp;
import com.altevo.network.ApiClient;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalDate;

/** Steps the offer and find tests share: reaching Home with a position, fares, schedule. */
abstract class RideJobTestCase extends HomeScreens {

    private HttpServer mapsDown;

    /** The maps web services answer every request with an HTTP error (404, no body) from now on. */
    void mapsAnswerNotFound() throws IOException {
        // Port 0 lets the system pick a free port. With no context registered, the server answers
        // every path with 404.
        mapsDown = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mapsDown.start();
        // Builds the base URL from the port actually bound. The static field keeps this value
        // after the server stops.
        ApiClient.mapsBaseUrl = "http://127.0.0.1:" + mapsDown.getAddress().getPort() + "/";
    }

    @After
    public void stopMapsDown() {
        // Tests that never called mapsAnswerNotFound leave the field null, so nothing is stopped.
        if (mapsDown != null) {
            // A delay of 0 closes the server at once, without waiting for open exchanges.
            mapsDown.stop(0);
        }
    }

    /** A new user with name, photo, ID card and a four-seat car: one who may offer and find rides. */
    static Backend.User registerDriver(String name) {
        // The second argument is always "6" plus seven digits: the remainder lies in ±8999998, so
        // its absolute value plus 1000000 falls in 1000000..9999998. A remainder of -42 gives
        // "61000042". Taking abs of the remainder, not of the hash, avoids the Integer.MIN_VALUE
        // case.
        Backend.User user = completeUser(name + "@rides.example.com", "6" + (1000000 + Math.abs(name.hashCode() % 8999999)),
                name, "Test");
        user.vehicle = new Backend.Vehicle();
        user.vehicle.capacity = 4;
        user.vehicle.model = "Corolla";
        // Uses the user's id so that every driver gets a different plate.
        user.vehicle.plateNumber = "AB" + user.id;
        return user;
    }

    /** Signs the user in, follows StartActivity to Home and reports the phone at lat,lng (none for NaN). */
    static HomeActivity openHome(Backend.User user, double lat, double lng) {
        // Granted before the screens open, so the app can read the location without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        HomeActivity home = openHome(user);
        // NaN means no fix is sent, so Home opens without a position.
        if (!Double.isNaN(lat)) {
            reportLocation(lat, lng, System.currentTimeMillis());
            // Returns only after the app has stored the reported latitude in preferences, so
            // callers see the position already saved.
            waitFor(() -> !BoteApp.getInstance().getPrefs().getString("last_latitude").isEmpty());
        }
        return home;
    }

    /** Types a fare into the row-th fare row of the offer step. */
    static void fare(Activity step, int row, String price) {
        // Rows are indexed from zero in layout order. An index past the last row makes getChildAt
        // return null, and the cast line then throws.
        LinearLayout rows = step.findViewById(R.id.llMeetingPointFarePrice);
        ((EditText) rows.getChildAt(row).findViewById(R.id.edPrice)).setText(price);
    }

    /** Picks date, time and the flexibility item through the schedule screen's dialogs. */
    static void schedule(Activity screen, LocalDate day, int hour, int minute, int flexibilityItem) {
        // The date picker counts months from zero, while LocalDate counts from one, so March (3)
        // is passed as 2.
        pickDate(screen, R.id.llDate, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        screen.findViewById(R.id.llTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the callbacks the OK tap posted, so the chosen time is applied before the
        // flexibility list opens.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.llFlexibilityTime).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selects the list row by its position. The view is null and the id is 0, and neither is
        // used to pick the row.
        list.getListView().performItemClick(null, flexibilityItem, 0);
    }
}
