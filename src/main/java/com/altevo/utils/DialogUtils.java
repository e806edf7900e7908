/*
 * Stateless static helpers grouped in one class. They cover an alert builder with optional parts
 * and a two-way callback, request guards that combine activity state with connectivity, and small
 * converters for dp, device id, email text and bitmap-to-file Uri.
 */
package com.altevo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers: the alert dialog, the checks made before each request, and small conversions.
 */
public class DialogUtils {

    /**
     * Shows an alert. An empty title or negative label leaves that part out. The positive button
     * calls callback.onFirst, the negative one callback.onSecond; callback may be null. Nothing is
     * shown when the context is a finishing activity.
     */
    public static void showAlertDialog(Context context, String title, String message,
                                       String positive, String negative, final ToggleCallback callback) {
        // With a finishing activity the call returns without showing anything, and no callback
        // runs.
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so each dialog ends through one of its buttons.
        builder.setCancelable(false);
        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);
        builder.setMessage(message);
        // The positive button is always added, whatever text positive holds.
        builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null)
                    callback.onFirst();
            }
        });
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (callback != null)
                        callback.onSecond();
                }
            });
        }
        builder.create().show();
    }

    /**
     * True when there is no connected network, so the caller skips its request.
     */
    public static boolean isNetworkUnavailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null info means there is no active network at all; a network that exists but is not
        // connected also counts as unavailable.
        return info == null || !info.isConnected();
    }

    /**
     * True when the activity is gone or finishing, or the device is offline: the caller skips its
     * request.
     */
    public static boolean isActivityInvalid(Activity activity) {
        // Checked in order, so a null activity returns true before isFinishing or the network
        // lookup is reached.
        return activity == null || activity.isFinishing() || isNetworkUnavailable(activity);
    }

    public static String getDeviceId(Context context) {
        // Returns the platform's ANDROID_ID string for this device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Checks the trimmed text against the email pattern.
     */
    public static boolean isValidEmail(EditText field) {
        return Patterns.EMAIL_ADDRESS.matcher(field.getText().toString().trim()).matches();
    }

    public static void hideKeyboard(View view, Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dpToPx(int dp, Context context) {
        // Scales by screen density and rounds; for example, 3 dp at density 1.5 gives 4.5, which
        // rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Saves the bitmap as a JPEG in the app's cache and returns its file Uri, the source of the
     * crop. Each call overwrites the previous file; null when it can't be written.
     */
    public static Uri getImageUri(Context context, Bitmap bitmap) {
        File file = new File(context.getCacheDir(), "crop_source.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 keeps the crop source as close to the bitmap as JPEG allows.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure the caller gets null and has no source for the crop.
            return null;
        }
        return Uri.fromFile(file);
    }
}
