package com.altevo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.altevo.AppTestCase;
import com.altevo.BoteApp;
import com.altevo.StartActivity;
import com.altevo.stubserver.Backend;

import org.junit.Test;

public class LoginJobTest extends AppTestCase {

    @Test
    public void signsInWithEmailAndPassword() {
        Backend.User user = registerUser("ana@example.com", "60001234");

        LoginActivity login = signIn(user);

        assertEquals(StartActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(BoteApp.getInstance().getPrefs().getBoolean("is_login"));
        assertEquals(user.id, BoteApp.getInstance().getPrefs().getInt("user_id"));
    }
}
