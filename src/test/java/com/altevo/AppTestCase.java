package com.altevo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.altevo.authentication.LoginActivity;
import com.altevo.home.OnRideStatusActivity;
import com.altevo.net.SocketManager;
import com.altevo.network.ApiClient;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;
import com.altevo.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app against the stand-in server of stubs/server: one server for
 * the whole run, the app's settings pointed at it, a device id set (Robolectric has none).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static StubServer server;

    @Before
    public void pointAtServer() throws IOException {
        if (server == null) {
            server = StubServer.start(0);
        }
        ApiClient.productionBaseUrl = server.apiBaseUrl();
        ApiClient.s3BaseUrl = server.mediaBaseUrl();
        ApiClient.mapsBaseUrl = server.mapsBaseUrl();
        SocketManager.serverHost = "127.0.0.1";
        SocketManager.serverPort = server.socketPort();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-device");
    }

    /**
     * Screens of a test are never destroyed, and the support library's broadcast manager and the
     * open-ride flag outlive it: as in a new process, the next test starts with neither.
     */
    @After
    public void forgetOpenScreens() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        OnRideStatusActivity.isActive = false;
    }

    /** Runs the main looper until the condition holds, as the app's network answers arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
        server.backend().handle("registration", p, null);
        Backend.User user = server.users().get(server.users().size() - 1);
        user.phoneVerified = true;
        return user;
    }

    /** Signs the user in through the login screen, as a person does. */
    protected static LoginActivity signIn(Backend.User user) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edEmail)).setText(user.email);
        ((EditText) login.findViewById(R.id.edPassword)).setText(user.password);
        login.findViewById(R.id.tvSignIn).performClick();
        waitFor(login::isFinishing);
        return login;
    }

    /** Opens the screen that the activity started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The message of the dialog shown last, or null when none shows. */
    protected static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
