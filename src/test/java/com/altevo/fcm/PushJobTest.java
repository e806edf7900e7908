/*
 * Delivers data pushes through push() and checks the notification posted and the screen it opens.
 * The tests cover routing by notificationId, registering the push token with the server, a token
 * update that gets a 404, and the language sync after a locale change. signedIn registers a user,
 * fills a first name and a picture, and signs in, so each test starts logged in. Routing and the
 * login check read shared prefs, which the tests change between deliveries.
 */
package com.altevo.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.altevo.AppTestCase;
import com.altevo.BoteApp;
import com.altevo.StartActivity;
import com.altevo.home.HomeActivity;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;
import com.altevo.transaction.MyTransactionsFragment;
import com.altevo.utils.SharedPreferencesHelper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

public class PushJobTest extends AppTestCase {

    /** Delivers a push of this notificationId (message "Push <id>") under pushNotificationId; returns what was posted. */
    private static Notification deliver(String notificationId, String pushNotificationId, String... more) {
        // Arrays.copyOf pads the six fixed entries with nulls up to 6 + more.length, and arraycopy
        // fills that tail: more = {"rideId", "77"} gives eight entries, read as key and value
        // pairs.
        String[] data = Arrays.copyOf(new String[]{"notificationId", notificationId, "pushNotificationId",
                pushNotificationId, "message", "Push " + notificationId}, 6 + more.length);
        System.arraycopy(more, 0, data, 6, more.length);
        return push(data);
    }

    private static Backend.User signedIn(String email, String phone) {
        Backend.User user = registerUser(email, phone);
        user.firstName = "Paula";
        user.profilePic = "paula.png";
        signIn(user);
        return user;
    }

    @Test
    public void receivesARidePushAndOpensIt() {
        signedIn("pushjob.receive@example.com", "62000001");

        // notificationId 2 opens the "Accepted Request Dialog", which shows the pickupLocation
        // value.
        Notification posted = deliver("2", "501", "name", "Pedro Driver", "pickupLocation", "Via Espana");

        assertNotNull(posted);
        assertEquals("Push 2", shadowOf(posted).getContentText().toString());
        // The title is the app name, and the text is the push's message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
                shadowOf(posted).getContentTitle().toString());
        HomeActivity home = open(posted);
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("Accepted Request Dialog") != null);
        Fragment dialog = home.getSupportFragmentManager().findFragmentByTag("Accepted Request Dialog");
        assertEquals("Via Espana", text(dialog.getView(), R.id.tvPickupLocation));
    }

    @Test
    public void routesANotificationByItsId() {
        signedIn("pushjob.route@example.com", "62000002");
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();

        // Id 4 stores ride_id and ride_type "R"; id 3 then clears ride_id to "", so the order of
        // these two pushes matters.
        deliver("4", "511", "rideId", "77");
        assertEquals("77", prefs.getString("ride_id"));
        assertEquals("R", prefs.getString("ride_type"));
        deliver("3", "512", "rideId", "77");
        assertEquals("", prefs.getString("ride_id"));

        // All three are posted before any is opened. Id 1 opens the ride request dialog, id 9 the
        // match dialog, and -7 puts MyTransactionsFragment into fragment_container.
        Notification requestPush = deliver("1", "513", "rideId", "77", "rideRiderId", "78", "name", "Rosa", "seats", "1");
        Notification matchPush = deliver("9", "514", "rideId", "77", "rideRiderId", "78", "driverName", "Dino");
        Notification droppedPush = deliver("-7", "515");
        HomeActivity request = open(requestPush);
        waitFor(() -> request.getSupportFragmentManager().findFragmentByTag("New Ride Request Dialog") != null);
        HomeActivity match = open(matchPush);
        waitFor(() -> match.getSupportFragmentManager().findFragmentByTag("New Match Found Dialog") != null);
        HomeActivity dropped = open(droppedPush);
        waitFor(() -> dropped.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MyTransactionsFragment);

        // With is_login false, a push's content intent targets StartActivity instead of
        // HomeActivity.
        prefs.putBoolean("is_login", false);
        assertEquals(StartActivity.class.getName(),
                shadowOf(deliver("7", "516").contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void registersThePushToken() {
        Backend.User user = signedIn("pushjob.token@example.com", "62000003");

        // Starting the service with ACTION_INSTANCE_ID_EVENT makes it handle a token refresh;
        // startCommand passes flags 0 and start id 1.
        Robolectric.buildService(BoteFirebaseInstanceIDService.class,
                new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)).create().startCommand(0, 1);

        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is stored in prefs at once, while the server update is asynchronous and needs
        // the wait.
        assertEquals(token, BoteApp.getInstance().getPrefs().getString("device_token"));
        waitFor(() -> token.equals(user.notificationToken));
    }

    @Test
    public void keepsRunningWhenTheTokenUpdateGetsAnHttpError() {
        signedIn("pushjob.error@example.com", "62000005");
        // a path the server answers 404
        pointApiAt(server.apiBaseUrl() + "missing/");
        Robolectric.buildService(BoteFirebaseInstanceIDService.class,
                new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)).create().startCommand(0, 1);

        // the answer is handled on the main looper within this time
        long until = System.currentTimeMillis() + 2000;
        // There is no assertion: the test passes as long as handling the 404 throws nothing during
        // the two seconds.
        waitFor(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void syncsTheLanguageWhenTheDeviceLanguageChanges() {
        Backend.User user = signedIn("pushjob.lang@example.com", "62000004");
        // The default locale is JVM-wide, so it is saved here and restored in finally.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("es", "PA"));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            // Only the language part of es-PA is sent, and the server record and the language_code
            // pref both become "es".
            waitFor(() -> "es".equals(user.lang));
            assertEquals("es", BoteApp.getInstance().getPrefs().getString("language_code"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
