/*
 * Exercises the Settings screen: changing the password, the field checks and a refusal from the
 * server, and ride preferences that must travel with later requests and offers. Settings opens
 * inside the home screen's fragment container, so tests tap drawer entries and idle the main
 * looper after each tap. That lets fragment changes and dialogs settle. The preference test then
 * makes a real find-ride request and a ride offer and reads back what the server stored for this
 * user.
 */
package com.altevo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altevo.AppTestCase;
import com.altevo.home.FindRideActivity;
import com.altevo.home.HomeActivity;
import com.altevo.home.OfferRideStepActivity;
import com.altevo.network.result.InnerMapPoint;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsJobTest extends AppTestCase {

    /** Signs the user in, follows StartActivity to the home screen and opens Settings from the drawer. */
    private static HomeActivity settings(Backend.User user) {
        HomeActivity home = openHome(user);
        tap(home.findViewById(R.id.tvSettings));
        return home;
    }

    private static void tap(View view) {
        view.performClick();
        // Idling after the click runs what it posted to the main looper, such as fragment swaps
        // and dialogs, before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses a flexibility in the list the settings row opens. */
    private static void chooseFlexibility(View row, int position) {
        tap(row);
        // The flexibility choices are the list of the latest alert dialog, and the item is clicked
        // by position without a row view.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, position, position);
    }

    @Test
    public void changesPasswordFromSettings() {
        Backend.User user = registerUser("settingsjob1@example.com", "64000001");
        HomeActivity home = settings(user);

        // The action bar title confirms that the Settings fragment replaced the home content.
        assertEquals(home.getString(R.string.title_settings), text(home, R.id.tvActionBarTitle));
        tap(home.findViewById(R.id.tvChangePassword));
        ChangePasswordActivity screen = follow(home);
        type(screen, R.id.edOldPassword, "secret1");
        type(screen, R.id.edNewPassword, "secret22");
        type(screen, R.id.edConfirmPassword, "secret22");
        screen.findViewById(R.id.tvChangePassword).performClick();
        waitForMessage("Password changed");
        tapOk();

        assertTrue(screen.isFinishing());
        // The server's stored password changes once the success message has been shown.
        assertEquals("secret22", user.password);
    }

    @Test
    public void changePasswordChecksFieldsInTurnAndShowsServerRefusal() {
        Backend.User user = registerUser("settingsjob2@example.com", "64000002");
        signIn(user);
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class)).setup().get();
        TextView error = screen.findViewById(R.id.tvErrorMessage);
        View change = screen.findViewById(R.id.tvChangePassword);

        change.performClick();
        // Fields are checked in order (current, new, length, match), and each click shows only the
        // first rule that fails.
        assertEquals(screen.getString(R.string.alert_current_password), error.getText().toString());
        type(screen, R.id.edOldPassword, "secret9");
        // Typing into a field hides the previous error.
        assertEquals(View.INVISIBLE, error.getVisibility());
        change.performClick();
        assertEquals(screen.getString(R.string.alert_new_password), error.getText().toString());
        // Padded with spaces, this value is still refused as too short.
        type(screen, R.id.edNewPassword, " abc12 ");
        change.performClick();
        assertEquals(screen.getString(R.string.alert_min_new_password), error.getText().toString());
        type(screen, R.id.edNewPassword, "abc123");
        type(screen, R.id.edConfirmPassword, "abc124");
        change.performClick();
        assertEquals(screen.getString(R.string.alert_new_password_not_match), error.getText().toString());
        type(screen, R.id.edConfirmPassword, "abc123");
        assertEquals(View.INVISIBLE, error.getVisibility());
        change.performClick();
        // All local checks now pass, so the request goes out, and the error view shows again only
        // when the server's reply arrives.
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        // The old password typed, secret9, differs from the registered secret1, so the server
        // refuses and the stored password stays unchanged.
        assertEquals("The old password is wrong", error.getText().toString());
        assertEquals("secret1", user.password);
    }

    @Test
    public void ridePreferencesGoWithFoundAndOfferedRides() {
        Backend.User user = completeUser("settingsjob3@example.com", "65000003", "Eva", "Soto");
        HomeActivity home = settings(user);
        View settings = home.findViewById(R.id.fragment_container);

        // 30 minutes is the default before any choice is made.
        assertEquals("30 Minutes", text(settings, R.id.tvRequestFlexibilityTime));
        chooseFlexibility(settings.findViewById(R.id.llRequestFlexibilityTime), 2);
        tap(settings.findViewById(R.id.cbRequestAcPreference));
        tap(settings.findViewById(R.id.rbRequestGenderFemale));
        // Choices are made by list position: position 2 on the request side shows 45 Minutes, and
        // position 4 on the offer side is later sent as 90.
        chooseFlexibility(settings.findViewById(R.id.llOfferFlexibilityTime), 4);
        tap(settings.findViewById(R.id.cbOfferMusicPreference));
        tap(settings.findViewById(R.id.rbOfferGenderMale));
        assertEquals("45 Minutes", text(settings, R.id.tvRequestFlexibilityTime));

        // Going back Home and opening Find Ride makes a request that should carry the request-side
        // preferences just chosen.
        tap(home.findViewById(R.id.tvHome));
        tap(home.findViewById(R.id.fragment_container).findViewById(R.id.flFindRide));
        FindRideActivity find = follow(home);
        pickPlace(find, R.id.tvPickupLocation, "Albrook Mall", "Albrook Mall, Panama", 8.973, -79.549);
        pickPlace(find, R.id.tvDropOffLocation, "Costa del Este", "Costa del Este, Panama", 9.013, -79.469);
        find.findViewById(R.id.flFindRide).performClick();
        waitFor(find::isFinishing);
        Backend.RideSetting request = null;
        // Keeps the last booking of this user, which is the request the find-ride screen just
        // made.
        for (Backend.Booking booking : server.bookings()) {
            if (booking.riderId == user.id) {
                request = booking.setting;
            }
        }
        // Flexibility, AC, music and gender are joined so one comparison covers the request side;
        // F matches the female button tapped above.
        assertEquals("45 false true F", request.flexibility + " " + request.acPreference + " "
                + request.musicPreference + " " + request.genderPreference);

        // OfferRideStepActivity as OfferRideActivity opens it once the route is known.
        Intent step = new Intent(RuntimeEnvironment.getApplication(), OfferRideStepActivity.class)
                .putExtra("pick_up_lat_long", new LatLng(8.973, -79.549))
                .putExtra("drop_off_lat_long", new LatLng(9.013, -79.469))
                .putExtra("pick_up_address", "Albrook Mall, Panama")
                .putExtra("drop_off_address", "Costa del Este, Panama")
                .putExtra("pick_up_name", "Albrook Mall")
                .putExtra("drop_off_name", "Costa del Este")
                .putExtra("no_of_seats", 3)
                .putParcelableArrayListExtra("meeting_points", new ArrayList<InnerMapPoint>())
                .putExtra("distance_points", new ArrayList<>(Arrays.asList("12000")))
                .putExtra("duration_points", new ArrayList<>(Arrays.asList("20")));
        // The step screen is built directly from the route extras above, so the offer is posted
        // without going through route picking.
        OfferRideStepActivity offer = Robolectric.buildActivity(OfferRideStepActivity.class, step).setup().get();
        type(offer, R.id.edPrice, "4");
        offer.findViewById(R.id.flOfferRide).performClick();
        // After the price is typed and the offer button is clicked, the screen closing marks that
        // the offer was posted.
        waitFor(offer::isFinishing);
        Backend.RideSetting offered = null;
        for (Backend.Ride ride : server.rides()) {
            if (ride.driverId == user.id) {
                offered = ride.setting;
            }
        }
        // The offer carries the offer-side choices, 90 minutes and male, apart from the request
        // side's 45 and F.
        assertEquals("90 true false M", offered.flexibility + " " + offered.acPreference + " "
                + offered.musicPreference + " " + offered.genderPreference);
    }
}
