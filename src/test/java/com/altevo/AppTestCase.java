package com.altevo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.altevo.net.SocketManager;
import com.altevo.network.ApiClient;
import com.altevo.stubserver.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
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
}
