package com.altevo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altevo.AppTestCase;
import com.altevo.home.HomeActivity;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class HelpJobTest extends AppTestCase {

    @Test
    public void sendsFeedbackFromHelp() {
        Backend.User user = registerUser("helpjob1@example.com", "66000001");
        HomeActivity home = follow(follow(signIn(user)));
        home.findViewById(R.id.tvHelp).performClick();
        ContactUsActivity screen = follow(home);

        ((EditText) screen.findViewById(R.id.edName)).setText(" Marta ");
        ((EditText) screen.findViewById(R.id.edFeedback)).setText("The map does not load at night.");
        screen.findViewById(R.id.ivSend).performClick();
        waitFor(() -> "Thank you for your feedback".equals(shownMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        Map<String, String> sent = server.backend().feedback().get(server.backend().feedback().size() - 1);
        assertEquals(user.id + "|Marta|The map does not load at night.",
                sent.get("userId") + "|" + sent.get("name") + "|" + sent.get("message"));
    }

    @Test
    public void feedbackNeedsNameAndMessage() {
        signIn(registerUser("helpjob2@example.com", "66000002"));
        ContactUsActivity screen = Robolectric.buildActivity(ContactUsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContactUsActivity.class)).setup().get();
        TextView error = screen.findViewById(R.id.tvErrorMessage);
        int before = server.backend().feedback().size();

        ((EditText) screen.findViewById(R.id.edFeedback)).setText("Hello");
        screen.findViewById(R.id.ivSend).performClick();
        assertEquals(screen.getString(R.string.alert_feedback_name), error.getText().toString());
        ((EditText) screen.findViewById(R.id.edName)).setText("Marta");
        ((EditText) screen.findViewById(R.id.edFeedback)).setText("   ");
        screen.findViewById(R.id.ivSend).performClick();
        assertEquals(screen.getString(R.string.alert_feedback_message), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, server.backend().feedback().size());
    }
}
