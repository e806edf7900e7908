/*
 * Lets the user edit their profile: name, gender, birth date, nationality, state, city and photo.
 * The screen is filled from shared preferences when it opens, and every tap goes through one
 * onClick. That handler opens the pickers and dialogs, and once a choice is made it hides the
 * error message if that message was about the same field. Tapping update validates the form, then
 * either uploads a newly picked photo and calls updateProfile once the upload succeeds, or calls
 * updateProfile directly. After a successful response and the user's OK, the values shown on
 * screen are written back to preferences and a "user_profile_updated" local broadcast is sent
 * before the screen closes.
 */
package com.altevo.profile;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.dialog.CityDialog;
import com.altevo.dialog.NationalityDialog;
import com.altevo.dialog.StateSelectionDialog;
import com.altevo.listener.CountryCodeListener;
import com.altevo.listener.NationalityListener;
import com.altevo.listener.TextEntryListener;
import com.altevo.listener.TripDetailsListener;
import com.altevo.network.ApiClient;
import com.altevo.network.result.UserResult;
import com.altevo.network.s3.AmazonS3Uploader;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.CircleTransform;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.GetPictureActivity;
import com.altevo.utils.SharedPreferencesHelper;
import com.altevo.utils.ToggleCallback;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditProfileActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleText;
    private TextView errorMessage;

    private ImageView userPhoto;
    private FrameLayout maleLayout;
    private FrameLayout femaleLayout;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText birthDateField;
    private TextView nationalityText;
    private TextView stateText;
    private TextView cityText;
    private TextView updateButton;

    /**
     * Last date chosen in the birth date picker, using the zero-based month numbering of Calendar;
     * a dayOfMonth of 0 means the picker has not been opened yet on this screen.
     */
    private int dayOfMonth;
    private int month;
    private int year;

    /**
     * Local path of a photo returned by GetPictureActivity; it stays null until one is picked, and
     * whether it is set decides if update uploads first.
     */
    private String imagePath;
    /**
     * Used both to start GetPictureActivity and to recognise its result in onActivityResult.
     */
    private int requestCode = 94;
    /**
     * Photo name sent as profilePic; it starts as the saved name and is replaced by a freshly
     * built name in uploadPhoto.
     */
    private String profilePicName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        initViews();
    }

    void initViews() {
        initActionBar();
        errorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        errorMessage.setVisibility(View.GONE);

        userPhoto = (ImageView) findViewById(R.id.ivUserPhoto);
        userPhoto.setOnClickListener(this);

        nationalityText = (TextView) findViewById(R.id.tvNationality);
        nationalityText.setOnClickListener(this);

        stateText = (TextView) findViewById(R.id.tvState);
        stateText.setOnClickListener(this);

        cityText = (TextView) findViewById(R.id.tvCity);
        cityText.setOnClickListener(this);

        updateButton = (TextView) findViewById(R.id.tvUpdateProfile);
        updateButton.setOnClickListener(this);

        maleLayout = (FrameLayout) findViewById(R.id.flMale);
        femaleLayout = (FrameLayout) findViewById(R.id.flFemale);
        maleLayout.setOnClickListener(this);
        femaleLayout.setOnClickListener(this);

        firstNameField = (EditText) findViewById(R.id.edFirstName);
        lastNameField = (EditText) findViewById(R.id.edLastName);
        birthDateField = (EditText) findViewById(R.id.edBirthDate);

        // One watcher serves both name fields; afterTextChanged tells them apart by comparing
        // Editable references.
        firstNameField.addTextChangedListener(nameWatcher);
        lastNameField.addTextChangedListener(nameWatcher);
        birthDateField.setOnClickListener(this);

        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        firstNameField.setText(prefs.getString("first_name"));
        lastNameField.setText(prefs.getString("last_name"));
        birthDateField.setText(prefs.getString("user_dob"));

        // A stored "M" selects male, any other non-empty value selects female, and an empty value
        // selects neither, so validateForm will then ask for a gender.
        if (TextUtils.isEmpty(prefs.getString("user_gender"))) {
            maleLayout.setSelected(false);
            femaleLayout.setSelected(false);
        } else if (prefs.getString("user_gender").equals("M")) {
            maleLayout.setSelected(true);
            femaleLayout.setSelected(false);
        } else {
            maleLayout.setSelected(false);
            femaleLayout.setSelected(true);
        }

        nationalityText.setText(prefs.getString("user_nationality"));
        stateText.setText(prefs.getString("user_state"));
        cityText.setText(prefs.getString("user_city"));

        // The photo URL is the app's photo base URL followed by the stored file name; with no
        // saved name, the layout's own image stays in place.
        if (!TextUtils.isEmpty(prefs.getString("user_profile_pic"))) {
            Picasso.with(EditProfileActivity.this)
                    .load(BoteApp.getInstance().getUserPhotoUrl() +
                            prefs.getString("user_profile_pic"))
                    .transform(new CircleTransform())
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .into(userPhoto);
        }
        // Keeping the existing name means updateProfile resends it when no new photo is picked, so
        // the current picture is not dropped.
        profilePicName = prefs.getString("user_profile_pic");
    }

    void initActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.tvActionBarTitle);
        titleText.setText(getString(R.string.title_activity_edit_profile));
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity, so each clickable view registered in initViews needs its
        // own branch here.
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(maleLayout)) {
            maleLayout.setSelected(true);
            femaleLayout.setSelected(false);

            // Only a gender alert is hidden, so an unrelated error stays on screen; INVISIBLE
            // keeps the space the message takes in the layout.
            if (errorMessage.getText().equals(getString(R.string.alert_gender))) {
                errorMessage.setVisibility(View.INVISIBLE);
            }
        } else if (v.equals(femaleLayout)) {
            maleLayout.setSelected(false);
            femaleLayout.setSelected(true);

            if (errorMessage.getText().equals(getString(R.string.alert_gender))) {
                errorMessage.setVisibility(View.INVISIBLE);
            }
        } else if (v.equals(userPhoto)) {
            Intent intent = new Intent(EditProfileActivity.this, GetPictureActivity.class);
            startActivityForResult(intent, requestCode);
        } else if (v.equals(stateText)) {
            // The state list is limited to the country whose id is stored under "country_id".
            StateSelectionDialog stateSelectionDialog =
                    StateSelectionDialog.newInstance(null, this,
                            BoteApp.getInstance().getPrefs().getString("country_id"));
            stateSelectionDialog.show(getSupportFragmentManager(), "COUNTRY_PICKER");
            stateSelectionDialog.setListener(new TripDetailsListener() {
                @Override
                public void onDetailsSaved(String stateName, String stateId, String countryId) {
                    stateText.setText(stateName);
                    // The state id is stored at once, before update is tapped, because the city
                    // branch below reads it to build the city list.
                    BoteApp.getInstance().getPrefs().putString("state_id", stateId);
                    if (errorMessage.getText().equals(getString(R.string.alert_state))) {
                        errorMessage.setVisibility(View.INVISIBLE);
                    }
                    // Choosing a state puts the city text back to its hint, so a city from the
                    // earlier state is no longer shown.
                    cityText.setText(getString(R.string.hint_city));
                }
            });
        } else if (v.equals(cityText)) {
            // A city can only be picked once a state id is stored; without one, the state alert is
            // shown instead of the dialog.
            String stateId = BoteApp.getInstance().getPrefs().getString("state_id");
            if (TextUtils.isEmpty(stateId)) {
                errorMessage.setText(R.string.alert_state);
                errorMessage.setVisibility(View.VISIBLE);
            } else {
                CityDialog cityDialog =
                        CityDialog.newInstance(null, this,
                                stateId);
                cityDialog.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                cityDialog.setListener(new CountryCodeListener() {
                    @Override
                    public void onCodeSelected(String cityName, String cityId, String stateId) {
                        cityText.setText(cityName);
                        BoteApp.getInstance().getPrefs().putString("city_id", cityId);
                        if (errorMessage.getText().equals(getString(R.string.alert_city))) {
                            errorMessage.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        } else if (v.equals(nationalityText)) {
            NationalityDialog nationalityDialog = NationalityDialog.newInstance(null, this);
            nationalityDialog.show(getSupportFragmentManager(), "COUNTRY_PICKER");
            nationalityDialog.setListener(new NationalityListener() {
                @Override
                public void onNationalitySelected(String nationality) {
                    nationalityText.setText(nationality);
                    if (errorMessage.getText().equals(getString(R.string.alert_nationality))) {
                        errorMessage.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else if (v.equals(updateButton)) {
            // validateForm returns the message of the first rule that fails, or an empty string
            // when the form passes.
            String error = validateForm();

            if (!TextUtils.isEmpty(error)) {
                errorMessage.setText(error);
                errorMessage.setVisibility(View.VISIBLE);
            } else {
                // When a new photo was picked, the upload's success callback is what goes on to
                // call updateProfile.
                if (!TextUtils.isEmpty(imagePath)) {
                    uploadPhoto();
                } else {
                    updateProfile();
                }
            }
        } else if (v.equals(birthDateField)) {
            showBirthDatePicker();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with a null intent leaves imagePath and the shown photo unchanged.
        if (requestCode == this.requestCode) {
            if (data != null) {
                imagePath = data.getExtras().getString("image_path");

                Picasso.with(EditProfileActivity.this)
                        .load("file://" + imagePath)
                        .transform(new CircleTransform())
                        .into(userPhoto);

                AppLog.logVerbose("image_path " + imagePath);

                if (errorMessage.getText().equals(getString(R.string.alert_image))) {
                    errorMessage.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Opens on today's date the first time and on the last chosen date after that, and future
     * dates are blocked. The chosen date is written as year-month-day with the month plus one,
     * because the picker's months start at zero: a pick of monthOfYear 2, day 5 in 1990 gives
     * "1990-03-05".
     */
    public void showBirthDatePicker() {

        Calendar myCalendar = Calendar.getInstance();
        Calendar todayCalendar = Calendar.getInstance();

        // The first time the picker opens on today's date
        if (dayOfMonth == 0) {
            year = todayCalendar.get(Calendar.YEAR);
            month = todayCalendar.get(Calendar.MONTH);
            dayOfMonth = todayCalendar.get(Calendar.DAY_OF_MONTH);
        } else {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DATE, dayOfMonth);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        EditProfileActivity.this.year = year;
                        EditProfileActivity.this.month = monthOfYear;
                        EditProfileActivity.this.dayOfMonth = dayOfMonth;

                        // %02d pads with a leading zero, so month 9 and day 7 become "09" and
                        // "07".
                        birthDateField.setText(year + "-" + String.format("%02d", monthOfYear + 1)
                                + "-" + String.format("%02d", dayOfMonth));

                        if (errorMessage.getText().equals(
                                getString(R.string.alert_dob))) {
                            errorMessage.setVisibility(View.GONE);
                        }
                    }
                }, year, month, dayOfMonth);
        // Today's time in milliseconds is the latest date allowed, so a birth date cannot be set
        // in the future.
        datePickerDialog.getDatePicker().setMaxDate(todayCalendar.getTimeInMillis());
        datePickerDialog.show();
    }

    private TextWatcher nameWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            // Text that is blank after trimming returns early, so the matching name alert stays
            // visible.
            if (s.toString().trim().length() == 0) {
                return;
            }

            // Reference comparison picks out which field's Editable changed.
            if (firstNameField.getText() == s) {
                if (errorMessage.getText().equals(getString(R.string.alert_first_name))) {
                    errorMessage.setVisibility(View.INVISIBLE);
                }
            } else if (lastNameField.getText() == s) {
                if (errorMessage.getText().equals(getString(R.string.alert_last_name))) {
                    errorMessage.setVisibility(View.INVISIBLE);
                }
            }
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Checks the first name, then the last name, then the gender, then the birth date, and stops
     * at the first failure. The date counts as missing only when the field's text equals the
     * select-birthdate hint string.
     */
    public String validateForm() {
        String error = "";

        String firstName = firstNameField.getText().toString().trim();

        if (TextUtils.isEmpty(firstName)) {
            error = getString(R.string.alert_first_name);
            return error;
        }

        String lastName = lastNameField.getText().toString().trim();

        if (TextUtils.isEmpty(lastName)) {
            error = getString(R.string.alert_last_name);
            return error;
        }

        if (!maleLayout.isSelected() && !femaleLayout.isSelected()) {
            error = getString(R.string.alert_gender);
            return error;
        }

        String birthDate = birthDateField.getText().toString();

        if (birthDate.equals(getString(R.string.hint_select_birthdate))) {
            error = getString(R.string.alert_dob);
        }

        return error;
    }

    /**
     * Shows progress, builds a new file name and uploads the picked image under the "user_photo/"
     * prefix. For example, user id 42 and a time of 1500000000000 ms give
     * "42_1500000000000_IMG.png". Both upload callbacks switch to the UI thread before they touch
     * views or start the profile request.
     */
    void uploadPhoto() {
        showProgress(getString(R.string.progress_msg_update_detail));

        long timestamp = new Date().getTime();
        // profilePicName is set before the upload starts, so the updateProfile call that runs
        // after success sends the new name.
        profilePicName = BoteApp.getInstance().getPrefs().getInt("user_id")
                + "_" + timestamp + "_IMG.png";

        AmazonS3Uploader amazonS3Uploader = new AmazonS3Uploader(EditProfileActivity.this);
        amazonS3Uploader.setFilePath(imagePath);
        amazonS3Uploader.setKey("user_photo/" + profilePicName);
        amazonS3Uploader.setListener(new TextEntryListener() {
            @Override
            public void onEntered(String key) {
                AppLog.logVerbose("amazonS3Client onSuccess " + key);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProfile();
                    }
                });
            }

            @Override
            public void onCleared(String error) {
                AppLog.logVerbose("amazonS3Client onError " + error);
                // Shows the failure so the user can tap update again
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        errorMessage.setText(error);
                        errorMessage.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        amazonS3Uploader.execute();
    }

    void updateProfile() {
        // No request is made when the network is unavailable.
        if (DialogUtils.isNetworkUnavailable(this)) {
            return;
        }

        showProgress(getString(R.string.progress_msg_update_detail));

        // A leftover error is hidden so it does not stay on screen while the request runs.
        if (errorMessage.getVisibility() == View.VISIBLE) {
            errorMessage.setVisibility(View.GONE);
        }

        // Only the name, gender, photo and birth date are sent here; nationality, state and city
        // are only saved to preferences after success.
        Map<String, String> params = new HashMap<>();
        final SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        params.put("id", prefs.getInt("user_id") + "");
        params.put("firstName", firstNameField.getText().toString().trim());
        params.put("lastName", lastNameField.getText().toString().trim());
        // validateForm has already made sure one gender is selected, so "F" here means female was
        // chosen.
        params.put("gender", maleLayout.isSelected() ? "M" : "F");
        params.put("profilePic", profilePicName);
        params.put("dob", birthDateField.getText().toString().trim());

        ApiClient.getService(this).editProfile(params).enqueue(new Callback<UserResult>() {
            @Override
            public void onResponse(Call<UserResult> call, Response<UserResult> response) {
                hideProgress();
                UserResult result = response.body();
                if (response != null && result != null) {
                    // On success the server's message is shown in an alert, and nothing is saved
                    // until the user taps its OK button.
                    if (result.isSuccess()) {
                        String message = result.getMessage();

                        DialogUtils.showAlertDialog(EditProfileActivity.this,
                                null, message, getString(R.string.ok), null,
                                new ToggleCallback() {
                                    @Override
                                    public void onFirst() {
                                        // Values are read from the views when OK is tapped, not
                                        // when the request was sent.
                                        prefs.putString("user_profile_pic",
                                                profilePicName);
                                        prefs.putString("first_name",
                                                firstNameField.getText().toString().trim());
                                        prefs.putString("last_name",
                                                lastNameField.getText().toString().trim());
                                        prefs.putString("user_gender",
                                                maleLayout.isSelected() ? "M" : "F");
                                        prefs.putString("user_nationality",
                                                nationalityText.getText().toString().trim());
                                        prefs.putString("user_city",
                                                cityText.getText().toString().trim());
                                        prefs.putString("user_state",
                                                stateText.getText().toString().trim());
                                        prefs.putString("user_dob",
                                                birthDateField.getText().toString().trim());

                                        // Other parts of the app can register for the
                                        // "user_profile_updated" action to reload the profile.
                                        Intent intent = new Intent("user_profile_updated");
                                        LocalBroadcastManager.getInstance(EditProfileActivity.this)
                                                .sendBroadcast(intent);
                                        finish();
                                    }

                                    @Override
                                    public void onSecond() {
                                    }
                                });
                    } else {
                        // When the server reports failure, its message is shown inline and the
                        // screen stays open for another try.
                        String message = result.getMessage();
                        errorMessage.setText(message);
                        errorMessage.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<UserResult> call, Throwable t) {
                // A transport failure only logs and hides progress; no message is shown to the
                // user.
                AppLog.logVerbose("onFailure " + t.getMessage());
                hideProgress();
            }
        });
    }
}
