/*
 * Tests the third sign-up step: a photo, first and last name, gender and birth date, then the tap
 * on tvCardDetail that uploads the photo and updates the profile before the ID card screen opens.
 * open() signs a fresh user in so requests carry a session, then starts the activity with a plain
 * intent. The tests check the stored profile and the uploaded bytes, a failure at each request in
 * turn, and the order in which missing fields are reported.
 */
package com.altevo.authentication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.altevo.AppTestCase;
import com.altevo.network.ApiClient;
import com.altevo.panama.R;
import com.altevo.profile.UpdateIDCardDetailsActivity;
import com.altevo.stubserver.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

public class SignUpDetailJobTest extends AppTestCase {

    /** Step 3 as VerifyOTPActivity opens it, for a user whose phone is verified and who holds a session. */
    private SignUpDetailActivity open(String email, String phone) {
        // The user is registered and signed in first, so the screen starts with a verified phone
        // and a stored session cookie.
        signIn(registerUser(email, phone));
        return Robolectric.buildActivity(SignUpDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignUpDetailActivity.class)).setup().get();
    }

    @Test
    public void entersNameGenderBirthDateAndPhoto() throws IOException {
        SignUpDetailActivity screen = open("signupdetail1@example.com", "64100001");
        // The last entry of server.users() is the user that open() just registered.
        Backend.User user = server.users().get(server.users().size() - 1);

        byte[] photo = photo(screen, R.id.ivUserPhoto, "face.jpg");
        type(screen, R.id.edFirstName, "Ana");
        type(screen, R.id.edLastName, "Ruiz");
        screen.findViewById(R.id.flFemale).performClick();
        // The month argument counts from zero: 1990, 4, 17 is stored as 1990-05-17.
        pickDate(screen, R.id.edBirthDate, 1990, 4, 17);
        screen.findViewById(R.id.tvCardDetail).performClick();
        waitFor(screen::isFinishing);

        assertEquals(UpdateIDCardDetailsActivity.class.getName(), nextScreen(screen));
        // Tapping the female option stores gender F, and the picture name is the user id followed
        // by _IMG.png, such as 7_IMG.png for user 7.
        assertEquals("Ana Ruiz F 1990-05-17 " + user.id + "_IMG.png", user.firstName + " " + user.lastName
                + " " + user.gender + " " + user.dob + " " + user.profilePic);
        // The media server holds the exact bytes that photo() placed, under user_photo/ plus the
        // picture name.
        assertArrayEquals(photo, server.media("user_photo/" + user.id + "_IMG.png"));
    }

    @Test
    public void showsAFailedUploadAndAFailedProfileUpdate() throws IOException {
        SignUpDetailActivity screen = open("signupdetail3@example.com", "64100003");
        photo(screen, R.id.ivUserPhoto, "face3.jpg");
        type(screen, R.id.edFirstName, "Eva");
        type(screen, R.id.edLastName, "Mora");
        screen.findViewById(R.id.flFemale).performClick();
        pickDate(screen, R.id.edBirthDate, 1991, 2, 3);
        View next = screen.findViewById(R.id.tvCardDetail);

        // Nothing listens on port 1, so the connection is refused and the upload, the first
        // request, fails with the connect message.
        ApiClient.s3BaseUrl = "http://127.0.0.1:1/";
        next.performClick();
        waitFor(() -> !progressShowing());
        assertEquals("Failed to connect to /127.0.0.1:1", error(screen));

        // With the upload pointed back at the media server and the API pointed at port 1, the
        // upload passes and the profile update fails, so the upload runs first.
        ApiClient.s3BaseUrl = server.mediaBaseUrl();
        pointApiAt("http://127.0.0.1:1/");
        next.performClick();
        waitFor(() -> !progressShowing());
        assertEquals("Failed to connect to /127.0.0.1:1", error(screen));

        pointApiAt(server.apiBaseUrl());
        // With the API restored and the session expired, the update gets a 401 and the screen
        // shows its reason phrase.
        expireSession();
        next.performClick();
        waitFor(() -> !progressShowing());
        assertEquals("Unauthorized", error(screen));
    }

    @Test
    public void asksForPhotoNamesGenderAndBirthDateInTurn() throws IOException {
        SignUpDetailActivity screen = open("signupdetail2@example.com", "64100002");
        View next = screen.findViewById(R.id.tvCardDetail);

        next.performClick();
        // Missing fields are reported one at a time in this order: photo, first name, last name,
        // gender, birth date.
        assertEquals(screen.getString(R.string.alert_image), error(screen));
        photo(screen, R.id.ivUserPhoto, "face2.jpg");
        // Supplying the missing input clears the message at once, before the next tap.
        assertEquals(null, error(screen));
        next.performClick();
        assertEquals(screen.getString(R.string.alert_first_name), error(screen));
        type(screen, R.id.edFirstName, "Luis");
        assertEquals(null, error(screen));
        next.performClick();
        assertEquals(screen.getString(R.string.alert_last_name), error(screen));
        type(screen, R.id.edLastName, "Vega");
        next.performClick();
        assertEquals(screen.getString(R.string.alert_gender), error(screen));
        screen.findViewById(R.id.flMale).performClick();
        assertEquals(null, error(screen));
        next.performClick();
        assertEquals(screen.getString(R.string.alert_dob), error(screen));
        // No tap that failed a check reached the server, so the first name stays empty there.
        assertEquals("", server.users().get(server.users().size() - 1).firstName);
    }
}
