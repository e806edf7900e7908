/*
 * Robolectric tests of how a session ends: logging out from the Home menu, being sent to Login
 * once the server has expired the session, and taps made while offline. Each test checks the local
 * preferences, the next started screen and the stub backend's record of the user, such as the
 * registered device id and the ride status.
 */
package com.altevo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.altevo.BoteApp;
import com.altevo.authentication.LoginActivity;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;
import com.altevo.utils.SharedPreferencesHelper;

import org.junit.Test;

public class SessionJobTest extends HomeScreens {

    @Test
    public void logsOut() {
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        // Stored before Home opens, to show that logout keeps the device token while it clears the
        // session values.
        prefs.putString("device_token", "token-of-this-phone");
        Backend.User user = completeUser("sessionjob.logout@example.com", "63000001", "Lola", "Test");
        HomeActivity home = openHome(user);
        // Opening Home registers this device with the backend, which gives the baseline that
        // logout must clear.
        assertEquals("test-device", user.deviceId);

        // The logout entry sits in the menu that ivHome opens, so both taps are needed in this
        // order.
        home.findViewById(R.id.ivHome).performClick();
        home.findViewById(R.id.tvLogout).performClick();

        assertEquals(LoginActivity.class.getName(), nextScreen(home));
        assertTrue(home.isFinishing());
        assertFalse(prefs.getBoolean("is_login"));
        assertEquals("", prefs.getString("app_cookie"));
        assertEquals("", prefs.getString("first_name"));
        assertEquals("token-of-this-phone", prefs.getString("device_token"));
        // The server-side device id is cleared only after the screen change, so the test polls
        // instead of asserting at once.
        waitFor(() -> user.deviceId.isEmpty());
    }

    @Test
    public void isSentBackToLoginWhenTheSessionExpires() {
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        HomeActivity home = openHome(completeUser("sessionjob.expired@example.com", "63000002", "Elsa", "Test"));
        // Leaves the Home tab, so that tapping Home afterwards makes a request that meets the
        // expired session.
        home.findViewById(R.id.tvMyRides).performClick();

        expireSession();
        home.findViewById(R.id.tvHome).performClick();

        // The screen finishes only when the server's answer arrives, so the test waits for it
        // before checking the next screen.
        waitFor(home::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextScreen(home));
        assertFalse(prefs.getBoolean("is_login"));
    }

    @Test
    public void sendsNothingWhileOffline() throws InterruptedException {
        Backend.User driver = completeUser("sessionjob.offline.d@example.com", "63000003", "Omar", "Test");
        Backend.User rider = completeUser("sessionjob.offline.r@example.com", "63000004", "Olga", "Test");
        // Only the first element of the returned array, the ride id, is used here.
        int rideId = rideWithRider(driver, rider, true)[0];
        HomeActivity home = openHome(driver);
        // The start-ride button appears in the pager only after the rides have loaded.
        waitFor(() -> home.findViewById(R.id.viewPager).findViewById(R.id.flStartRide) != null);

        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        home.findViewById(R.id.viewPager).findViewById(R.id.flStartRide).performClick();
        home.findViewById(R.id.ivHome).performClick();
        home.findViewById(R.id.tvLogout).performClick();

        // Gives any background request time to run before the looper is flushed, so a request sent
        // by mistake would show in the asserts below.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // No message, the ride still SCHEDULED and the device still registered show that neither
        // start nor logout reached the server.
        assertNull(shownMessage());
        assertEquals("SCHEDULED", ride(rideId).status);
        assertEquals("test-device", driver.deviceId);
    }
}
