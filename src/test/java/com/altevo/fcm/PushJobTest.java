package com.altevo.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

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
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

public class PushJobTest extends AppTestCase {

    /** Delivers a data message to the app's messaging service as the push host does; returns what it posted. */
    private static Notification push(String notificationId, String pushNotificationId, String... more) {
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("notificationId", notificationId)
                .putExtra("pushNotificationId", pushNotificationId)
                .putExtra("message", "Push " + notificationId);
        for (int i = 0; i < more.length; i += 2) {
            message.putExtra(more[i], more[i + 1]);
        }
        Robolectric.buildService(BoteFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(Integer.parseInt(pushNotificationId));
    }

    /** Taps the system notification: opens the screen its intent names. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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

        Notification posted = push("2", "501", "name", "Pedro Driver", "pickupLocation", "Via Espana");

        assertNotNull(posted);
        assertEquals("Push 2", shadowOf(posted).getContentText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
                shadowOf(posted).getContentTitle().toString());
        HomeActivity home = open(posted);
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("Accepted Request Dialog") != null);
        Fragment dialog = home.getSupportFragmentManager().findFragmentByTag("Accepted Request Dialog");
        assertEquals("Via Espana", ((TextView) dialog.getView().findViewById(R.id.tvPickupLocation)).getText().toString());
    }

    @Test
    public void routesANotificationByItsId() {
        signedIn("pushjob.route@example.com", "62000002");
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();

        push("4", "511", "rideId", "77");
        assertEquals("77", prefs.getString("ride_id"));
        assertEquals("R", prefs.getString("ride_type"));
        push("3", "512", "rideId", "77");
        assertEquals("", prefs.getString("ride_id"));

        Notification requestPush = push("1", "513", "rideId", "77", "rideRiderId", "78", "name", "Rosa", "seats", "1");
        Notification matchPush = push("9", "514", "rideId", "77", "rideRiderId", "78", "driverName", "Dino");
        Notification droppedPush = push("-7", "515");
        HomeActivity request = open(requestPush);
        waitFor(() -> request.getSupportFragmentManager().findFragmentByTag("New Ride Request Dialog") != null);
        HomeActivity match = open(matchPush);
        waitFor(() -> match.getSupportFragmentManager().findFragmentByTag("New Match Found Dialog") != null);
        HomeActivity dropped = open(droppedPush);
        waitFor(() -> dropped.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MyTransactionsFragment);

        prefs.putBoolean("is_login", false);
        assertEquals(StartActivity.class.getName(),
                shadowOf(push("7", "516").contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void registersThePushToken() {
        Backend.User user = signedIn("pushjob.token@example.com", "62000003");

        Robolectric.buildService(BoteFirebaseInstanceIDService.class,
                new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)).create().startCommand(0, 1);

        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, BoteApp.getInstance().getPrefs().getString("device_token"));
        waitFor(() -> token.equals(user.notificationToken));
    }

    @Test
    public void syncsTheLanguageWhenTheDeviceLanguageChanges() {
        Backend.User user = signedIn("pushjob.lang@example.com", "62000004");
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("es", "PA"));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            waitFor(() -> "es".equals(user.lang));
            assertEquals("es", BoteApp.getInstance().getPrefs().getString("language_code"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
