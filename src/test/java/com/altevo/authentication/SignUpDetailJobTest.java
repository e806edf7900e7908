package com.altevo.authentication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altevo.AppTestCase;
import com.altevo.panama.R;
import com.altevo.profile.UpdateIDCardDetailsActivity;
import com.altevo.stubserver.Backend;
import com.altevo.utils.GetPictureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SignUpDetailJobTest extends AppTestCase {

    /** Step 3 as VerifyOTPActivity opens it, for a user whose phone is verified and who holds a session. */
    private SignUpDetailActivity open(String email, String phone) {
        signIn(registerUser(email, phone));
        return Robolectric.buildActivity(SignUpDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignUpDetailActivity.class)).setup().get();
    }

    /** Taps the photo and answers the picture screen as GetPictureActivity returns a cropped file. */
    private static byte[] photo(Activity screen, String name) throws IOException {
        screen.findViewById(R.id.ivUserPhoto).performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(GetPictureActivity.class.getName(), request.getComponent().getClassName());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), ("jpeg " + name).getBytes());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("image_path", file.getPath()));
        return Files.readAllBytes(file.toPath());
    }

    private static String error(Activity screen) {
        TextView error = screen.findViewById(R.id.tvErrorMessage);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void entersNameGenderBirthDateAndPhoto() throws IOException {
        SignUpDetailActivity screen = open("signupdetail1@example.com", "64100001");
        Backend.User user = server.users().get(server.users().size() - 1);

        byte[] photo = photo(screen, "face.jpg");
        ((EditText) screen.findViewById(R.id.edFirstName)).setText("Ana");
        ((EditText) screen.findViewById(R.id.edLastName)).setText("Ruiz");
        screen.findViewById(R.id.flFemale).performClick();
        screen.findViewById(R.id.edBirthDate).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(1990, 4, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.tvCardDetail).performClick();
        waitFor(screen::isFinishing);

        assertEquals(UpdateIDCardDetailsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ana Ruiz F 1990-05-17 " + user.id + "_IMG.png", user.firstName + " " + user.lastName
                + " " + user.gender + " " + user.dob + " " + user.profilePic);
        assertArrayEquals(photo, server.media("user_photo/" + user.id + "_IMG.png"));
    }

    @Test
    public void asksForPhotoNamesGenderAndBirthDateInTurn() throws IOException {
        SignUpDetailActivity screen = open("signupdetail2@example.com", "64100002");
        View next = screen.findViewById(R.id.tvCardDetail);

        next.performClick();
        assertEquals(screen.getString(R.string.alert_image), error(screen));
        photo(screen, "face2.jpg");
        assertEquals(null, error(screen));
        next.performClick();
        assertEquals(screen.getString(R.string.alert_first_name), error(screen));
        ((EditText) screen.findViewById(R.id.edFirstName)).setText("Luis");
        assertEquals(null, error(screen));
        next.performClick();
        assertEquals(screen.getString(R.string.alert_last_name), error(screen));
        ((EditText) screen.findViewById(R.id.edLastName)).setText("Vega");
        next.performClick();
        assertEquals(screen.getString(R.string.alert_gender), error(screen));
        screen.findViewById(R.id.flMale).performClick();
        assertEquals(null, error(screen));
        next.performClick();
        assertEquals(screen.getString(R.string.alert_dob), error(screen));
        assertEquals("", server.users().get(server.users().size() - 1).firstName);
    }
}
