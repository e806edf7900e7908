/*
 * Collects a mobile number for a user who arrived with Facebook profile data, then registers and
 * signs them in. Tapping Continue validates the number and starts a strict chain:
 * downloadFacebookPhoto saves the profile picture to a new file, uploadPhotoToS3 sends that file,
 * signUp posts the registration, and signIn exchanges credentials for a session cookie before
 * opening VerifyOTPActivity. Steps pass data through the imagePath and photoName fields and shared
 * preferences, so each must run after the one before it. Any failure hides the progress and shows
 * its text in errorMessageView, leaving the user on this screen to retry.
 */
package com.altevo.authentication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.listener.CountryListener;
import com.altevo.listener.TextEntryListener;
import com.altevo.dialog.CountryDialog;
import com.altevo.db.model.Country;
import com.altevo.network.ApiClient;
import com.altevo.network.result.FacebookUserBean;
import com.altevo.network.result.SimpleResult;
import com.altevo.network.s3.AmazonS3Uploader;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.ImageDownloadTask;
import com.altevo.utils.SharedPreferencesHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MobileNumberActivity extends BaseActivity implements View.OnClickListener {

    private TextView errorMessageView;
    private EditText phoneNumberField;
    private EditText countryCodeField;
    private TextView continueButton;

    private TextView actionBarTitle;
    private ImageView backButton;

    /**
     * Read from the launching intent and dereferenced by setupViews and every network step, so
     * callers must supply it under "facebook_user_info".
     */
    private FacebookUserBean facebookUser;
    /**
     * Empty until uploadPhotoToS3 builds the S3 object name, which signUp then sends as
     * profilePic.
     */
    private String photoName = "";
    /**
     * Absolute path of the file created by downloadFacebookPhoto; the download writes to it and
     * the S3 upload reads from it.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_number);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            facebookUser = bundle.getParcelable("facebook_user_info");
        }
        // Runs after facebookUser is read because setupViews logs its email.
        setupViews();
    }

    void setupViews() {

        setupActionBar();

        errorMessageView = findViewById(R.id.tvErrorMessage);
        errorMessageView.setVisibility(View.GONE);

        phoneNumberField = findViewById(R.id.edPhoneNumber);
        countryCodeField = findViewById(R.id.edCountryCode);

        continueButton = findViewById(R.id.tvContinue);
        continueButton.setOnClickListener(this);

        countryCodeField.setOnClickListener(this);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = telephonyManager.getSimCountryIso();

        AppLog.logDebug("Country Code telephonyManager " + countryCode);

        // getSimCountryIso gives an ISO code such as "us"; with no SIM it is empty and the code
        // falls back to "US", which still matches because setCountryByCode compares
        // case-insensitively.
        if(!TextUtils.isEmpty(countryCode)) {
            setCountryByCode(countryCode);
        }else{
            setCountryByCode("US");
        }

        AppLog.logDebug("getEmail " + facebookUser.getEmail());
    }

    void setupActionBar() {
        backButton = findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);

        actionBarTitle = findViewById(R.id.tvActionBarTitle);
        actionBarTitle.setText(getString(R.string.title_activity_mobile_number));

    }

    @Override
    public void onClick(View view) {

        // Views are told apart by identity against the stored fields, so the order of these checks
        // does not matter.
        if (view.equals(continueButton)) {

            String message = validateMobileNumber();
            AppLog.logDebug("tvSignIn onClick message " + message);

            // An empty message means validation passed; any other text is shown and the chain is
            // not started.
            if (!TextUtils.isEmpty(message)) {
                errorMessageView.setText(message);
                errorMessageView.setVisibility(View.VISIBLE);
            } else {
                downloadFacebookPhoto();
            }

        } else if (view.equals(countryCodeField)) {
            showCountryPicker();
        } else if (view.equals(backButton)) {
            finish();
        }
    }

    private void showCountryPicker() {
        CountryDialog dialog = CountryDialog.newInstance(null, this);
        dialog.show(getSupportFragmentManager(), "COUNTRY_PICKER");
        dialog.setListener(new CountryListener() {
            @Override
            public void onCountrySelected(String id, String name, String code, String dialCode) {
                // The dial code is shown exactly as the dialog supplies it, whereas
                // setCountryByCode prefixes "+", so the two paths may format the field
                // differently.
                countryCodeField.setText("" + dialCode);
                BoteApp.getInstance().getPrefs().putString("country_code", code);
                BoteApp.getInstance().getPrefs().putString("country_id", id);
            }
        });
    }

    void setCountryByCode(String code) {
        try {
            List<Country> countries = new ArrayList<>();

            countries = BoteApp.getInstance().getDatabase().queryAll(Country.class);
            if (code != null && countries != null) {
                // The loop does not stop at the first match, so if several countries share a code,
                // the last one sets the field and preferences. For calling code 1 the field shows
                // "+1", and the ISO code and row id are stored.
                for (Country country : countries) {
                    if (country.getCode().toLowerCase().equals(code.toLowerCase())) {
                        countryCodeField.setText("+" + country.getCallingCode());

                        BoteApp.getInstance().getPrefs().putString("country_code", country.getCode());
                        BoteApp.getInstance().getPrefs().putString("country_id", "" + country.getId());
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns an empty string when valid. Blank input after trimming gives the missing-number
     * alert; otherwise the untrimmed length must lie between 6 and 13, so "12345" fails and
     * "123456" passes, with spaces counted.
     */
    public String validateMobileNumber() {
        String message = "";
        if (TextUtils.isEmpty(phoneNumberField.getText().toString().trim())) {
            message = getString(R.string.alert_mobile_number);
        } else if(phoneNumberField.getText().toString().length() < 6 ||
                phoneNumberField.getText().toString().length() > 13){
            message = getString(R.string.alert_valid_mobile_number);
        }

        return message;
    }

    /**
     * Starts the chain download photo, upload to S3, sign up, then sign in. The progress shown
     * here stays up until a step fails or the sign-in response hides it.
     */
    void downloadFacebookPhoto() {

        // The progress opened here is closed only by a failing step or by the sign-in response.
        showProgress(getString(R.string.progress_msg_update_detail));
        File file = null;
        try {
            file = createImageFile();

        } catch (IOException e) {
            e.printStackTrace();
            hideProgress();
            errorMessageView.setText(e.getMessage());
            errorMessageView.setVisibility(View.VISIBLE);
            return;
        }

        // The path is kept in a field because uploadPhotoToS3 runs later from the download
        // callback.
        imagePath = file.getAbsolutePath();

        ImageDownloadTask task = new ImageDownloadTask();
        task.setCallback(new ImageDownloadTask.DownloadCallback() {

            @Override
            public void onResult(boolean result) {
                if (result) {
                    // Continues the chain only when the download reports success; otherwise the
                    // user sees an error and can tap Continue again, which creates a fresh file.
                    uploadPhotoToS3();
                } else {
                    AppLog.logDebug("Error while downloading facebook image.");
                    hideProgress();
                    errorMessageView.setText("Error while downloading facebook image.");
                    errorMessageView.setVisibility(View.VISIBLE);
                }
            }
        });

        task.setUrl(facebookUser.getPictureUrl());
        task.setFilePath(imagePath);

        task.execute();

    }

    void uploadPhotoToS3() {
        // The object name comes from the stored user id, so id 42 gives "42_IMG.png" and the key
        // "user_photo/42_IMG.png".
        photoName = BoteApp.getInstance().getPrefs().getInt("user_id") + "_IMG.png";

        AmazonS3Uploader amazonS3Client = new AmazonS3Uploader(this);
        amazonS3Client.setFilePath(imagePath);
        amazonS3Client.setKey("user_photo/" + photoName);

        amazonS3Client.setListener(new TextEntryListener() {
            @Override
            public void onEntered(String key) {
                AppLog.logDebug("amazonS3Client onSuccess " + key);

                // The listener's callbacks are posted with runOnUiThread so signUp and the error
                // views run on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        signUp();
                    }
                });
            }

            @Override
            public void onCleared(final String error) {
                AppLog.logDebug("amazonS3Client onError " + error);

                // After a failure the error is shown, so the user can tap Continue again
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        errorMessageView.setText(error);
                        errorMessageView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        amazonS3Client.execute();
    }

    void signUp() {
        // No request is made when the network is unavailable.
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_signup));

            // Clears any error left by an earlier attempt before the new request.
            if (errorMessageView.getVisibility() == View.VISIBLE) {
                errorMessageView.setVisibility(View.GONE);
            }
            final SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
            Map<String, String> params = new HashMap<>();
            params.put("firstName", facebookUser.getFirstName());
            params.put("lastName", facebookUser.getLastName());
            params.put("email", facebookUser.getEmail());
            params.put("contactNumber", phoneNumberField.getText().toString().trim());
            params.put("countryCode", countryCodeField.getText().toString().trim());
            // Any gender other than "male", compared case-insensitively, is sent as "F".
            params.put("gender", facebookUser.getGender().toLowerCase().equals("male") ? "M" : "F");
            // Relies on uploadPhotoToS3 having set photoName; called out of order this would still
            // be the empty default.
            params.put("profilePic", photoName);
            params.put("accessToken", facebookUser.getAccessToken());
            params.put("platform", "A");
            params.put("deviceId", DialogUtils.getDeviceId(this));
            params.put("notificationToken", prefs.getString("device_token"));
            params.put("lang", prefs.getString("language_code"));

            ApiClient.getService(this).registerWithFacebook(params).enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {

                    SimpleResult simpleResult = response.body();

                    // Both a missing body and a body with a false success flag end the chain here
                    // with the progress hidden.
                    if (response != null && simpleResult != null){
                        if (simpleResult.isSuccess()) {

                            prefs.putString("email", facebookUser.getEmail());
                            prefs.putString("contact_number", phoneNumberField.getText().toString().trim());
                            // Overwrites the ISO code stored by setCountryByCode or the picker
                            // with the dial code text from the field.
                            prefs.putString("country_code", countryCodeField.getText().toString().trim());

                            // Sign-in reuses the still-open progress, so hideProgress is not
                            // called on this path.
                            signIn();

                        } else {
                            hideProgress();
                            String message = simpleResult.getMessage();
                            errorMessageView.setText(message);
                            errorMessageView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        hideProgress();
                        errorMessageView.setText(response.message());
                        errorMessageView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logDebug("onFailure " + t.getMessage());
                    hideProgress();
                    errorMessageView.setText(t.getMessage());
                    errorMessageView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private File createImageFile() throws IOException {
        // Locale.US keeps the digits of the yyyyMMdd_HHmmss timestamp in ASCII whatever the device
        // locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        // Creates the public Pictures directory if needed, because createTempFile throws
        // IOException when the directory is missing.
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        // createTempFile inserts a unique sequence between prefix and suffix, so repeated taps
        // within one second still produce distinct files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        AppLog.logDebug("Path " + image.getAbsolutePath());
        return image;
    }

    void signIn() {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_signup));

            Map<String, String> params = new HashMap<>();
            // The email and the Facebook access token act as the username and password for the
            // form-style security check.
            params.put("j_username", facebookUser.getEmail());
            params.put("j_password", facebookUser.getAccessToken());

            ApiClient.getUnversionedService(this).springSecurityCheck(params).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {

                    // Hidden before branching, because both outcomes leave the progress no longer
                    // needed.
                    hideProgress();

                    String cookie = response.headers().get("Set-Cookie");
                    AppLog.logDebug("cookie received " + (cookie != null));
                    // Success is judged only by a Set-Cookie header, not by the HTTP status. The
                    // cookie is saved as app_cookie for later requests, and finish removes this
                    // screen so Back does not return to it.
                    if (cookie != null) {
                        BoteApp.getInstance().getPrefs().putString("app_cookie", cookie);

                        Intent intent = new Intent(MobileNumberActivity.this, VerifyOTPActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        errorMessageView.setText("Invalid username or password.");
                        errorMessageView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    AppLog.logDebug("onFailure " + t.getMessage());
                    hideProgress();
                    errorMessageView.setText(t.getMessage());
                    errorMessageView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

}
