/*
 * Covers the first sign-up screen, reached from login. A good registration opens VerifyOTPActivity
 * and leaves the number, calling code and session in prefs. Other tests cover a 404 and a refused
 * connection, and a calling code prefilled from the SIM country and then changed in the country
 * picker. The last test checks the order of the form checks, ending with the server refusing an
 * email that is already taken. tapSignUp and errorView read the message under the form without
 * waiting, so they only suit checks that fail before any request.
 */
package com.altevo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altevo.AppTestCase;
import com.altevo.BoteApp;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;
import com.altevo.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SignUpJobTest extends AppTestCase {

    /** The sign-up screen as the login screen's "Sign up" opens it. */
    private static SignUpActivity openSignUp() {
        // Opens login and taps its sign-up link, then follows the started intent rather than
        // building SignUpActivity directly.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvSignUp).performClick();
        return follow(login);
    }

    private static TextView errorView(SignUpActivity screen) {
        return screen.findViewById(R.id.tvErrorMessage);
    }

    /** Taps "Sign up" and returns the message shown under the form, or null when none shows. */
    private static String tapSignUp(SignUpActivity screen) {
        screen.findViewById(R.id.tvSignUp).performClick();
        // Reads the error straight after the click, with no wait, so it sees only messages set
        // during the click itself.
        return error(screen);
    }

    @Test
    public void registersWithPhoneEmailAndPassword() {
        SignUpActivity signUp = openSignUp();
        type(signUp, R.id.edPhoneNumber, "64712001");
        type(signUp, R.id.edEmail, "signupjob.signup@example.com");
        type(signUp, R.id.edPassword, "secret1");
        type(signUp, R.id.edConfirmPassword, "secret1");

        signUp.findViewById(R.id.tvSignUp).performClick();
        waitFor(signUp::isFinishing);

        assertEquals(VerifyOTPActivity.class.getName(), nextScreen(signUp));
        Backend.User user = server.users().get(server.users().size() - 1);
        assertEquals("signupjob.signup@example.com", user.email);
        assertEquals("64712001", user.contactNumber);
        // This test sets no SIM country, and the stored calling code comes out as +1.
        assertEquals("+1", user.countryCode);
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        assertEquals("64712001", prefs.getString("contact_number"));
        // After registration country_code holds a calling code such as "+1"; after a picker choice
        // it holds the ISO code "JP", as the picker test asserts.
        assertEquals("+1", prefs.getString("country_code"));
        assertTrue(prefs.getString("app_cookie").startsWith("JSESSIONID="));
    }

    @Test
    public void signUpShowsAnHttpErrorAndAConnectionFailure() {
        SignUpActivity signUp = openSignUp();
        type(signUp, R.id.edPhoneNumber, "64712004");
        type(signUp, R.id.edEmail, "signupjob.failures@example.com");
        type(signUp, R.id.edPassword, "secret1");
        type(signUp, R.id.edConfirmPassword, "secret1");

        // Rewriting /api/ to /missing/ gives a 404, shown as "Not Found".
        pointApiAt(server.apiBaseUrl().replace("/api/", "/missing/"));
        signUp.findViewById(R.id.tvSignUp).performClick();
        waitFor(() -> !progressShowing());
        assertEquals("Not Found", error(signUp));

        // Port 1 refuses the connection, and the same screen is retried without reopening it.
        pointApiAt("http://127.0.0.1:1/");
        signUp.findViewById(R.id.tvSignUp).performClick();
        waitFor(() -> !progressShowing());
        assertEquals("Failed to connect to /127.0.0.1:1", error(signUp));
    }

    @Test
    public void picksTheCountryCallingCodeStartingFromTheSimCountry() {
        // The SIM country is set before the screen is built, because the prefill happens when it
        // opens: "pa" gives +507.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("pa");
        SignUpActivity signUp = openSignUp();
        EditText code = signUp.findViewById(R.id.edCountryCode);
        assertEquals("+507", code.getText().toString());

        code.performClick();
        // The picker is added asynchronously, so the test waits for the tag before reading it.
        waitFor(() -> signUp.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER") != null);
        DialogFragment picker = (DialogFragment) signUp.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView list = picker.getDialog().findViewById(R.id.listview);
        ((EditText) picker.getDialog().findViewById(R.id.edCountryName)).setText("japan");
        waitFor(() -> list.getAdapter().getCount() == 1);
        // getView builds a new row for position 0 and clicks it, rather than a laid-out child, so
        // the row's click handling must be attached in the adapter's getView.
        list.getAdapter().getView(0, null, list).performClick();

        assertEquals("+81", code.getText().toString());
        assertEquals("JP", BoteApp.getInstance().getPrefs().getString("country_code"));
        // Picking a country also stores its id, "392" here, which the state picker later reads as
        // country_id.
        assertEquals("392", BoteApp.getInstance().getPrefs().getString("country_id"));
    }

    @Test
    public void signUpChecksInputInOrderAndShowsTheServersRefusal() {
        registerUser("signupjob.taken@example.com", "64712002");
        SignUpActivity signUp = openSignUp();

        // The checks run in this order: number empty, number length (5 and 14 digits fail, 8
        // pass), email empty, email format, password empty, password length (3 characters fail, 7
        // pass), confirmation mismatch.
        assertEquals(signUp.getString(R.string.alert_mobile_number), tapSignUp(signUp));
        type(signUp, R.id.edPhoneNumber, "64712003");
        // Typing into a field hides the error as INVISIBLE before the next tap.
        assertEquals(View.INVISIBLE, errorView(signUp).getVisibility());
        type(signUp, R.id.edPhoneNumber, "12345");
        assertEquals(signUp.getString(R.string.alert_valid_mobile_number), tapSignUp(signUp));
        type(signUp, R.id.edPhoneNumber, "12345678901234");
        assertEquals(signUp.getString(R.string.alert_valid_mobile_number), tapSignUp(signUp));
        type(signUp, R.id.edPhoneNumber, "64712003");
        assertEquals(signUp.getString(R.string.alert_email_address), tapSignUp(signUp));
        type(signUp, R.id.edEmail, "taken");
        assertEquals(signUp.getString(R.string.alert_valid_email), tapSignUp(signUp));
        type(signUp, R.id.edEmail, "signupjob.taken@example.com");
        assertEquals(View.INVISIBLE, errorView(signUp).getVisibility());
        assertEquals(signUp.getString(R.string.alert_password), tapSignUp(signUp));
        type(signUp, R.id.edPassword, "abc");
        assertEquals(signUp.getString(R.string.alert_min_password), tapSignUp(signUp));
        type(signUp, R.id.edPassword, "secret1");
        type(signUp, R.id.edConfirmPassword, "secret2");
        assertEquals(signUp.getString(R.string.alert_confirm_password_not_match), tapSignUp(signUp));
        type(signUp, R.id.edConfirmPassword, "secret1");
        assertEquals(View.INVISIBLE, errorView(signUp).getVisibility());

        // The taken email passes every local check, so only the server's refusal appears, and it
        // arrives asynchronously.
        signUp.findViewById(R.id.tvSignUp).performClick();
        waitFor(() -> errorView(signUp).getVisibility() == View.VISIBLE);
        assertEquals("This email is already registered", errorView(signUp).getText().toString());
    }
}
