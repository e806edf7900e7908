/*
 * Robolectric tests of the picture flow: a document screen starts GetPictureActivity for a result,
 * and the picker asks for storage permission, offers gallery or camera, and sends the image
 * through a uCrop request before returning a file path. The test acts as the platform by hand:
 * openPicker builds the picker from the Intent the caller started, chooseSource taps a dialog
 * entry, crop answers the uCrop request, and returnTo delivers the picker's result back to the
 * caller. pictureRequest, saved by openPicker, is what returnTo later replies to, so openPicker
 * must run first.
 */
package com.altevo.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.altevo.AppTestCase;
import com.altevo.panama.R;
import com.altevo.utils.GetPictureActivity;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class PictureJobTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private Intent pictureRequest;

    /** The picture screen the caller started for a result, opened as Android would. */
    private GetPictureActivity openPicker(Activity caller, String shape) {
        // Takes the Intent the caller started for a result, so the same request can be answered
        // later in returnTo.
        pictureRequest = shadowOf(caller).getNextStartedActivityForResult().intent;
        // The shape extra is "rect" for the ID card and absent (null) for the vehicle photos.
        assertEquals(shape, pictureRequest.getStringExtra("shape"));
        return Robolectric.buildActivity(GetPictureActivity.class, pictureRequest).setup().get();
    }

    /** Taps an entry of the "select image" dialog; returns the Intent the picker then started. */
    private static ShadowActivity.IntentForResult chooseSource(GetPictureActivity picker, int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // Flushes the main looper before the click, so the dialog's list has its rows when
        // getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // Entry 0 starts a gallery pick and entry 1 starts the camera, as the tests assert.
        items.performItemClick(items.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(picker).getNextStartedActivityForResult();
    }

    /** Plays uCrop: writes the cropped bytes to the requested output and returns it. */
    private byte[] crop(GetPictureActivity picker, ShadowActivity.IntentForResult request) throws IOException {
        // Only a uCrop request may reach this point.
        assertEquals(UCrop.REQUEST_CROP, request.requestCode);
        Uri output = request.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        byte[] cropped = "cropped jpeg".getBytes();
        Files.write(new File(output.getPath()).toPath(), cropped);
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        return cropped;
    }

    /** Hands the picture screen's result back to its caller, as Android does when it finishes. */
    private void returnTo(Activity caller, GetPictureActivity picker) {
        // Forwards the picker's own result code and Intent to the caller, using the request saved
        // by openPicker.
        shadowOf(caller).receiveResult(pictureRequest, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void choosesFromGalleryAndCropsFreely() throws IOException {
        UpdateIDCardDetailsActivity idCard = Robolectric.buildActivity(UpdateIDCardDetailsActivity.class).setup().get();
        idCard.findViewById(R.id.ivIDCard).performClick();
        GetPictureActivity picker = openPicker(idCard, "rect");
        // Android asks for storage; the user allows it
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Called by hand, since no system prompt answers during the test.
        picker.onRequestPermissionsResult(10, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult pick = chooseSource(picker, 0);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        ShadowActivity.IntentForResult cropRequest = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(chosen, cropRequest.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // No aspect ratio extra means the crop is free-form for the "rect" shape.
        assertFalse(cropRequest.intent.hasExtra(UCrop.EXTRA_ASPECT_RATIO_X));
        byte[] cropped = crop(picker, cropRequest);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        String path = shadowOf(picker).getResultIntent().getStringExtra("image_path");
        assertArrayEquals(cropped, Files.readAllBytes(new File(path).toPath()));
        returnTo(idCard, picker);
        // After an image is returned, Done moves on to the missing number, which shows the image
        // was accepted.
        idCard.findViewById(R.id.tvDone).performClick();
        assertEquals(idCard.getString(R.string.alert_id_number), text(idCard, R.id.tvErrorMessage));
    }

    @Test
    public void takesPhotoAndCropsSquare() throws IOException {
        // as on a device, the public Pictures folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Granted up front, so the picker goes straight to the source dialog without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UpdateVehicleDetailsActivity vehicle = Robolectric.buildActivity(UpdateVehicleDetailsActivity.class).setup().get();
        vehicle.findViewById(R.id.ivFrontImage).performClick();
        GetPictureActivity picker = openPicker(vehicle, null);
        ShadowActivity.IntentForResult shot = chooseSource(picker, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // the camera app writes the photo where it was asked to (the provider's external_files root)
        Uri target = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given a content Uri from the app's file provider, not a file path.
        assertEquals("com.altevo.panama.provider", target.getAuthority());
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", new File(
                Environment.getExternalStorageDirectory(), target.getPath().replace("/external_files/", "")));
        shadowOf(picker).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        // The crop request starts only after the captured photo has been processed, so the test
        // waits for it.
        waitFor(() -> shadowOf(picker).peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult cropRequest = shadowOf(picker).getNextStartedActivityForResult();
        Uri source = cropRequest.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        // The crop input is the captured file and must not be empty.
        assertTrue(new File(source.getPath()).length() > 0);
        // Without a shape, the crop is square (1:1) and at most 800 pixels wide.
        assertEquals(1f, cropRequest.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(1f, cropRequest.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        assertEquals(800, cropRequest.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0));
        byte[] cropped = crop(picker, cropRequest);
        String path = shadowOf(picker).getResultIntent().getStringExtra("image_path");
        assertArrayEquals(cropped, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void deniedStorageOffersSettingsAndCancelledCropReturnsNoPicture() {
        UpdateIDCardDetailsActivity idCard = Robolectric.buildActivity(UpdateIDCardDetailsActivity.class).setup().get();
        idCard.findViewById(R.id.ivIDCard).performClick();
        GetPictureActivity picker = openPicker(idCard, "rect");
        picker.onRequestPermissionsResult(10, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(picker.getString(R.string.msg_dialog_no_storage_permission), shownMessage());
        // Confirming the message opens the app's details page in the system settings.
        tapOk();
        ShadowActivity.IntentForResult settings = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        // allowed in the settings, back in the app: the source dialog; then the crop is cancelled
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returning from the settings, even with RESULT_CANCELED, shows the source dialog again
        // now that storage is allowed.
        shadowOf(picker).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult pick = chooseSource(picker, 0);
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        // Cancels the crop request the gallery pick started.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(picker.isFinishing());
        returnTo(idCard, picker);
        idCard.findViewById(R.id.tvDone).performClick();
        // The error still asks for the ID card image, so no picture was returned after the crop
        // was cancelled.
        assertEquals(idCard.getString(R.string.alert_id_card_image), text(idCard, R.id.tvErrorMessage));
    }
}
