/*
 * Drives the Facebook sign-in and sign-up paths of the login, sign-up and mobile-number screens
 * against the StubServer, using LoginManager and AccessToken calls that sign accounts in directly.
 * Each test first grants storage permission and signs any Facebook account out, and signs out
 * again afterwards, so a profile set by one test can't reach the next. Success cases check the
 * preferences and server records the app leaves. Failure cases repoint the API or media URL at a
 * missing path or an unreachable port, then check the message shown and that the progress dialog
 * is gone.
 */
package com.altevo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altevo.AppTestCase;
import com.altevo.BoteApp;
import com.altevo.StartActivity;
import com.altevo.network.ApiClient;
import com.altevo.network.result.FacebookUserBean;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;
import com.altevo.utils.SharedPreferencesHelper;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FacebookJobTest extends AppTestCase {

    @Before
    public void storageGrantedAndNoFacebookSession() {
        // The mobile-number screen writes the profile photo into the public pictures folder, which
        // needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginManager.signOutAccount();
    }

    @After
    public void signOutOfFacebook() {
        LoginManager.signOutAccount();
    }

    /** Taps the Facebook button and waits for the screen it opens. */
    private static Intent tapFacebook(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // The intent is peeked rather than taken, so follow can still open that screen afterwards.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).peekNextStartedActivity();
    }

    /** A verified user registered with Facebook, whose Facebook account is signed in on the phone. */
    private Backend.User registeredFacebookUser(String fbId, String firstName, String phone) {
        // The email is built from the lowercased first name, e.g. Rita gives the fbjob.rita
        // address.
        String email = "fbjob." + firstName.toLowerCase() + "@example.com";
        Map<String, String> p = new HashMap<>();
        p.put("email", email);
        p.put("contactNumber", phone);
        p.put("countryCode", "+507");
        // The token sent is fb-token- followed by the id, the same value set as the current access
        // token below.
        p.put("accessToken", "fb-token-" + fbId);
        server.backend().handle("facebookRegistration", p, null);
        Backend.User user = server.users().get(server.users().size() - 1);
        user.phoneVerified = true;
        // The same id is signed in on the device, so the app's profile request returns this
        // account.
        LoginManager.signInAccount(fbId, firstName + " Fb", email, firstName, "Fb", "female");
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-" + fbId, fbId,
                Arrays.asList("email", "public_profile"), Collections.<String>emptySet()));
        return user;
    }

    /** The mobile number screen a Facebook login of a new account leads to, its number typed. */
    private static MobileNumberActivity mobileNumberScreen(String fbId, String firstName, String pictureUrl) throws JSONException {
        // This profile carries a picture URL, which the mobile-number screen downloads on
        // Continue.
        LoginManager.signInAccount(new JSONObject()
                .put("id", fbId).put("name", firstName + " Fb").put("email", "fbjob." + firstName.toLowerCase() + "@example.com")
                .put("first_name", firstName).put("last_name", "Fb").put("gender", "male")
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl))));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tapFacebook(login, R.id.tvLoginFB);
        // A new account's Facebook login leads to MobileNumberActivity, which follow builds from
        // the login screen.
        MobileNumberActivity mobile = follow(login);
        // A valid number is typed so that Continue gets past the number checks to the picture and
        // network steps.
        type(mobile, R.id.edPhoneNumber, "64714009");
        return mobile;
    }

    /** Taps Continue and waits for the progress to go. */
    private static void tapContinue(MobileNumberActivity mobile) {
        mobile.findViewById(R.id.tvContinue).performClick();
        // The wait is for the progress to go rather than for the screen to finish, since the
        // failure cases keep the screen open.
        waitFor(() -> !progressShowing());
    }

    @Test
    public void signsInWithFacebook() {
        Backend.User user = registeredFacebookUser("fb-301", "Rita", "64714001");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // A registered account's login goes straight to StartActivity and finishes the login
        // screen.
        assertEquals(StartActivity.class.getName(), tapFacebook(login, R.id.tvLoginFB).getComponent().getClassName());
        assertTrue(login.isFinishing());
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        assertTrue(prefs.getBoolean("is_login"));
        assertEquals(user.id, prefs.getInt("user_id"));
        // A Facebook login leaves is_password false.
        assertFalse(prefs.getBoolean("is_password"));
        // The stored cookie is the server's session cookie.
        assertTrue(prefs.getString("app_cookie").startsWith("JSESSIONID="));
    }

    @Test
    public void signUpWithARegisteredFacebookAccountSignsIn() {
        Backend.User user = registeredFacebookUser("fb-304", "Nora", "64714004");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvSignUp).performClick();
        SignUpActivity signUp = follow(login);

        // Sign-up with an account the server already knows signs in instead and moves on to
        // VerifyOTPActivity.
        assertEquals(VerifyOTPActivity.class.getName(), tapFacebook(signUp, R.id.tvFacebook).getComponent().getClassName());
        assertTrue(signUp.isFinishing());
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        assertTrue(prefs.getBoolean("is_login"));
        assertEquals(user.id, prefs.getInt("user_id"));
        assertTrue(prefs.getString("app_cookie").startsWith("JSESSIONID="));
    }

    @Test
    public void signUpWithANewFacebookAccountAsksForTheMobileNumber() {
        // Signed in on the device but never registered on the server, so the server has no
        // matching user.
        LoginManager.signInAccount("fb-302", "Sam Fb", "fbjob.sam@example.com", "Sam", "Fb", "male");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvSignUp).performClick();
        SignUpActivity signUp = follow(login);

        Intent next = tapFacebook(signUp, R.id.tvFacebook);

        assertEquals(MobileNumberActivity.class.getName(), next.getComponent().getClassName());
        FacebookUserBean fbUser = next.getParcelableExtra("facebook_user_info");
        assertEquals("fbjob.sam@example.com", fbUser.getEmail());
        assertEquals("Sam", fbUser.getFirstName());
        // The token travels with the profile so that registration can be finished from the
        // mobile-number screen.
        assertNotNull(fbUser.getAccessToken());
    }

    @Test
    public void profileRequestFailuresAreShownOnLoginAndSignUp() throws JSONException {
        // A token whose account is no longer signed in: the profile request answers an error.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-fb-306", "fb-306",
                Arrays.asList("email", "public_profile"), Collections.<String>emptySet()));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no account signed in to match the token, the profile request fails; its message
        // shows in an alert and the progress closes, on login and then on sign-up.
        login.findViewById(R.id.tvLoginFB).performClick();
        waitForMessage("Error validating access token: the user is not signed in.");
        assertFalse(progressShowing());
        // Tapping OK closes the alert, so the next shownMessage check sees only the new one.
        tapOk();
        login.findViewById(R.id.tvSignUp).performClick();
        SignUpActivity signUp = follow(login);
        signUp.findViewById(R.id.tvFacebook).performClick();
        waitForMessage("Error validating access token: the user is not signed in.");
        assertFalse(progressShowing());
        tapOk();

        // A profile without gender.
        LoginManager.signOutAccount();
        // A profile without gender makes the app's JSON read fail, and that exception's message is
        // what shows.
        LoginManager.signInAccount(new JSONObject().put("id", "fb-307").put("name", "Ivy Fb")
                .put("email", "fbjob.ivy@example.com").put("first_name", "Ivy").put("last_name", "Fb"));
        login.findViewById(R.id.tvLoginFB).performClick();
        waitForMessage("No value for gender");
        assertFalse(progressShowing());
        tapOk();
        signUp.findViewById(R.id.tvFacebook).performClick();
        waitForMessage("No value for gender");
        assertFalse(progressShowing());
    }

    @Test
    public void facebookSignInShowsAnHttpErrorAndAConnectionFailure() {
        LoginManager.signInAccount("fb-308", "Eva Fb", "fbjob.eva@example.com", "Eva", "Fb", "female");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvSignUp).performClick();
        SignUpActivity signUp = follow(login);
        // Swapping the api path segment makes every API request answer 404, whose reason phrase is
        // the message shown.
        pointApiAt(server.apiBaseUrl().replace("/api/", "/missing/"));

        login.findViewById(R.id.tvLoginFB).performClick();
        waitForMessage("Not Found");
        assertFalse(progressShowing());
        tapOk();
        signUp.findViewById(R.id.tvFacebook).performClick();
        waitForMessage("Not Found");
        assertFalse(progressShowing());
        tapOk();

        // Port 1 on the local host is expected to refuse, so the request fails to connect and its
        // exception message shows.
        pointApiAt("http://127.0.0.1:1/");
        signUp.findViewById(R.id.tvFacebook).performClick();
        waitForMessage("Failed to connect to /127.0.0.1:1");
        assertFalse(progressShowing());
    }

    @Test
    public void mobileNumberShowsAPhotoThatCantBeSavedOrDownloaded() throws Exception {
        MobileNumberActivity mobile = mobileNumberScreen("fb-309", "Max", "http://127.0.0.1:1/fb-309.png");
        // The pictures folder is one that can't be written.
        Path pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toPath();
        // The folder is deleted first because a link can't be created over an existing path; the
        // finally removes the link again.
        Files.delete(pictures);
        Files.createSymbolicLink(pictures, Paths.get("/sys"));
        try {
            tapContinue(mobile);
            assertEquals("Permission denied", error(mobile));
        } finally {
            Files.delete(pictures);
        }

        // With the link gone the save can go ahead, and the download from the unreachable picture
        // URL fails instead.
        tapContinue(mobile);
        assertEquals("Error while downloading facebook image.", error(mobile));
    }

    @Test
    public void mobileNumberShowsUploadAndSignUpFailures() throws JSONException {
        // The picture comes from the server's media, so only the upload and sign-up calls can fail
        // below.
        MobileNumberActivity mobile = mobileNumberScreen("fb-310", "Ada", server.mediaBaseUrl() + "facebook/NO_PIC.png");

        // Each step breaks one thing at a time: first the media upload, then, with media restored,
        // the API path, then the API host.
        ApiClient.s3BaseUrl = "http://127.0.0.1:1/";
        tapContinue(mobile);
        assertEquals("Failed to connect to /127.0.0.1:1", error(mobile));

        ApiClient.s3BaseUrl = server.mediaBaseUrl();
        pointApiAt(server.apiBaseUrl().replace("/api/", "/missing/"));
        tapContinue(mobile);
        assertEquals("Not Found", error(mobile));

        // Now the whole API is unreachable, so sign-up fails to connect.
        pointApiAt("http://127.0.0.1:1/");
        tapContinue(mobile);
        assertEquals("Failed to connect to /127.0.0.1:1", error(mobile));
    }

    @Test
    public void finishesFacebookRegistrationWithAMobileNumber() throws Exception {
        JSONObject profile = new JSONObject()
                .put("id", "fb-303").put("name", "Tom Fb").put("email", "fbjob.tom@example.com")
                .put("first_name", "Tom").put("last_name", "Fb").put("gender", "male")
                .put("picture", new JSONObject().put("data", new JSONObject()
                        .put("url", server.mediaBaseUrl() + "facebook/NO_PIC.png")));
        LoginManager.signInAccount(profile);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tapFacebook(login, R.id.tvLoginFB);
        MobileNumberActivity mobile = follow(login);
        TextView error = mobile.findViewById(R.id.tvErrorMessage);
        EditText phone = mobile.findViewById(R.id.edPhoneNumber);

        // An empty number gives the missing-number message, a five-digit one the invalid-number
        // message, and the eight-digit number passes the checks.
        mobile.findViewById(R.id.tvContinue).performClick();
        assertEquals(mobile.getString(R.string.alert_mobile_number), error.getText().toString());
        phone.setText("12345");
        mobile.findViewById(R.id.tvContinue).performClick();
        assertEquals(mobile.getString(R.string.alert_valid_mobile_number), error.getText().toString());
        phone.setText("64714003");
        mobile.findViewById(R.id.tvContinue).performClick();
        // The screen finishes only after the server has registered the user.
        waitFor(mobile::isFinishing);

        assertEquals(View.GONE, error.getVisibility());
        assertEquals(VerifyOTPActivity.class.getName(), nextScreen(mobile));
        // The new user is taken as the last one in the server's list.
        Backend.User user = server.users().get(server.users().size() - 1);
        assertEquals("fbjob.tom@example.com", user.email);
        assertEquals("64714003", user.contactNumber);
        assertEquals("Tom", user.firstName);
        // The profile's gender male is stored on the server as M.
        assertEquals("M", user.gender);
        // The token held on the device was sent with the registration.
        assertTrue(user.facebookTokens.contains(AccessToken.getCurrentAccessToken().getToken()));
        // The downloaded profile picture was uploaded to the server's media under the user's
        // profilePic name.
        assertNotNull(server.media("user_photo/" + user.profilePic));
        assertTrue(BoteApp.getInstance().getPrefs().getString("app_cookie").startsWith("JSESSIONID="));
    }
}
