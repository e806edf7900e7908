/*
 * Checks where StartActivity routes: with is_login unset it opens LoginActivity, and with is_login
 * true in the app's preferences it opens HomeActivity.
 */
package com.altevo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.altevo.authentication.LoginActivity;
import com.altevo.home.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartActivityTest extends AppTestCase {

    private Activity startAndFollow() {
        return follow(Robolectric.buildActivity(StartActivity.class).setup().get());
    }

    @Test
    public void opensLoginWhenLoggedOut() {
        assertEquals(LoginActivity.class, startAndFollow().getClass());
    }

    @Test
    public void opensHomeWhenLoggedIn() {
        // Only the preference flag is set; no session or user exists on the server.
        BoteApp.getInstance().getPrefs().putBoolean("is_login", true);
        assertEquals(HomeActivity.class, startAndFollow().getClass());
    }
}
