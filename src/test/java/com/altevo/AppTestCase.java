/*
 * Shared base for Robolectric tests that drive the app against a StubServer. The first test starts
 * one server, and before every test the API, media, maps and socket settings are pointed at it and
 * a device id is written. Helpers act as a user would (typing, tapping, pulling lists, picking
 * places, dates and photos, receiving pushes) and read back what the app shows. Other helpers call
 * the server's Backend directly to set up users, sessions and rides. Most helpers end by idling
 * the main looper so posted work runs before the test checks, and waitFor repeats that until
 * network answers arrive.
 */
package com.altevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altevo.authentication.LoginActivity;
import com.altevo.fcm.BoteFirebaseMessagingService;
import com.altevo.home.HomeActivity;
import com.altevo.home.OnRideStatusActivity;
import com.altevo.net.SocketManager;
import com.altevo.network.ApiClient;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;
import com.altevo.stubserver.StubServer;
import com.altevo.utils.GetPictureActivity;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app against the stand-in server of stubs/server: one server for
 * the whole run, the app's settings pointed at it, a device id set (Robolectric has none); and the
 * steps the tests of several packages share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Static, so a single server serves every test of the run; nothing in this class stops it.
     */
    protected static StubServer server;

    @Before
    public void pointAtServer() throws IOException {
        if (server == null) {
            // The addresses used afterwards are always read back from the server rather than
            // assumed from this port argument.
            server = StubServer.start(0);
        }
        // Repeated before every test, because a test may repoint the API or media URL and the next
        // one must start from the server's addresses again.
        pointApiAt(server.apiBaseUrl());
        ApiClient.s3BaseUrl = server.mediaBaseUrl();
        ApiClient.mapsBaseUrl = server.mapsBaseUrl();
        SocketManager.serverHost = "127.0.0.1";
        SocketManager.serverPort = server.socketPort();
        // Every test sees the same ANDROID_ID value, written into the application's secure
        // settings.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-device");
    }

    /**
     * Screens of a test are never destroyed, and the support library's broadcast manager and the
     * open-ride flag outlive it: as in a new process, the next test starts with neither.
     */
    @After
    public void forgetOpenScreens() throws ReflectiveOperationException {
        // Clearing the static singleton makes the next getInstance build a fresh manager, so
        // receivers registered by this test's screens can't get the next test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A screen left open would otherwise leave this flag true into the next test.
        OnRideStatusActivity.isActive = false;
    }

    /** Points the app's API at that address from its next request on (the app builds its service once). */
    protected static void pointApiAt(String url) {
        // Setting the URL alone isn't enough: the cached service built with the old URL is cleared
        // so the next request rebuilds it from productionBaseUrl.
        ApiClient.productionBaseUrl = url;
        try {
            Field service = ApiClient.class.getDeclaredField("service");
            service.setAccessible(true);
            service.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than silently keeping the old address.
            throw new AssertionError(e);
        }
    }

    /**
     * Pulls the list down to refresh: the layout spins and tells its listener, as at the end of the
     * gesture (whose animation Robolectric doesn't run).
     */
    protected static void pull(SwipeRefreshLayout layout) {
        // The spinner is set first so the app's handler finds the layout already refreshing, as a
        // real pull leaves it.
        layout.setRefreshing(true);
        // The listener field is private, so it is read by name; onRefresh runs on the test thread
        // and the idle below runs what it posted.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pulls a list that shows one row: while the answer is pending the list holds no row to tap,
     * and the answer brings the row back; offline, a pull sends nothing, its spinner stops and the
     * row stays.
     */
    protected static void refreshesOnlineAndStopsOffline(Activity screen, ListView list) {
        // Waits until the first row is laid out, so the check starts from a list with one row.
        row(list, 0);
        SwipeRefreshLayout refresh = screen.findViewById(R.id.swipeRefreshLayout);
        // Holding the backend's lock keeps the answer back, so the empty pending list is seen
        // every time; waitFor must come after the block, or the answer could never arrive.
        synchronized (server.backend()) {
            // the server answers only after this block
            pull(refresh);
            assertEquals(0, list.getCount());
        }
        // Once the lock is released the answer arrives; success needs both the stopped spinner and
        // exactly one row back.
        waitFor(() -> !refresh.isRefreshing() && list.getCount() == 1);

        // With no active network the app sees itself offline, so the next pull must stop its
        // spinner within pull's own idle, with no waiting.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pull(refresh);
        assertFalse(refresh.isRefreshing());
        assertEquals(1, list.getCount());
    }

    /** Runs the main looper until the condition holds, as the app's network answers arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        // Fifteen seconds of wall-clock time, since answers come from the server's and client's
        // own threads rather than from the looper.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling before each check lets callbacks already posted from network threads run
            // first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep between polls gives the server and client threads time to
                // deliver.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only when the condition stayed false for the full 15 seconds.
        fail("timed out waiting");
    }

    /** A user registered on the server with a verified phone; the password is "secret1". */
    protected static Backend.User registerUser(String email, String phone) {
        Map<String, String> p = new HashMap<>();
        p.put("email", email);
        p.put("password", "secret1");
        p.put("verifyPassword", "secret1");
        p.put("contactNumber", phone);
        p.put("countryCode", "+507");
        // Registration goes through the backend's own endpoint with no cookie, so the user gets
        // whatever fields that endpoint sets.
        server.backend().handle("registration", p, null);
        // The new user is read as the last entry of the server's user list; the reply isn't used
        // to find it.
        Backend.User user = server.users().get(server.users().size() - 1);
        // Verification is set directly on the server's object rather than through an endpoint.
        user.phoneVerified = true;
        return user;
    }

    /** A registered user with a name, photo and ID card, whom Home lets find and offer rides. */
    protected static Backend.User completeUser(String email, String phone, String firstName, String lastName) {
        Backend.User user = registerUser(email, phone);
        user.firstName = firstName;
        user.lastName = lastName;
        // Both file names are derived from the id, e.g. id 7 gives 7_IMG.png and 7_ID.png.
        user.profilePic = user.id + "_IMG.png";
        user.idCard = user.id + "_ID.png";
        return user;
    }

    /** Signs the user in through the login screen, as a person does. */
    protected static LoginActivity signIn(Backend.User user) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Typing into the fields instead of calling the API lets the login screen's own request
        // and cookie handling run.
        type(login, R.id.edEmail, user.email);
        type(login, R.id.edPassword, user.password);
        login.findViewById(R.id.tvSignIn).performClick();
        // The login screen finishes itself after the server answers; only then can follow open the
        // screen it started.
        waitFor(login::isFinishing);
        return login;
    }

    /** Opens the screen that the activity started last, as Android would. */
    protected static <T extends Activity> T follow(Activity from) {
        // getNextStartedActivity takes the intent off the activity's started list, so the same
        // intent is never returned twice; with none started there is no intent and launch fails.
        return AppTestCase.<T>launch(shadowOf(from).getNextStartedActivity()).get();
    }

    /** The class name of the screen the activity started last (taken off its list). */
    protected static String nextScreen(Activity from) {
        // Consumes the intent just as follow does, so follow on the same activity afterwards won't
        // see this screen.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /** Builds and sets up the screen the Intent names, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> launch(Intent intent) {
        try {
            // Only explicit intents work here: an intent with no component fails when its class
            // name is read.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // Passing the intent along gives the new screen its extras, as a real start would.
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs the user in and follows the app from the login to Home (login → StartActivity → Home). */
    protected static HomeActivity openHome(Backend.User user) {
        // Home is returned only once its fragment container holds a fragment, which waits on the
        // app's network answers.
        HomeActivity home = follow(follow(signIn(user)));
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        return home;
    }

    /** The server's session cookie for the user, as another device of theirs would hold it. */
    protected static String session(Backend.User user) {
        // Logs in through the backend directly, so the cookie the app stored is untouched; the
        // reply's setCookie value is returned.
        return server.backend().handle("j_spring_security_check",
                params("j_username", user.email, "j_password", user.password), null).setCookie;
    }

    /** Calls the server as the user (own session), e.g. call(u, "requestRide", "rideId", "3"); it must answer 200. */
    protected static Backend.Reply call(Backend.User user, String endpoint, String... keysAndValues) {
        return call(session(user), endpoint, keysAndValues);
    }

    private static Backend.Reply call(String cookie, String endpoint, String... keysAndValues) {
        Backend.Reply reply = server.backend().handle(endpoint, params(keysAndValues), cookie);
        // Any status other than 200 fails the test here, so helpers built on call need no status
        // checks of their own.
        assertEquals(200, reply.status);
        return reply;
    }

    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> p = new HashMap<>();
        // Keys and values alternate; an odd count throws on the last key, e.g. ("a", "1", "b")
        // fails at i = 2.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return p;
    }

    /** Ends the app's session on the server (logout with the app's cookie), as when it expires. */
    protected static void expireSession() {
        // The cookie the app stored at login is the one ended, so the app's next request meets a
        // session the server has closed.
        call(BoteApp.getInstance().getPrefs().getString("app_cookie"), "logout");
    }

    /** The server's ride with that id. */
    protected static Backend.Ride ride(int id) {
        // get() throws when no ride has that id, which fails the test.
        return server.rides().stream().filter(r -> r.id == id).findFirst().get();
    }

    /** The server's booking (a rider's ride setting) with that id. */
    protected static Backend.Booking booking(int id) {
        return server.bookings().stream().filter(b -> b.id == id).findFirst().get();
    }

    /** Delivers a data message (key, value, ...) to the app's messaging service; returns what it posted, read at once. */
    protected static Notification push(String... keysAndValues) {
        // Each key/value pair becomes a string extra on the intent the messaging service receives.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The service is created and started with the message intent, with flags 0 and start id 1.
        Robolectric.buildService(BoteFirebaseMessagingService.class, message).create().startCommand(0, 1);
        String id = message.getStringExtra("pushNotificationId");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Read right after the start command and before idling; without a pushNotificationId
        // nothing is looked up and null is returned, and the id must parse as an int.
        Notification posted = id == null ? null : shadowOf(manager).getNotification(Integer.parseInt(id));
        // Idling afterwards lets work the service posted to the main looper run before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        return posted;
    }

    /** Delivers the server's notification as the push it sends. */
    protected static Notification push(Backend.Notification n) {
        List<String> data = new ArrayList<>();
        // Every payload value is read as a string; a nested object or array in the payload would
        // throw.
        for (Map.Entry<String, JsonElement> e : n.payload.entrySet()) {
            data.add(e.getKey());
            data.add(e.getValue().getAsString());
        }
        // The notification's id is added so the push below can return what was posted under it.
        data.add("pushNotificationId");
        data.add("" + n.id);
        return push(data.toArray(new String[0]));
    }

    /** Taps the system notification: opens the screen its intent names. */
    protected static <T extends Activity> T open(Notification notification) {
        // The pending intent's saved intent names the screen, and it is launched directly rather
        // than sent.
        return AppTestCase.<T>launch(shadowOf(notification.contentIntent).getSavedIntent()).get();
    }

    /** The message of the dialog shown last, or null when none shows. */
    protected static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as none, even while an earlier dialog still shows.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // Only dialogs with the standard message view have a message; for others null is returned.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Whether a progress dialog shows. */
    protected static boolean progressShowing() {
        // Checks every dialog shown so far, not only the latest.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Waits for the alert with this message. */
    protected static void waitForMessage(String message) {
        // Calling equals on the expected message handles a null from shownMessage.
        waitFor(() -> message.equals(shownMessage()));
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE/NEGATIVE) of the alert showing. */
    protected static void tapAlert(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling lets the button's handler and whatever it posts run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the OK (positive) button of the alert showing. */
    protected static void tapOk() {
        tapAlert(DialogInterface.BUTTON_POSITIVE);
    }

    /** The text the TextView with that id shows. */
    protected static String text(View parent, int id) {
        // Throws if the id is missing or its view is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text the screen's TextView with that id shows. */
    protected static String text(Activity screen, int id) {
        // Searches the whole window, including views outside the content layout.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Types the text into the screen's field. */
    protected static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** The message under the form (tvErrorMessage), or null when it is hidden. */
    protected static String error(Activity screen) {
        TextView error = screen.findViewById(R.id.tvErrorMessage);
        // Only VISIBLE counts; INVISIBLE and GONE both give null.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /** The row view the list shows at that position once laid out. */
    protected static View row(ListView list, int position) {
        waitFor(() -> {
            // Advancing the looper clock by 20 ms each round lets delayed layout passes run, which
            // a plain idle would not.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.getChildCount() > position;
        });
        // getChildAt indexes the row views laid out, counted from the first row on screen.
        return list.getChildAt(position);
    }

    /** Taps a place field and answers the Places screen with the given place. */
    protected static void pickPlace(Activity screen, int field, String name, String address, double lat, double lng) {
        // The field's click must start the place-picker activity, whose request is then answered
        // with RESULT_OK.
        screen.findViewById(field).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        // resultIntent builds the data the app reads back as the chosen place.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
                PlaceAutocomplete.resultIntent(name, address, lat, lng));
    }

    /** Taps the date field and sets the date (month from 0) in its picker. */
    protected static void pickDate(Activity screen, int field, int year, int month, int day) {
        screen.findViewById(field).performClick();
        // Idling lets the click's dialog show before it is fetched as the latest.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month is zero-based, as the date picker takes it: 0 is January and 11 is December.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the photo and answers the picture screen as GetPictureActivity returns a cropped file; returns its bytes. */
    protected static byte[] photo(Activity screen, int view, String name) throws IOException {
        screen.findViewById(view).performClick();
        // Checked to be GetPictureActivity, so a wrong target fails here instead of at the result.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(GetPictureActivity.class.getName(), request.getComponent().getClassName());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The file holds marker bytes, not an image, e.g. name a.jpg gives the text "jpeg a.jpg",
        // which tests can compare with what the server received.
        Files.write(file.toPath(), ("jpeg " + name).getBytes());
        // The app reads the cropped file's path from the image_path extra.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("image_path", file.getPath()));
        return Files.readAllBytes(file.toPath());
    }

    /**
     * The device reports a position with that time. It reaches only a listener that has had no
     * position yet (see stubs/android/README.md).
     */
    protected static void reportLocation(double lat, double lng, long time) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(time);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Idling lets the listener callbacks queued on the main looper run.
        shadowOf(manager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map the screen's map fragment drew on. */
    protected static GoogleMap map(FragmentActivity screen) {
        // A one-element array holds the map, since the lambda can't assign a local; it stays null
        // if the callback hasn't run by the idle.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mMapFragment))
                .getMapAsync(m -> map[0] = m);
        // The fragment delivers the map through the looper, so it is read only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }
}
