/*
 * Drives the login screen under Robolectric against the stub backend and checks what each path
 * leaves behind. A good email and password open StartActivity and write the user, session cookie,
 * licence and vehicle into shared preferences. A wrong password keeps the screen open, and an
 * unverified phone sends the user to code verification. Further tests cover the field checks that
 * run before any request, a password reset request, a 404 on both login and reset, and the terms
 * link in the login and sign-up footers. Each test registers its own email and phone number, and
 * inherited AppTestCase helpers wait for the asynchronous answers.
 */
package com.altevo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.altevo.AppTestCase;
import com.altevo.BoteApp;
import com.altevo.StartActivity;
import com.altevo.panama.R;
import com.altevo.settings.HTMLContentActivity;
import com.altevo.stubserver.Backend;
import com.altevo.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginJobTest extends AppTestCase {

    /**
     * Builds a LoginActivity through setup(), which creates, starts and resumes it, without
     * signing anyone in; tests use it where they fill the form themselves rather than going
     * through signIn.
     */
    private static LoginActivity openLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Taps the "Terms & Conditions" link in the footer. */
    private static void tapTermsLink(Activity screen) {
        // The link lives in a span inside the footer text, and performClick on the TextView does
        // not reach a span, so the span's onClick is called directly with the footer as its view.
        TextView footer = screen.findViewById(R.id.tvFooter);
        Spanned text = (Spanned) footer.getText();
        // The cast fails if the footer text is not Spanned, and index 0 takes the first
        // ClickableSpan, so an earlier link added to the footer would be opened instead of the
        // terms.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(footer);
    }

    @Test
    public void signsInWithEmailAndPasswordStoringUserLicenceAndVehicle() {
        // The returned record is the server-side user, changed in place below, so the login answer
        // carries the name, licence and vehicle set here.
        Backend.User user = registerUser("loginjob.loginstores@example.com", "64711235");
        user.firstName = "Lena";
        user.license = new Backend.License();
        user.license.id = 901;
        user.license.number = "L-77";
        user.license.expirationDate = "2030-05-31";
        user.vehicle = new Backend.Vehicle();
        user.vehicle.id = 902;
        user.vehicle.capacity = 4;
        user.vehicle.makeYear = 2019;
        user.vehicle.plateNumber = "AB123";

        // signIn fills the form and waits for the answer; the only screen the activity must start
        // afterwards is StartActivity.
        LoginActivity login = signIn(user);

        assertEquals(StartActivity.class.getName(), nextScreen(login));
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        assertTrue(prefs.getBoolean("is_login"));
        assertEquals(user.id, prefs.getInt("user_id"));
        assertEquals("loginjob.loginstores@example.com", prefs.getString("email"));
        assertEquals("Lena", prefs.getString("first_name"));
        assertEquals("64711235", prefs.getString("contact_number"));
        assertTrue(prefs.getBoolean("is_password"));
        // The stored cookie keeps its name, so it is stored as the whole name=value pair, not the
        // bare session id.
        assertTrue(prefs.getString("app_cookie").startsWith("JSESSIONID="));
        assertEquals(901, prefs.getInt("license_id"));
        assertEquals("L-77", prefs.getString("license_number"));
        assertEquals("2030-05-31", prefs.getString("license_expiry_date"));
        assertEquals(902, prefs.getInt("vehicle_id"));
        // Capacity is set as the int 4 but read back as the string "4", while the make year stays
        // an int; reading either key with the other type breaks these asserts.
        assertEquals("4", prefs.getString("vehicle_capacity"));
        assertEquals(2019, prefs.getInt("vehicle_make_year"));
        assertEquals("AB123", prefs.getString("vehicle_plate_number"));
    }

    @Test
    public void loginChecksInputAndReportsAWrongPassword() {
        registerUser("loginjob.wrongpass@example.com", "64711236");
        LoginActivity login = openLogin();

        // Checks run in a fixed order before any request: empty email, then email format
        // ("wrongpass" has no @), then empty password.
        login.findViewById(R.id.tvSignIn).performClick();
        assertEquals(login.getString(R.string.alert_email_address), shownMessage());

        type(login, R.id.edEmail, "wrongpass");
        login.findViewById(R.id.tvSignIn).performClick();
        assertEquals(login.getString(R.string.alert_valid_email), shownMessage());

        type(login, R.id.edEmail, "loginjob.wrongpass@example.com");
        login.findViewById(R.id.tvSignIn).performClick();
        assertEquals(login.getString(R.string.alert_password), shownMessage());

        // Only a form that passes all three checks reaches the server, whose refusal text is shown
        // while the activity stays open and is_login stays false.
        type(login, R.id.edPassword, "not-the-password");
        login.findViewById(R.id.tvSignIn).performClick();
        waitForMessage("Invalid email or password");
        assertFalse(login.isFinishing());
        assertFalse(BoteApp.getInstance().getPrefs().getBoolean("is_login"));
    }

    @Test
    public void unverifiedPhoneLeadsToCodeVerification() {
        Backend.User user = registerUser("loginjob.unverified@example.com", "64711237");
        user.phoneVerified = false;
        // The code the server holds from registration, kept so the end of the test can prove that
        // a new code was sent.
        String oldCode = server.lastVerificationCode("64711237");

        LoginActivity login = signIn(user);

        // peekNextStartedActivity leaves the intent queued, so follow(login) can still open the
        // same screen afterwards.
        Intent next = shadowOf(login).peekNextStartedActivity();
        assertEquals(VerifyOTPActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is_request_code", false));
        assertFalse(BoteApp.getInstance().getPrefs().getBoolean("is_login"));
        VerifyOTPActivity otp = follow(login);
        assertEquals("64711237", text(otp, R.id.edPhoneNumber));
        // The message joins the calling code +507 and the number 64711237 into +50764711237.
        waitFor(() -> text(otp, R.id.tvErrorMessage).equals("A verification code was sent to +50764711237"));
        assertNotEquals(oldCode, server.lastVerificationCode("64711237"));
    }

    @Test
    public void requestsAPasswordResetLink() {
        Backend.User user = registerUser("loginjob.forgot@example.com", "64711238");
        LoginActivity login = openLogin();
        login.findViewById(R.id.ivForgotPassword).performClick();
        ForgotPasswordActivity forgot = follow(login);

        forgot.findViewById(R.id.tvDone).performClick();
        assertEquals(forgot.getString(R.string.alert_email_address), text(forgot, R.id.tvErrorMessage));
        type(forgot, R.id.edEmail, "loginjob.forgot@example.com");
        forgot.findViewById(R.id.tvDone).performClick();

        waitFor(() -> text(forgot, R.id.tvErrorMessage).equals("A password reset link was sent to loginjob.forgot@example.com"));
        // The reset request changed the stored password on the server record, so it no longer
        // equals secret1.
        assertNotEquals("secret1", user.password);
    }

    @Test
    public void loginAndPasswordResetShowAnHttpError() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.ivForgotPassword).performClick();
        ForgotPasswordActivity forgot = follow(login);
        // Both screens are opened first, then the API base is rewritten from /api/ to /missing/,
        // so each of the two requests gets a 404 whose reason phrase "Not Found" is shown.
        pointApiAt(server.apiBaseUrl().replace("/api/", "/missing/"));

        type(login, R.id.edEmail, "loginjob.httperror@example.com");
        type(login, R.id.edPassword, "secret1");
        login.findViewById(R.id.tvSignIn).performClick();
        waitForMessage("Not Found");
        // The progress indicator must be hidden again once the error is shown.
        assertFalse(progressShowing());

        type(forgot, R.id.edEmail, "loginjob.httperror@example.com");
        forgot.findViewById(R.id.tvDone).performClick();
        // The reset screen shows its error under the form rather than as a message, so the test
        // waits for the progress to hide and then reads that error.
        waitFor(() -> !progressShowing());
        assertEquals("Not Found", error(forgot));
    }

    @Test
    public void opensTermsAndConditionsFromLoginAndSignUp() {
        LoginActivity login = openLogin();
        tapTermsLink(login);
        HTMLContentActivity terms = follow(login);

        assertEquals(login.getString(R.string.menu_terms_conditions), text(terms, R.id.tvActionBarTitle));
        // The HTML body arrives asynchronously, so the test waits until it begins with the heading
        // text.
        waitFor(() -> text(terms, R.id.tvHTMLContent).startsWith("Terms and conditions"));

        // The same login activity is reused to reach sign-up, and follow returns whichever screen
        // it started last.
        login.findViewById(R.id.tvSignUp).performClick();
        SignUpActivity signUp = follow(login);
        tapTermsLink(signUp);
        HTMLContentActivity fromSignUp = follow(signUp);
        waitFor(() -> text(fromSignUp, R.id.tvHTMLContent).startsWith("Terms and conditions"));
    }
}
