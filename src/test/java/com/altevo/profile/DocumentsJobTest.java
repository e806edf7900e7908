/*
 * Robolectric tests of the ID card, vehicle and licence screens, both in the sign-up chain (no
 * from_screen extra) and when reached from the profile. The helper user creates and signs in a
 * user whose server state can be seeded beforehand. open starts a screen with the matching Intent,
 * and the tests then fill its fields, pick photos and dates, and tap its button. Checks compare
 * the stub backend's user record, the uploaded media bytes, the saved preferences, the next
 * started screen and the error texts shown for missing input.
 */
package com.altevo.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.altevo.AppTestCase;
import com.altevo.BoteApp;
import com.altevo.authentication.LoginActivity;
import com.altevo.network.ApiClient;
import com.altevo.panama.R;
import com.altevo.stubserver.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Calendar;

public class DocumentsJobTest extends AppTestCase {

    /**
     * Two years ahead of the current year, so a picked expiry date always lies in the future.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 2;

    /** A registered user signed in on this device; with server-side state set through endpoint=params pairs. */
    private static Backend.User user(String name, String... endpointParams) {
        // The mask drops the sign bit, so the remainder lies in 0..999999 and is padded to six
        // digits: a remainder of 4521 gives "64004521".
        Backend.User user = registerUser("documents-" + name + "@example.com",
                String.format("64%06d", (name.hashCode() & 0x7fffffff) % 1000000));
        // The varargs come in pairs: an even index holds the endpoint and the next one its
        // parameters. An odd count throws on the missing value.
        for (int i = 0; i < endpointParams.length; i += 2) {
            // Splitting on both '=' and '&' flattens the parameters into alternating keys and
            // values: "a=1&b=2" becomes [a, 1, b, 2].
            call(user, endpointParams[i], endpointParams[i + 1].split("[=&]"));
        }
        // The server state is seeded before sign-in, so the screens that open afterwards find it.
        signIn(user);
        return user;
    }

    /** Opens the screen with the Intent its caller sends: no extras in the sign-up chain, else from_screen. */
    private static <T extends Activity> T open(Class<T> type, String fromScreen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // With null, no extra is added, which is how a sign-up step opens the screen.
        if (fromScreen != null) {
            intent.putExtra("from_screen", fromScreen);
        }
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // Returns once no dialog is showing, so a loading dialog has closed before the test
        // touches the screen.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private static void tap(Activity screen, int view) {
        screen.findViewById(view).performClick();
        // Runs what the click posted to the main thread, so its effects are visible when tap
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the alert with this message and taps its button. */
    private static void answer(String message, int button) {
        waitForMessage(message);
        tapAlert(button);
    }

    private static String next(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Drops every "com.altevo" from the class name and adds " top" only when the flags equal
        // FLAG_ACTIVITY_CLEAR_TOP exactly. Login started with that flag gives
        // ".authentication.LoginActivity top". With no started screen, next is null and this line
        // throws.
        return next.getComponent().getClassName().replace("com.altevo", "") + (next.getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP ? " top" : "");
    }

    private static UpdateIDCardDetailsActivity submitIdCard(String number) throws IOException {
        UpdateIDCardDetailsActivity screen = open(UpdateIDCardDetailsActivity.class, null);
        photo(screen, R.id.ivIDCard, "id-" + number + ".jpg");
        type(screen, R.id.edIdNumber, number);
        // Month 0 is January, so the server should store YEAR-01-31.
        pickDate(screen, R.id.edExpiryDate, YEAR, 0, 31);
        tap(screen, R.id.tvDone);
        return screen;
    }

    @Test
    public void addsIdCardAtSignUp() throws IOException {
        Backend.User user = user("idcard");
        UpdateIDCardDetailsActivity screen = submitIdCard("8-123-456");
        waitForMessage(screen.getString(R.string.dialog_driver_registration_message));

        // Number and expiry are joined into one string, so a failure shows both values.
        assertEquals("8-123-456 " + YEAR + "-01-31", user.idCardNumber + " " + user.idCardExpiryDate);
        // The stored photo key must begin with the user's id followed by an underscore.
        assertEquals(user.id + "_", user.idCard.substring(0, user.idCard.indexOf('_') + 1));
        // The expected bytes are what photo wrote for this file name, read back from the stub
        // server's photo store.
        assertArrayEquals("jpeg id-8-123-456.jpg".getBytes(), server.media("ID_card_photo/" + user.idCard));
    }

    @Test
    public void answersWhetherToRegisterAsDriver() throws IOException {
        user("driverquestion");
        // The same user submits twice, and each submission ends in the driver question with a
        // different answer.
        UpdateIDCardDetailsActivity no = submitIdCard("1-1");
        answer(no.getString(R.string.dialog_driver_registration_message), AlertDialog.BUTTON_NEGATIVE);
        // Declining sends the user back to Login with the back stack cleared.
        assertEquals(".authentication.LoginActivity top", next(no));

        UpdateIDCardDetailsActivity yes = submitIdCard("1-2");
        answer(yes.getString(R.string.dialog_driver_registration_message), AlertDialog.BUTTON_POSITIVE);
        assertEquals(".profile.UpdateVehicleDetailsActivity", next(yes));
    }

    @Test
    public void updatesIdCardFromProfile() {
        // Seeds an ID card on the server, so the profile screen opens already filled in.
        Backend.User user = user("idcardupdate", "editProfileID", "photo=3_1_IMG.png&number=4-44-1&expiryDate=2031-05-06");
        UpdateIDCardDetailsActivity screen = open(UpdateIDCardDetailsActivity.class, "my_profile");
        assertEquals("4-44-1 2031-05-06", text(screen, R.id.edIdNumber) + " " + text(screen, R.id.edExpiryDate));
        type(screen, R.id.edIdNumber, "4-44-2");
        tap(screen, R.id.tvDone);
        waitFor(screen::isFinishing);

        // Only the number changed; the photo key and expiry date are kept from the seeded card.
        assertEquals("4-44-2 3_1_IMG.png 2031-05-06", user.idCardNumber + " " + user.idCard + " " + user.idCardExpiryDate);
        // The new number is also cached in the app's preferences.
        assertEquals("4-44-2", BoteApp.getInstance().getPrefs().getString("user_id_card_number"));
    }

    /** Opens the car type picker, narrows it and taps the named type. */
    private static void chooseCarType(UpdateVehicleDetailsActivity screen, String query, String name) {
        tap(screen, R.id.tvCarType);
        // The car type picker is found under the tag COUNTRY_PICKER.
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView list = dialog.getView().findViewById(R.id.listview);
        // Before filtering, the picker lists four car types.
        assertEquals(4, list.getAdapter().getCount());
        ((EditText) dialog.getView().findViewById(R.id.edCityName)).setText(query);
        // Waits for the filter to narrow the adapter to one entry and for the list to lay out that
        // row before it is read.
        waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        assertEquals(name, text(list.getChildAt(0), R.id.textName));
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsStoredCarTypeAndChoosesAnother() {
        // Seeds carTypeId 4, which the screen shows as Van once it has loaded.
        user("cartype", "addUpdateVehicle", "carTypeId=4&capacity=8&plateNumber=AB1&model=H1&brandName=Kia&makeYear=2019");
        UpdateVehicleDetailsActivity screen = open(UpdateVehicleDetailsActivity.class, "my_profile");
        waitFor(() -> text(screen, R.id.tvCarType).equals("Van"));
        chooseCarType(screen, "su", "SUV");
        assertEquals("SUV", text(screen, R.id.tvCarType));
    }

    @Test
    public void addsVehicleWithFourPhotos() throws IOException {
        Backend.User user = user("vehicle");
        UpdateVehicleDetailsActivity screen = open(UpdateVehicleDetailsActivity.class, null);
        byte[][] photos = {photo(screen, R.id.ivFrontImage, "front.jpg"), photo(screen, R.id.ivBackImage, "back.jpg"),
                photo(screen, R.id.ivSideImage, "side.jpg"), photo(screen, R.id.ivFullImage, "full.jpg")};
        type(screen, R.id.edVehicleNumber, "8B-1234");
        type(screen, R.id.edVehicleModel, "Corolla");
        type(screen, R.id.edVehicleName, "Toyota");
        type(screen, R.id.edModelYear, "2018");
        chooseCarType(screen, "sed", "Sedan");
        tap(screen, R.id.tvContinue);
        waitFor(screen::isFinishing);

        assertEquals(".profile.UpdateLicenseDetailsActivity", next(screen));
        Backend.Vehicle v = user.vehicle;
        // Choosing Sedan yields car type 1 and capacity 4 on the server, though no capacity was
        // typed.
        assertEquals("8B-1234 Corolla Toyota 2018 1 4", v.plateNumber + " " + v.model + " " + v.brandName + " "
                + v.makeYear + " " + v.carTypeId + " " + v.capacity);
        // Keys are listed in the order the photos were picked, so photos[i] pairs with keys[i].
        String[] keys = {v.frontImage, v.backImage, v.sideImage, v.fullImage};
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(photos[i], server.media("vehicle_photo/" + keys[i]));
        }
    }

    @Test
    public void updatesVehicleFromProfile() {
        // Seeds a full vehicle with four photo keys, so the update can be checked to keep what was
        // not edited.
        Backend.User user = user("vehicleupdate", "addUpdateVehicle", "carTypeId=2&capacity=4&plateNumber=P1&model=Yaris"
                + "&brandName=Toyota&makeYear=2016&frontImage=f.png&backImage=b.png&sideImage=s.png&fullImage=u.png");
        UpdateVehicleDetailsActivity screen = open(UpdateVehicleDetailsActivity.class, "my_profile");
        waitFor(() -> text(screen, R.id.tvCarType).equals("Hatchback"));
        // Skip is hidden when the screen is opened from the profile.
        assertEquals(View.GONE, screen.findViewById(R.id.tvSkip).getVisibility());
        type(screen, R.id.edVehicleNumber, "P2");
        tap(screen, R.id.tvContinue);
        waitFor(screen::isFinishing);

        // The plate changed, while the model, year and seeded photo keys stayed as they were.
        assertEquals("P2 Yaris 2016 f.png u.png", user.vehicle.plateNumber + " " + user.vehicle.model + " "
                + user.vehicle.makeYear + " " + user.vehicle.frontImage + " " + user.vehicle.fullImage);
        assertEquals("P2", BoteApp.getInstance().getPrefs().getString("vehicle_plate_number"));
    }

    @Test
    public void skipsVehicleRegistration() {
        Backend.User user = user("skip");
        UpdateVehicleDetailsActivity screen = open(UpdateVehicleDetailsActivity.class, null);
        tap(screen, R.id.tvSkip);
        assertEquals(".authentication.LoginActivity top", next(screen));
        assertEquals(true, screen.isFinishing());
        // Skipping saves no vehicle.
        assertNull(user.vehicle);
    }

    @Test
    public void addsLicenceAtSignUp() throws IOException {
        Backend.User user = user("licence");
        UpdateLicenseDetailsActivity screen = open(UpdateLicenseDetailsActivity.class, null);
        byte[] photo = photo(screen, R.id.ivLicenceImage, "licence.jpg");
        type(screen, R.id.edNameOnLicence, "Ana Ruiz");
        type(screen, R.id.edLicenseNumber, "L-7788");
        // Month 11 is December, so the server should store YEAR-12-05.
        pickDate(screen, R.id.edExpiryDate, YEAR, 11, 5);
        tap(screen, R.id.tvDone);
        // The success alert must be confirmed before the screen starts Login.
        answer(screen.getString(R.string.msg_driver_registration_success), AlertDialog.BUTTON_POSITIVE);

        assertEquals(".authentication.LoginActivity top", next(screen));
        Backend.License l = user.license;
        assertEquals("Ana Ruiz L-7788 " + YEAR + "-12-05", l.fullName + " " + l.number + " " + l.expirationDate);
        assertArrayEquals(photo, server.media("licence_photo/" + l.image));
    }

    @Test
    public void updatesLicenceKeepingItsExpiryDate() {
        Backend.User user = user("licenceupdate", "addUpdateDrivingLicense",
                "drivingLicenceImage=9_1_IMG.png&licenceNumber=L-1&fullName=Ana&expirationDate=2031-03-09");
        UpdateLicenseDetailsActivity screen = open(UpdateLicenseDetailsActivity.class, "my_profile");
        assertEquals("Ana L-1 2031-03-09", text(screen, R.id.edNameOnLicence) + " "
                + text(screen, R.id.edLicenseNumber) + " " + text(screen, R.id.edExpiryDate));
        type(screen, R.id.edLicenseNumber, "L-2");
        tap(screen, R.id.tvDone);
        waitFor(screen::isFinishing);

        assertEquals("L-2 9_1_IMG.png 2031-03-09", user.license.number + " " + user.license.image + " "
                + user.license.expirationDate);
        // The unchanged expiry date is also written to preferences.
        assertEquals("2031-03-09", BoteApp.getInstance().getPrefs().getString("license_expiry_date"));
    }

    @Test
    public void idCardAndLicenceAskForPhotoNumberAndExpiry() throws IOException {
        user("documentchecks");
        UpdateIDCardDetailsActivity idCard = open(UpdateIDCardDetailsActivity.class, null);
        tap(idCard, R.id.tvDone);
        // The ID card screen checks photo, then number, then expiry, showing one error per tap.
        assertEquals(idCard.getString(R.string.alert_id_card_image), error(idCard));
        photo(idCard, R.id.ivIDCard, "check.jpg");
        // Picking a photo clears the earlier error before Done is tapped again.
        assertNull(error(idCard));
        tap(idCard, R.id.tvDone);
        assertEquals(idCard.getString(R.string.alert_id_number), error(idCard));
        type(idCard, R.id.edIdNumber, "2-2");
        tap(idCard, R.id.tvDone);
        assertEquals(idCard.getString(R.string.alert_expiry_date_id), error(idCard));

        UpdateLicenseDetailsActivity licence = open(UpdateLicenseDetailsActivity.class, null);
        tap(licence, R.id.tvDone);
        assertEquals(licence.getString(R.string.alert_licence_image), error(licence));
        photo(licence, R.id.ivLicenceImage, "check.jpg");
        tap(licence, R.id.tvDone);
        // With a photo but no name or number typed, the licence screen reports the missing expiry
        // date next.
        assertEquals(licence.getString(R.string.alert_expiry_date_licence), error(licence));
    }

    @Test
    public void vehicleAsksForEachPhotoAndFieldInTurn() throws IOException {
        user("vehiclechecks");
        UpdateVehicleDetailsActivity screen = open(UpdateVehicleDetailsActivity.class, null);
        int[] photos = {R.id.ivFrontImage, R.id.ivBackImage, R.id.ivSideImage, R.id.ivFullImage};
        int[] photoAlerts = {R.string.alert_front_image, R.string.alert_back_image, R.string.alert_side_image,
                R.string.alert_full_image};
        // Each tap reports the first missing photo in front, back, side, full order, and the test
        // then supplies that photo.
        for (int i = 0; i < 4; i++) {
            tap(screen, R.id.tvContinue);
            assertEquals(screen.getString(photoAlerts[i]), error(screen));
            photo(screen, photos[i], "check" + i + ".jpg");
        }
        int[] fields = {R.id.edVehicleNumber, R.id.edVehicleModel, R.id.edVehicleName, R.id.edModelYear};
        int[] fieldAlerts = {R.string.alert_vehicle_number, R.string.alert_vehicle_model, R.string.alert_vehicle_name,
                R.string.alert_vehicle_model_year};
        for (int i = 0; i < 4; i++) {
            tap(screen, R.id.tvContinue);
            assertEquals(screen.getString(fieldAlerts[i]), error(screen));
            // Any non-empty text passes these presence checks, so the same value goes into every
            // field.
            type(screen, fields[i], "2017");
        }
        tap(screen, R.id.tvContinue);
        // With all photos and fields set, only the car type is still missing.
        assertEquals(screen.getString(R.string.alert_car_type), error(screen));
        // The last registered user is this test's user, and no vehicle reached the server.
        assertNull(server.users().get(server.users().size() - 1).vehicle);
    }

    /** Taps the button while the photo store can't be reached: the upload's error shows, with no progress left. */
    private static void uploadFails(Activity screen, int button) {
        // Nothing listens on loopback port 1, so the upload fails to connect. The URL stays set,
        // so the later screens of the same test fail too.
        ApiClient.s3BaseUrl = "http://127.0.0.1:1/";
        tap(screen, button);
        waitFor(() -> error(screen) != null);
        // The error text itself is the failure message, so a mismatch shows what the screen
        // displayed.
        assertTrue(error(screen), error(screen).contains("127.0.0.1"));
        // No progress or message dialog is left showing after the failure.
        assertNull(shownMessage());
    }

    @Test
    public void failedPhotoUploadsShowTheirError() throws IOException {
        Backend.User user = user("uploadfails");
        UpdateIDCardDetailsActivity idCard = open(UpdateIDCardDetailsActivity.class, null);
        photo(idCard, R.id.ivIDCard, "failing-id.jpg");
        type(idCard, R.id.edIdNumber, "3-3");
        pickDate(idCard, R.id.edExpiryDate, YEAR, 0, 31);
        uploadFails(idCard, R.id.tvDone);

        UpdateLicenseDetailsActivity licence = open(UpdateLicenseDetailsActivity.class, null);
        photo(licence, R.id.ivLicenceImage, "failing-licence.jpg");
        type(licence, R.id.edNameOnLicence, "Ana Ruiz");
        type(licence, R.id.edLicenseNumber, "L-3");
        pickDate(licence, R.id.edExpiryDate, YEAR, 11, 5);
        uploadFails(licence, R.id.tvDone);

        UpdateVehicleDetailsActivity vehicle = open(UpdateVehicleDetailsActivity.class, null);
        int[] photos = {R.id.ivFrontImage, R.id.ivBackImage, R.id.ivSideImage, R.id.ivFullImage};
        for (int i = 0; i < 4; i++) {
            photo(vehicle, photos[i], "failing" + i + ".jpg");
        }
        type(vehicle, R.id.edVehicleNumber, "8B-3");
        type(vehicle, R.id.edVehicleModel, "Corolla");
        type(vehicle, R.id.edVehicleName, "Toyota");
        type(vehicle, R.id.edModelYear, "2018");
        chooseCarType(vehicle, "sed", "Sedan");
        uploadFails(vehicle, R.id.tvContinue);
        // None of the three documents reached the server.
        assertEquals("", user.idCardNumber);
        assertNull(user.license);
        assertNull(user.vehicle);
    }
}
