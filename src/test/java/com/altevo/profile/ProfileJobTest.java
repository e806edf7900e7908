package com.altevo.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import com.altevo.utils.GetPictureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ProfileJobTest extends AppTestCase {

    /** A user with a filled profile, licence, vehicle and ID card. */
    private static Backend.User profileUser(String email, String phone) {
        Backend.User user = registerUser(email, phone);
        user.firstName = "Ana";
        user.lastName = "Ruiz";
        user.gender = "F";
        user.dob = "1990-05-17";
        user.nationality = "Panamanian";
        user.city = "David";
        user.state = "Chiriqui";
        user.profilePic = user.id + "_IMG.png";
        user.idCard = user.id + "_ID.png";
        user.idCardNumber = "8-123-456";
        user.idCardExpiryDate = "2030-01-31";
        user.license = new Backend.License();
        user.license.fullName = "Ana Ruiz";
        user.license.number = "LIC-77";
        user.license.expirationDate = "2029-06-30";
        user.vehicle = new Backend.Vehicle();
        user.vehicle.plateNumber = "AB-1234";
        user.vehicle.model = "Corolla";
        user.vehicle.brandName = "Toyota";
        user.vehicle.makeYear = 2015;
        return user;
    }

    /** Signs the user in and follows StartActivity to the home screen. */
    private static HomeActivity home(Backend.User user) {
        return follow(follow(signIn(user)));
    }

    /** The drawer of the home screen (its header repeats ids of the profile tabs). */
    private static View drawer(HomeActivity home) {
        return (View) home.findViewById(R.id.tvHome).getParent();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static View tap(HomeActivity home, View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(R.id.fragment_container);
    }

    @Test
    public void showsProfileLicenceVehicleAndIdTabs() {
        HomeActivity home = home(profileUser("profilejob1@example.com", "62000001"));

        View tabs = tap(home, drawer(home).findViewById(R.id.ivUserPhoto));
        assertEquals(home.getString(R.string.title_profile), text(home, R.id.tvActionBarTitle));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivEdit).getVisibility());
        assertEquals("Ana Ruiz|Female|Panamanian|David,Chiriqui|1990-05-17", text(tabs, R.id.tvName) + "|"
                + text(tabs, R.id.tvGender) + "|" + text(tabs, R.id.tvNationality) + "|"
                + text(tabs, R.id.tvAddress) + "|" + text(tabs, R.id.tvDOB));

        tabs = tap(home, tabs.findViewById(R.id.llLicence));
        assertEquals("Ana Ruiz|LIC-77|2029-06-30", text(tabs, R.id.edName) + "|"
                + text(tabs, R.id.edLicenseNumber) + "|" + text(tabs, R.id.edExpiryDate));

        tabs = tap(home, tabs.findViewById(R.id.llVehicle));
        assertEquals("AB-1234|Corolla|Toyota|2015", text(tabs, R.id.edVehicleNumber) + "|"
                + text(tabs, R.id.edVehicleModel) + "|" + text(tabs, R.id.edVehicleName) + "|"
                + text(tabs, R.id.edModelYear));

        tabs = tap(home, tabs.findViewById(R.id.llID));
        assertEquals("8-123-456|2030-01-31", text(tabs, R.id.edIdNumber) + "|" + text(tabs, R.id.edExpiryDate));
    }

    @Test
    public void editsProfileWithNewPhoto() throws IOException {
        Backend.User user = profileUser("profilejob2@example.com", "62000002");
        HomeActivity home = home(user);
        tap(home, drawer(home).findViewById(R.id.ivUserPhoto));
        tap(home, home.findViewById(R.id.ivEdit));
        EditProfileActivity edit = follow(home);
        assertEquals("Ana|Ruiz|1990-05-17", text(edit, R.id.edFirstName) + "|" + text(edit, R.id.edLastName)
                + "|" + text(edit, R.id.edBirthDate));

        edit.findViewById(R.id.ivUserPhoto).performClick();
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(GetPictureActivity.class.getName(), request.getComponent().getClassName());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "profilejob2.jpg");
        Files.write(photo.toPath(), "jpeg profilejob2".getBytes());
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("image_path", photo.getPath()));
        ((EditText) edit.findViewById(R.id.edFirstName)).setText("Anabel");
        edit.findViewById(R.id.flMale).performClick();
        edit.findViewById(R.id.edBirthDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1991, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.tvUpdateProfile).performClick();
        waitFor(() -> "Profile updated".equals(shownMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(edit.isFinishing());
        assertEquals("Anabel Ruiz M 1991-01-05", user.firstName + " " + user.lastName + " " + user.gender + " " + user.dob);
        assertTrue(user.profilePic.matches(user.id + "_\\d+_IMG.png"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.media("user_photo/" + user.profilePic));
        assertEquals("Anabel Ruiz", text(drawer(home), R.id.tvName));
        View about = home.findViewById(R.id.fragment_container);
        assertEquals("Anabel Ruiz|Male|1991-01-05", text(about, R.id.tvName) + "|" + text(about, R.id.tvGender)
                + "|" + text(about, R.id.tvDOB));
    }

    @Test
    public void editProfileAsksForNamesAndGender() {
        Backend.User user = registerUser("profilejob3@example.com", "62000003");
        signIn(user);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class)).setup().get();
        TextView error = edit.findViewById(R.id.tvErrorMessage);
        View update = edit.findViewById(R.id.tvUpdateProfile);

        update.performClick();
        assertEquals(edit.getString(R.string.alert_first_name), error.getText().toString());
        ((EditText) edit.findViewById(R.id.edFirstName)).setText("Luis");
        assertEquals(View.INVISIBLE, error.getVisibility());
        update.performClick();
        assertEquals(edit.getString(R.string.alert_last_name), error.getText().toString());
        ((EditText) edit.findViewById(R.id.edLastName)).setText("Vega");
        update.performClick();
        assertEquals(edit.getString(R.string.alert_gender), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        edit.findViewById(R.id.flFemale).performClick();
        assertEquals(View.INVISIBLE, error.getVisibility());
        assertEquals("", user.firstName);
    }
}
