/*
 * Tests the phone code screen: resending a code, accepting the right code, refusing a wrong one,
 * and reporting failures. registeredAndOnCodeScreen sets up what sign-up leaves behind: an
 * unverified user, the session cookie, and the email, number and calling code in prefs. It then
 * opens VerifyOTPActivity with a plain intent. server.lastVerificationCode returns the code the
 * stub server holds for a number, and each test compares or types it.
 */
package com.altevo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.altevo.AppTestCase;
import com.altevo.BoteApp;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;
import com.altevo.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class VerifyOtpJobTest extends AppTestCase {

    /**
     * A user just registered (phone not verified) with the session and prefs the sign-up screen
     * leaves, on the code screen the sign-up screen opens.
     */
    private static VerifyOTPActivity registeredAndOnCodeScreen(String email, String phone) {
        Backend.User user = registerUser(email, phone);
        // Marking the phone unverified leaves the final test able to prove that only a right code
        // sets it to true.
        user.phoneVerified = false;
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        // The cookie from session(user) is what later requests send, and expireSession makes the
        // server reject it.
        prefs.putString("app_cookie", session(user));
        prefs.putString("email", email);
        prefs.putString("contact_number", phone);
        // This calling code is joined to the number in the sent message: +507 and 64713001 give
        // +50764713001.
        prefs.putString("country_code", "+507");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyOTPActivity.class);
        return Robolectric.buildActivity(VerifyOTPActivity.class, intent).setup().get();
    }

    @Test
    public void resendsTheSmsCode() {
        VerifyOTPActivity otp = registeredAndOnCodeScreen("otpjob.resend@example.com", "64713001");
        // The code created at registration; a resend must replace it with a different one.
        String firstCode = server.lastVerificationCode("64713001");

        otp.findViewById(R.id.tvReSend).performClick();

        waitFor(() -> "A verification code was sent to +50764713001".equals(error(otp)));
        assertNotEquals(firstCode, server.lastVerificationCode("64713001"));
    }

    @Test
    public void codeRequestsShowFailuresAndHideTheProgress() {
        VerifyOTPActivity otp = registeredAndOnCodeScreen("otpjob.failures@example.com", "64713004");
        // A code is typed first so that Continue passes the empty check and reaches the network.
        type(otp, R.id.edOTP, "000000");

        // With the API on port 1, both resend and continue report the refused connection and hide
        // the progress.
        pointApiAt("http://127.0.0.1:1/");
        otp.findViewById(R.id.tvReSend).performClick();
        waitFor(() -> !progressShowing());
        assertEquals("Failed to connect to /127.0.0.1:1", error(otp));
        otp.findViewById(R.id.tvContinue).performClick();
        waitFor(() -> !progressShowing());
        assertEquals("Failed to connect to /127.0.0.1:1", error(otp));

        pointApiAt(server.apiBaseUrl());
        // With the session expired, both requests get a 401 shown as "Unauthorized".
        expireSession();
        otp.findViewById(R.id.tvReSend).performClick();
        waitFor(() -> !progressShowing());
        assertEquals("Unauthorized", error(otp));
        otp.findViewById(R.id.tvContinue).performClick();
        waitFor(() -> !progressShowing());
        assertEquals("Unauthorized", error(otp));
    }

    @Test
    public void verifiesThePhoneCode() {
        VerifyOTPActivity otp = registeredAndOnCodeScreen("otpjob.verify@example.com", "64713002");

        // The code the server holds is typed in, so the check must succeed.
        type(otp, R.id.edOTP, server.lastVerificationCode("64713002"));
        otp.findViewById(R.id.tvContinue).performClick();
        waitFor(otp::isFinishing);

        assertEquals(SignUpDetailActivity.class.getName(), nextScreen(otp));
        Backend.User user = server.users().get(server.users().size() - 1);
        assertTrue(user.phoneVerified);
        assertEquals(user.id, BoteApp.getInstance().getPrefs().getInt("user_id"));
        // A successful check stores the user id and the default picture name NO_PIC.png.
        assertEquals("NO_PIC.png", BoteApp.getInstance().getPrefs().getString("user_profile_pic"));
    }

    @Test
    public void codeChecksAndAWrongCode() {
        VerifyOTPActivity otp = registeredAndOnCodeScreen("otpjob.wrongcode@example.com", "64713003");
        EditText code = otp.findViewById(R.id.edOTP);

        otp.findViewById(R.id.tvContinue).performClick();
        assertEquals(otp.getString(R.string.alert_verification_code), error(otp));
        // Picks a code that surely differs from the real one: 000000, unless the real code is
        // 000000, in which case 111111.
        code.setText("000000".equals(server.lastVerificationCode("64713003")) ? "111111" : "000000");
        // Typing clears the "enter code" message at once.
        assertEquals(null, error(otp));

        otp.findViewById(R.id.tvContinue).performClick();
        waitFor(() -> "Invalid verification code".equals(error(otp)));
        assertFalse(otp.isFinishing());
        // After a refused code the screen stays open and the phone stays unverified on the server.
        assertFalse(server.users().get(server.users().size() - 1).phoneVerified);
    }
}
