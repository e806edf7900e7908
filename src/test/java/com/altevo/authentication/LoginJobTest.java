package com.altevo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.altevo.AppTestCase;
import com.altevo.BoteApp;
import com.altevo.StartActivity;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class LoginJobTest extends AppTestCase {

    @Test
    public void signsInWithEmailAndPassword() {
        Map<String, String> p = new HashMap<>();
        p.put("email", "ana@example.com");
        p.put("password", "secret1");
        p.put("verifyPassword", "secret1");
        p.put("contactNumber", "60001234");
        server.backend().handle("registration", p, null);
        Backend.User user = server.users().get(server.users().size() - 1);
        user.phoneVerified = true;

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edEmail)).setText("ana@example.com");
        ((EditText) login.findViewById(R.id.edPassword)).setText("secret1");
        login.findViewById(R.id.tvSignIn).performClick();

        waitFor(login::isFinishing);
        assertEquals(StartActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(BoteApp.getInstance().getPrefs().getBoolean("is_login"));
        assertEquals(user.id, BoteApp.getInstance().getPrefs().getInt("user_id"));
    }
}
