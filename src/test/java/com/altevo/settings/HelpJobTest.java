/*
 * Tests the Help screen's feedback form. One test reaches it from the home drawer, fills in the
 * name and message, sends, and checks the entry the test server stored. The other builds the
 * screen directly and checks that a missing name or a blank message is refused without any request
 * reaching the server.
 */
package com.altevo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.altevo.AppTestCase;
import com.altevo.home.HomeActivity;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

public class HelpJobTest extends AppTestCase {

    @Test
    public void sendsFeedbackFromHelp() {
        Backend.User user = registerUser("helpjob1@example.com", "66000001");
        HomeActivity home = openHome(user);
        home.findViewById(R.id.tvHelp).performClick();
        ContactUsActivity screen = follow(home);

        // The name is padded with spaces and must reach the server trimmed, as the assertion below
        // expects.
        type(screen, R.id.edName, " Marta ");
        type(screen, R.id.edFeedback, "The map does not load at night.");
        screen.findViewById(R.id.ivSend).performClick();
        waitForMessage("Thank you for your feedback");
        tapOk();

        assertTrue(screen.isFinishing());
        Map<String, String> sent = server.backend().feedback().get(server.backend().feedback().size() - 1);
        // The three fields are joined with "|" so that one comparison shows all of them on
        // failure.
        assertEquals(user.id + "|Marta|The map does not load at night.",
                sent.get("userId") + "|" + sent.get("name") + "|" + sent.get("message"));
    }

    @Test
    public void feedbackNeedsNameAndMessage() {
        signIn(registerUser("helpjob2@example.com", "66000002"));
        ContactUsActivity screen = Robolectric.buildActivity(ContactUsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContactUsActivity.class)).setup().get();
        TextView error = screen.findViewById(R.id.tvErrorMessage);
        // Counting the entries first lets the end of the test prove that nothing was sent.
        int before = server.backend().feedback().size();

        type(screen, R.id.edFeedback, "Hello");
        screen.findViewById(R.id.ivSend).performClick();
        assertEquals(screen.getString(R.string.alert_feedback_name), error.getText().toString());
        type(screen, R.id.edName, "Marta");
        // A message of only spaces counts as empty.
        type(screen, R.id.edFeedback, "   ");
        screen.findViewById(R.id.ivSend).performClick();
        assertEquals(screen.getString(R.string.alert_feedback_message), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        // Idling runs any posted work, so a request sent by mistake would already be stored before
        // the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, server.backend().feedback().size());
    }
}
