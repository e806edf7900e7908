/*
 * Gets an image from the gallery or the camera, crops it with UCrop and returns its file path to
 * the caller as the "image_path" extra of a RESULT_OK result. On start it makes sure write-storage
 * permission is held, then shows a chooser. The camera path writes to a file made by
 * createImageFile, rotates it through RotateImageTask, downsamples it and hands it to startCrop.
 * The gallery path crops the picked URI directly. photoPath is the shared state: createImageFile
 * overwrites it on each call, so after startCrop it names the crop destination that the result
 * reports, and cancelling any step ends the activity.
 */
package com.altevo.utils;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.altevo.panama.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GetPictureActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Request codes for the gallery and camera launches, matched in onActivityResult.
     */
    private int requestPick = 94;
    private int requestCapture = 95;
    private int requestCrop = 96;
    /**
     * Absolute path of the latest file made by createImageFile; it is read after capture and again
     * after cropping.
     */
    private String photoPath;
    private Bitmap bitmap;
    private final int permissionRequestCode = 10;
    private final int settingsRequestCode = 12;
    /**
     * Crop shape from the "shape" extra; "square" forces a 1:1 crop capped at 800x800, and any
     * other value leaves the aspect free.
     */
    private String shape = "square";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("shape")) {
            shape = extras.getString("shape");
        }
        // checkStoragePermission returns false when permission is already held, so the chooser
        // opens at once; otherwise a request is in flight and onRequestPermissionsResult opens the
        // chooser later.
        if (!checkStoragePermission()) {
            showImageSourceDialog();
        }
    }

    public void showImageSourceDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.title_dialog_select_image);
        // Dismissing the chooser ends the activity with no result set, so the caller sees
        // RESULT_CANCELED.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        builder.setItems(R.array.pick_image, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Index 0 of the R.array.pick_image items picks from the gallery; every other
                // index captures with the camera.
                if (i == 0) {
                    Intent pickImageIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickImageIntent, requestPick);
                } else {
                    Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // If the file can't be created, the camera is not launched.
                    File file = null;
                    try {
                        file = createImageFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (file != null) {
                        // Adds a MediaStore row titled with the file name, with orientation 90
                        // when the manufacturer is samsung and 0 otherwise; the returned row URI
                        // is not used, because the camera writes through the FileProvider URI of
                        // the file.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, file.getName());
                        values.put(MediaStore.Images.Media.ORIENTATION,
                                Build.MANUFACTURER.equalsIgnoreCase("samsung") ? 90 : 0);
                        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        // getUriForFile needs a FileProvider registered under this authority whose
                        // paths cover the file, or it throws IllegalArgumentException.
                        captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(GetPictureActivity.this,
                                        "com.altevo.panama.provider", file));
                        startActivityForResult(captureImageIntent, requestCapture);
                    }
                }
            }
        });
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.logVerbose("onActivityResult requestCode "+requestCode+" resultCode "+resultCode);

        // photoPath still names the capture file; rotation runs in RotateImageTask, and its
        // callback either goes on to cropping or shows an error dialog.
        if (resultCode == RESULT_OK && requestCode == requestCapture) {
            try {
                // Rotate the captured image before cropping
                if (photoPath != null) {
                    RotateImageTask rotateTask = new RotateImageTask();
                    rotateTask.setCallback(new RotateImageTask.RotateCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // Decoded with an inSampleSize from
                                // ImageUtils.calculateInSampleSize for an 800x800 target, then
                                // turned into a URI by DialogUtils; startCrop then replaces
                                // photoPath with a fresh destination file.
                                bitmap = ImageUtils.decodeSampledFile(photoPath, 800);
                                Uri uri = DialogUtils.getImageUri(GetPictureActivity.this, bitmap);
                                startCrop(uri);
                            } else {
                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(GetPictureActivity.this);
                                builder.setMessage("Can not rotate image").setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                android.support.v7.app.AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                        }
                    });
                    rotateTask.setFilePath(photoPath);
                    rotateTask.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (resultCode == RESULT_OK && requestCode == requestPick) {
            // Gallery pick: the chosen content URI is cropped directly, without rotation.
            startCrop(data.getData());
        } else if (resultCode == RESULT_OK && requestCode == requestCrop) {
            if (data != null) {
                File file = new File(photoPath);
                if (file.length() == 0)
                    photoPath = FileUtils.getPath(this, data.getData());
                Intent intent = new Intent();
                intent.putExtra("image_path", photoPath);
                setResult(RESULT_OK, intent);
                finish();
            }
        }else if (requestCode == settingsRequestCode) {
            // Runs for any result code: on return from the app settings screen, the permission is
            // checked again, and the chooser opens if it is now held or a new request is made.
            if(! checkStoragePermission())
                showImageSourceDialog();
        }else if (resultCode == RESULT_CANCELED &&
                requestCode == requestCapture) {
            // This branch and the next two finish with no result when capture, pick or crop is
            // cancelled.
            finish();
        } else if (resultCode == RESULT_CANCELED &&
                requestCode == requestPick) {
            finish();
        }else if (resultCode == RESULT_CANCELED &&
                requestCode == UCrop.REQUEST_CROP) {
            finish();
        }else if (resultCode == RESULT_OK &&
                requestCode == UCrop.REQUEST_CROP) {
            // photoPath names the crop destination created in startCrop; if that file is empty,
            // the path is resolved from the intent's data URI through FileUtils.getPath.
            UCrop.getOutput(data);
            File file = new File(photoPath);
            if (file.length() == 0)
                photoPath = FileUtils.getPath(this, data.getData());

            Intent intent = new Intent();
            intent.putExtra("image_path", photoPath);
            setResult(RESULT_OK, intent);
            finish();
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // A crop error only shows an alert, and the activity stays open.
            final Throwable cropError = UCrop.getError(data);
            DialogUtils.showAlertDialog(this, null,
                    cropError.getMessage(), getString(R.string.ok), null, null);
        }

    }

    /**
     * Creates an empty .jpg in the public Pictures directory, creating the directory if needed,
     * and records its path in photoPath as a side effect. The name is JPEG_ plus a yyyyMMdd_HHmmss
     * timestamp and an underscore, to which createTempFile adds a unique part; Locale.US keeps the
     * digits ASCII whatever the device locale.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        photoPath = image.getAbsolutePath();
        AppLog.logVerbose("Path " + photoPath);
        return image;
    }

    /**
     * Each call creates a new destination file, so photoPath moves from the capture file to the
     * crop output.
     */
    private void startCrop(Uri uri) {
        Uri destinationUri = null;
        try {
            destinationUri = Uri.fromFile(createImageFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(shape.equals("square")) {
            UCrop.of(uri, destinationUri)
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(800, 800)
                    .start(this);
        }else{
            UCrop.of(uri, destinationUri)
                    .start(this);
        }
    }

    /**
     * Returns false when WRITE_EXTERNAL_STORAGE is already granted; otherwise it starts a request
     * with permissionRequestCode and returns true, and the outcome arrives in
     * onRequestPermissionsResult.
     */
    public boolean checkStoragePermission() {
        List<String> permissionsNeeded = new ArrayList<>();

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }

        if (permissionsNeeded.size() == 0)
            return false;

        int size = permissionsNeeded.size();
        android.support.v4.app.ActivityCompat.requestPermissions(this,
                permissionsNeeded.toArray(new String[size]),
                permissionRequestCode);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {

                // Fill with results
                String permissionDenied = "";
                // permissions and grantResults are parallel arrays; after an interrupted request
                // both are empty, the message stays empty and the chooser is shown.
                for (int i = 0, len = permissions.length; i < len; i++) {
                    String permission = permissions[i];
                    if(grantResults[i]== PackageManager.PERMISSION_DENIED){
                        if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)){
                            permissionDenied = getString(R.string.msg_dialog_no_storage_permission);
                        }
                    }
                }

                if (!TextUtils.isEmpty(permissionDenied)) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    // Not cancelable, so the only way out is OK, which opens this app's details in
                    // system settings; the return is handled under settingsRequestCode in
                    // onActivityResult.
                    builder.setCancelable(false);
                    builder.setMessage(permissionDenied).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivityForResult(i, settingsRequestCode);
                        }
                    });
                    android.support.v7.app.AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    showImageSourceDialog();
                }
            }
            break;
        }
    }
}
