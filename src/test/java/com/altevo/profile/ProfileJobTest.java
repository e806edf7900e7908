/*
 * Drives the profile screens through Robolectric against the stub backend from AppTestCase. Each
 * test seeds a Backend.User, opens Home or EditProfileActivity, clicks views and runs the main
 * looper, then checks both the text on screen and the user record on the server. tap is the shared
 * step: it clicks, lets the main looper run what the click posted, and returns the fragment
 * container that now holds the current tab. The edit tests read the same Backend.User object back
 * after the update, so they rely on the server changing that instance in place.
 */
package com.altevo.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.altevo.AppTestCase;
import com.altevo.home.HomeActivity;
import com.altevo.network.ApiClient;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

public class ProfileJobTest extends AppTestCase {

    /** A user with a filled profile, licence, vehicle and ID card. */
    private static Backend.User profileUser(String email, String phone) {
        // Starts from completeUser with first and last name, then fills every field the four
        // profile tabs read. The expected strings in showsProfileLicenceVehicleAndIdTabs are built
        // from these exact values, so changing one value means changing its assertion too.
        Backend.User user = completeUser(email, phone, "Ana", "Ruiz");
        user.gender = "F";
        user.dob = "1990-05-17";
        user.nationality = "Panamanian";
        user.city = "David";
        user.state = "Chiriqui";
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

    /** The drawer of the home screen (its header repeats ids of the profile tabs). */
    private static View drawer(HomeActivity home) {
        // Takes the parent of the home item instead of searching the whole activity, because the
        // header reuses ids such as ivUserPhoto and tvName that also exist in the profile tabs. A
        // lookup on the activity could return the tab's view rather than the header's.
        return (View) home.findViewById(R.id.tvHome).getParent();
    }

    private static View tap(HomeActivity home, View view) {
        view.performClick();
        // A click only posts work such as a fragment replacement to the main looper. Idling runs
        // that work, so the container returned next already holds the new tab.
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(R.id.fragment_container);
    }

    @Test
    public void showsProfileLicenceVehicleAndIdTabs() {
        HomeActivity home = openHome(profileUser("profilejob1@example.com", "62000001"));

        // Tapping the header photo in the drawer is the way into the profile, which then shows the
        // about tab and the edit icon.
        View tabs = tap(home, drawer(home).findViewById(R.id.ivUserPhoto));
        assertEquals(home.getString(R.string.title_profile), text(home, R.id.tvActionBarTitle));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivEdit).getVisibility());
        // The gender is stored as the code F but shown as Female, and the address joins city and
        // state with a comma and no space.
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
        // The ID tab reuses the edExpiryDate id of the licence tab. The lookup runs on the freshly
        // returned container, so it reads the ID card date, 2030-01-31, and not the licence date.
        assertEquals("8-123-456|2030-01-31", text(tabs, R.id.edIdNumber) + "|" + text(tabs, R.id.edExpiryDate));
    }

    @Test
    public void editsProfileWithNewPhoto() throws IOException {
        Backend.User user = profileUser("profilejob2@example.com", "62000002");
        HomeActivity home = openHome(user);
        tap(home, drawer(home).findViewById(R.id.ivUserPhoto));
        tap(home, home.findViewById(R.id.ivEdit));
        // follow picks up the activity started by the edit tap, which opens prefilled with the
        // split names and the stored birth date.
        EditProfileActivity edit = follow(home);
        assertEquals("Ana|Ruiz|1990-05-17", text(edit, R.id.edFirstName) + "|" + text(edit, R.id.edLastName)
                + "|" + text(edit, R.id.edBirthDate));

        byte[] photo = photo(edit, R.id.ivUserPhoto, "profilejob2.jpg");
        type(edit, R.id.edFirstName, "Anabel");
        edit.findViewById(R.id.flMale).performClick();
        // The month is zero-based as in DatePicker, so 1991, 0, 5 becomes 1991-01-05 in the
        // expected dob.
        pickDate(edit, R.id.edBirthDate, 1991, 0, 5);
        edit.findViewById(R.id.tvUpdateProfile).performClick();
        waitForMessage("Profile updated");
        tapOk();

        // Confirming the success message closes the edit screen, and Home shows the new values
        // without being reopened.
        assertTrue(edit.isFinishing());
        assertEquals("Anabel Ruiz M 1991-01-05", user.firstName + " " + user.lastName + " " + user.gender + " " + user.dob);
        // The stored photo name is the user id, an underscore, digits and _IMG.png, whatever the
        // picked file was called. The bytes stored under user_photo/ must equal those the photo
        // helper supplied.
        assertTrue(user.profilePic.matches(user.id + "_\\d+_IMG.png"));
        assertArrayEquals(photo, server.media("user_photo/" + user.profilePic));
        assertEquals("Anabel Ruiz", text(drawer(home), R.id.tvName));
        View about = home.findViewById(R.id.fragment_container);
        assertEquals("Anabel Ruiz|Male|1991-01-05", text(about, R.id.tvName) + "|" + text(about, R.id.tvGender)
                + "|" + text(about, R.id.tvDOB));
    }

    @Test
    public void editProfileAsksForNamesAndGender() {
        Backend.User user = registerUser("profilejob3@example.com", "62000003");
        signIn(user);
        // Built directly with a plain intent rather than through Home, so the screen starts from
        // the freshly registered user, whose names are empty.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class)).setup().get();
        TextView error = edit.findViewById(R.id.tvErrorMessage);
        View update = edit.findViewById(R.id.tvUpdateProfile);

        // Validation checks one field at a time, in the order first name, last name, gender. Each
        // click shows only the first missing field.
        update.performClick();
        assertEquals(edit.getString(R.string.alert_first_name), error.getText().toString());
        type(edit, R.id.edFirstName, "Luis");
        // Typing into the field that was flagged hides the error again without another click.
        assertEquals(View.INVISIBLE, error.getVisibility());
        update.performClick();
        assertEquals(edit.getString(R.string.alert_last_name), error.getText().toString());
        type(edit, R.id.edLastName, "Vega");
        update.performClick();
        assertEquals(edit.getString(R.string.alert_gender), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        edit.findViewById(R.id.flFemale).performClick();
        assertEquals(View.INVISIBLE, error.getVisibility());
        // The update button was never clicked after a gender was chosen, so nothing was sent and
        // the server record keeps its empty first name.
        assertEquals("", user.firstName);
    }

    @Test
    public void failedPhotoUploadShowsErrorAndUpdatesOnNextTap() throws IOException {
        Backend.User user = profileUser("profilejob4@example.com", "62000005");
        signIn(user);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditProfileActivity.class)).setup().get();
        photo(edit, R.id.ivUserPhoto, "profilejob4.jpg");
        // Points uploads at a base URL the test expects to fail. The upload error must name that
        // host, and no success message may appear, which shows the profile update waits for the
        // photo.
        ApiClient.s3BaseUrl = "http://127.0.0.1:1/";
        edit.findViewById(R.id.tvUpdateProfile).performClick();
        waitFor(() -> error(edit) != null);
        assertTrue(error(edit), error(edit).contains("127.0.0.1"));
        assertNull(shownMessage());

        // With the real media URL back, a second tap must retry the upload. The stored bytes are
        // the content the photo helper wrote for that file name.
        ApiClient.s3BaseUrl = server.mediaBaseUrl();
        edit.findViewById(R.id.tvUpdateProfile).performClick();
        waitForMessage("Profile updated");
        assertArrayEquals("jpeg profilejob4.jpg".getBytes(), server.media("user_photo/" + user.profilePic));
    }
}
