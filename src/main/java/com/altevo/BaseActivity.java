/*
 * Gives every screen built on it a set of shared helpers: a progress dialog that is made once and
 * reused, a setter for inline error text, a logout path that wipes the stored session and restarts
 * at the login screen, and a storage permission flow. The permission flow runs in two steps.
 * requestStoragePermission starts the system prompt, and onRequestPermissionsResult later either
 * shows a dialog that leads to the app's settings page or tells the listener given to
 * setStorageListener. A subclass that overrides onRequestPermissionsResult must call super, or
 * this flow never sees the result.
 */
package com.altevo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.altevo.authentication.LoginActivity;
import com.altevo.listener.FinishListener;
import com.altevo.panama.R;
import com.altevo.utils.SharedPreferencesHelper;

/**
 * Base of the app's screens: one reused progress dialog, the session-expired exit, the inline
 * error text and the storage permission request.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Not 10, which LocationBaseActivity and GetPictureActivity use for their own requests.
     */
    private final int storagePermissionRequestCode = 11;

    /**
     * Created by the first showProgress and kept for the activity's life, so repeated calls update
     * one dialog instead of stacking several.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays until replaced. While it is null, a grant is reported to no one.
     */
    private FinishListener storageListener;

    /**
     * Shows the progress dialog with this message. A dialog already showing only gets the new
     * message, so a single hideProgress always closes it.
     */
    public void showProgress(String message) {
        // Nothing is shown once the activity is finishing, since its window is going away.
        if (isFinishing())
            return;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            // Back cannot dismiss it, so the dialog closes only through hideProgress.
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Safe to call when nothing is showing.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Clears login state and the stored session, then opens the login screen in a new task, so no
     * screen of the old session stays behind it.
     */
    public void onSessionExpired() {
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        // Clears the flag that StartActivity reads at launch, so a later cold start also lands on
        // the login screen.
        prefs.putBoolean("is_login", false);

        prefs.clearSession();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Sets the text and reveals a possibly hidden view in one step. It never hides the view again,
     * so callers reset the visibility themselves.
     */
    public void setTextAndShow(TextView view, String text) {
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The listener hears onStoragePermissionGranted once the user grants the request made by
     * requestStoragePermission.
     */
    public void setStorageListener(FinishListener listener) {
        // Holds one listener at a time. A second call replaces the first listener.
        storageListener = listener;
    }

    /**
     * Returns true when WRITE_EXTERNAL_STORAGE is missing and a request was started, and false
     * when it is already granted. Callers go on only on false.
     */
    public boolean requestStoragePermission() {
        // Already granted: nothing is asked and the listener is not called, so the caller
        // continues on its own.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return false;

        // The answer arrives later, asynchronously, in onRequestPermissionsResult with request
        // code 11.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                storagePermissionRequestCode);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored here.
        if (requestCode != storagePermissionRequestCode)
            return;

        // Stays empty unless WRITE_EXTERNAL_STORAGE is among the denied entries, so the message
        // also serves as the denied flag.
        String permissionDenied = "";
        // permissions and grantResults are parallel arrays. When both are empty the loop does
        // nothing, and the listener branch below runs.
        for (int i = 0, len = permissions.length; i < len; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED
                    && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                permissionDenied = getString(R.string.msg_dialog_no_storage_permission);
            }
        }

        if (!TextUtils.isEmpty(permissionDenied)) {
            // As in GetPictureActivity: the message leads to this app's page in system settings.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            // The dialog can only be left through this button, and the button only opens the
            // settings page. No retry or listener call follows.
            builder.setMessage(permissionDenied).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent();
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package" URI naming this app selects its own details page.
                    i.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(i);
                }
            });
            builder.create().show();
        } else if (storageListener != null) {
            storageListener.onStoragePermissionGranted();
        }
    }
}
