/*
 * Collects a signing-up user's photo, name, gender and birth date, pre-fills them from stored
 * preferences, and sends them in two asynchronous stages. A tap on the card-detail view runs
 * validateForm. If no error is found, uploadPhoto sends the picked image to S3 under a key built
 * from the stored user id. Only that upload's success callback, posted back to the UI thread,
 * calls submitDetails, which posts the profile fields to editProfile; a successful reply opens
 * UpdateIDCardDetailsActivity and closes this screen. The single errorMessage view is shared by
 * every step, and each field's listener hides it only while it still shows that field's own alert
 * text.
 */
package com.altevo.authentication;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.altevo.profile.UpdateIDCardDetailsActivity;
import com.altevo.utils.AppLog;
import com.altevo.utils.CircleTransform;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.GetPictureActivity;
import com.altevo.utils.SharedPreferencesHelper;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton, userPhotoView;
    private FrameLayout maleButton, femaleButton;
    private TextView actionBarTitle, stepIndex, cardDetailView, errorMessage, nationalityView, stateView, cityView;
    private EditText firstNameField, lastNameField, birthDateField;
    /**
     * The request code 94 ties startActivityForResult to onActivityResult. year, month and
     * dayOfMonth hold the last picked birth date, with a zero-based month as in Calendar. A
     * dayOfMonth of 0, the int default, means no date has been picked yet.
     */
    private int pickImageRequestCode = 94, year, month, dayOfMonth;
    /**
     * profilePicName is what submitDetails sends as profilePic. It starts empty, takes the stored
     * name in initViews, and is replaced by the upload key name in uploadPhoto. imagePath is set
     * only by onActivityResult, and validateForm requires it, so a new photo must be picked even
     * when a stored one is displayed.
     */
    private String profilePicName = "", imagePath;
    /**
     * One watcher serves both name fields. It tells them apart by comparing, by reference, the
     * Editable it receives with each field's own getText().
     */
    private TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Blank text leaves any shown error untouched, so a cleared field does not hide its
            // alert.
            if (s.toString().trim().length() == 0) {
                return;
            }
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
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_detail);
        initViews();
    }

    void initViews() {
        // setup action bar
        setupActionBar();
        errorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        errorMessage.setVisibility(View.GONE);

        userPhotoView = (ImageView) findViewById(R.id.ivUserPhoto);
        userPhotoView.setOnClickListener(this);

        nationalityView = (TextView) findViewById(R.id.tvNationality);
        nationalityView.setOnClickListener(this);

        stateView = (TextView) findViewById(R.id.tvState);
        stateView.setOnClickListener(this);

        cityView = (TextView) findViewById(R.id.tvCity);
        cityView.setOnClickListener(this);

        cardDetailView = (TextView) findViewById(R.id.tvCardDetail);
        cardDetailView.setOnClickListener(this);

        maleButton = (FrameLayout) findViewById(R.id.flMale);
        femaleButton = (FrameLayout) findViewById(R.id.flFemale);
        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);

        firstNameField = (EditText) findViewById(R.id.edFirstName);
        lastNameField = (EditText) findViewById(R.id.edLastName);
        birthDateField = (EditText) findViewById(R.id.edBirthDate);

        firstNameField.addTextChangedListener(nameTextWatcher);
        lastNameField.addTextChangedListener(nameTextWatcher);

        birthDateField.setOnClickListener(this);

        // The debug values are set first, so the preference reads below overwrite the names. An
        // empty stored gender also clears the debug male selection.
        if (BoteApp.debugMode) {
            firstNameField.setText("Alex");
            lastNameField.setText("Doe");
            maleButton.setSelected(true);
            femaleButton.setSelected(false);
            nationalityView.setText("Indian");
            stateView.setText("Gujarat");
            cityView.setText("Porbandar");
        }

        SharedPreferencesHelper prefsHelper = BoteApp.getInstance().getPrefs();
        firstNameField.setText(prefsHelper.getString("first_name"));
        lastNameField.setText(prefsHelper.getString("last_name"));
        birthDateField.setText(prefsHelper.getString("user_dob"));

        // "M" selects male and any other non-empty value selects female. An empty value leaves
        // both unselected, so validateForm reports the gender alert until one is tapped.
        if (TextUtils.isEmpty(prefsHelper.getString("user_gender"))) {
            maleButton.setSelected(false);
            femaleButton.setSelected(false);
        } else if (prefsHelper.getString("user_gender").equals("M")) {
            maleButton.setSelected(true);
            femaleButton.setSelected(false);
        } else {
            maleButton.setSelected(false);
            femaleButton.setSelected(true);
        }

        // The stored picture name is appended to the app's base photo URL, with the placeholder
        // shown while loading and on error.
        if (!TextUtils.isEmpty(prefsHelper.getString("user_profile_pic"))) {
            Picasso.with(this).load(BoteApp.getInstance().getUserPhotoUrl() + prefsHelper.getString("user_profile_pic"))
                    .transform(new CircleTransform()).error(R.drawable.img_placeholder)
                    .placeholder(R.drawable.img_placeholder).into(userPhotoView);
        }

        profilePicName = prefsHelper.getString("user_profile_pic");
    }

    void setupActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        actionBarTitle = (TextView) findViewById(R.id.tvActionBarTitle);
        actionBarTitle.setText(getString(R.string.title_activity_sign_up_detail));
        stepIndex = (TextView) findViewById(R.id.tvIndex);
        // This screen is step 3 of sign-up and VerifyOTPActivity is step 2.
        stepIndex.setText("3");
    }

    @Override
    public void onClick(View view) {
        // Views are dispatched by comparing the clicked view with each held field in turn.
        if (view.equals(backButton)) {
            finish();
        } else if (view.equals(cardDetailView)) {
            // The card-detail view acts as the submit button. Only the first failing check's
            // message is shown, and the upload starts only when validateForm returns an empty
            // string.
            String errorMsg = validateForm();
            if (!TextUtils.isEmpty(errorMsg)) {
                errorMessage.setText(errorMsg);
                errorMessage.setVisibility(View.VISIBLE);
            } else {
                uploadPhoto();
            }

        } else if (view.equals(maleButton)) {
            maleButton.setSelected(true);
            femaleButton.setSelected(false);
            if (errorMessage.getText().equals(getString(R.string.alert_gender))) {
                errorMessage.setVisibility(View.INVISIBLE);
            }
        } else if (view.equals(femaleButton)) {
            maleButton.setSelected(false);
            femaleButton.setSelected(true);
            if (errorMessage.getText().equals(getString(R.string.alert_gender))) {
                errorMessage.setVisibility(View.INVISIBLE);
            }
        } else if (view.equals(userPhotoView)) {
            Intent intent = new Intent(this, GetPictureActivity.class);
            startActivityForResult(intent, pickImageRequestCode);
        } else if (view.equals(stateView)) {
            // The state list is filtered by the stored country_id. The chosen state's id is
            // written to prefs as state_id, which the city picker below reads.
            StateSelectionDialog stateDialog = StateSelectionDialog.newInstance(null, this, BoteApp.getInstance().getPrefs().getString("country_id"));
            stateDialog.show(getSupportFragmentManager(), "COUNTRY_PICKER");
            stateDialog.setListener(new TripDetailsListener() {
                @Override
                public void onDetailsSaved(String stateName, String stateId, String countryId) {
                    stateView.setText(stateName);
                    BoteApp.getInstance().getPrefs().putString("state_id", stateId);
                    if (errorMessage.getText().equals(getString(R.string.alert_state))) {
                        errorMessage.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else if (view.equals(cityView)) {
            // The city picker needs a state id from prefs. Without one it shows the state alert
            // and opens no dialog. A state_id left in prefs from an earlier selection also
            // satisfies this check.
            String stateId = BoteApp.getInstance().getPrefs().getString("state_id");
            if (TextUtils.isEmpty(stateId)) {
                errorMessage.setText(R.string.alert_state);
                errorMessage.setVisibility(View.VISIBLE);
                return;
            }

            // The chosen city id is kept only in prefs as city_id, and the name only in the view.
            CityDialog cityDialog = CityDialog.newInstance(null, this, stateId);
            cityDialog.show(getSupportFragmentManager(), "COUNTRY_PICKER");
            cityDialog.setListener(new CountryCodeListener() {
                @Override
                public void onCodeSelected(String cityName, String cityId, String stateId) {
                    cityView.setText(cityName);
                    BoteApp.getInstance().getPrefs().putString("city_id", cityId);
                    if (errorMessage.getText().equals(getString(R.string.alert_city))) {
                        errorMessage.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else if (view.equals(nationalityView)) {
            // The chosen nationality is kept only as this view's text.
            NationalityDialog nationalityDialog = NationalityDialog.newInstance(null, this);
            nationalityDialog.show(getSupportFragmentManager(), "COUNTRY_PICKER");
            nationalityDialog.setListener(new NationalityListener() {
                @Override
                public void onNationalitySelected(String nationality) {
                    nationalityView.setText(nationality);
                    if (errorMessage.getText().equals(getString(R.string.alert_nationality))) {
                        errorMessage.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else if (view.equals(birthDateField)) {
            showDatePicker();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result for this request code that carries an Intent is accepted, and its extras are
        // expected to hold image_path.
        if (requestCode == pickImageRequestCode && data != null) {
            imagePath = data.getExtras().getString("image_path");
            Picasso.with(this).load("file://" + imagePath).transform(new CircleTransform())
                    .into(userPhotoView);
            AppLog.logVerbose("image_path " + imagePath);
            if (errorMessage.getText().equals(getString(R.string.alert_image))) {
                errorMessage.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showDatePicker() {
        Calendar cal = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        // A zero day means no date was picked in this activity, so the picker opens on today. The
        // pre-filled user_dob text is not parsed into these fields, so the picker still starts at
        // today even when a stored date is shown.
        if (dayOfMonth == 0) {
            year = today.get(Calendar.YEAR);
            month = today.get(Calendar.MONTH);
            dayOfMonth = today.get(Calendar.DAY_OF_MONTH);
        } else {
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DATE, dayOfMonth);
        }

        DatePickerDialog dialog = new DatePickerDialog(SignUpDetailActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The qualified this is needed because the callback parameters shadow the fields
                // of the same names. Keeping the values makes the next opening of the picker start
                // on this date.
                SignUpDetailActivity.this.year = year;
                SignUpDetailActivity.this.month = monthOfYear;
                SignUpDetailActivity.this.dayOfMonth = dayOfMonth;

                // The month is zero-based, hence the +1 and the zero padding. For example, picking
                // 5 March 1990 gives monthOfYear 2 and the text "1990-03-05".
                birthDateField.setText(year + "-" + String.format("%02d", (monthOfYear + 1)) + "-"
                        + String.format("%02d", dayOfMonth));

                if (errorMessage.getText().equals(getString(R.string.alert_dob))) {
                    errorMessage.setVisibility(View.GONE);
                }
            }
        }, year, month, dayOfMonth);
        // The latest selectable date is today, which rules out future birth dates.
        dialog.getDatePicker().setMaxDate(today.getTimeInMillis());
        dialog.show();
    }

    /**
     * The checks run in the order photo, first name, last name, gender, birth date, and the first
     * failure's alert is returned. An empty string means valid. Nationality, state and city are
     * not checked here.
     */
    public String validateForm() {

        String message = "";
        if (TextUtils.isEmpty(imagePath)) {
            message = getString(R.string.alert_image);
        } else if (TextUtils.isEmpty(firstNameField.getText().toString().trim())) {
            message = getString(R.string.alert_first_name);
        } else if (TextUtils.isEmpty(lastNameField.getText().toString().trim())) {
            message = getString(R.string.alert_last_name);
        } else if (maleButton.isSelected() == false && femaleButton.isSelected() == false) {
            message = getString(R.string.alert_gender);
        } else if (TextUtils.isEmpty(birthDateField.getText().toString().trim())) {
            message = getString(R.string.alert_dob);
        }

        return message;
    }

    void uploadPhoto() {
        // The progress shown here stays up through the upload and, on success, through
        // submitDetails. Both failure paths hide it.
        showProgress(getString(R.string.progress_msg_update_detail));

        // For example, user id 42 gives "42_IMG.png" and the key "user_photo/42_IMG.png". The same
        // key is used on every upload for a given user id.
        profilePicName = BoteApp.getInstance().getPrefs().getInt("user_id") + "_IMG.png";
        AmazonS3Uploader amazonS3Client = new AmazonS3Uploader(this);
        amazonS3Client.setFilePath(imagePath);
        amazonS3Client.setKey("user_photo/" + profilePicName);
        amazonS3Client.setListener(new TextEntryListener() {
            @Override
            public void onEntered(String s) {
                AppLog.logVerbose("amazonS3Client onSuccess " + s);
                // submitDetails touches views, so it is posted to the UI thread instead of running
                // in the uploader's callback context.
                SignUpDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        submitDetails();
                    }
                });
            }

            @Override
            public void onCleared(final String s) {
                AppLog.logVerbose("amazonS3Client onError " + s);
                SignUpDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // An upload error is shown, so the user can tap again.
                        hideProgress();
                        errorMessage.setText(s);
                        errorMessage.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        amazonS3Client.execute();
    }

    void submitDetails() {
        // When offline, the progress left by uploadPhoto is hidden and nothing is sent, even
        // though the photo has already been uploaded.
        if (DialogUtils.isNetworkUnavailable(this)) {
            hideProgress();
            return;
        }

        showProgress(getString(R.string.progress_msg_update_detail));
        if (errorMessage.getVisibility() == View.VISIBLE) {
            errorMessage.setVisibility(View.GONE);
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("id", BoteApp.getInstance().getPrefs().getInt("user_id") + "");
        parameters.put("firstName", firstNameField.getText().toString().trim());
        parameters.put("lastName", lastNameField.getText().toString().trim());
        // validateForm guarantees one of the two is selected, so anything other than male is sent
        // as "F".
        parameters.put("gender", maleButton.isSelected()?"M": "F");
        parameters.put("profilePic", profilePicName);
        // The birth date is sent as the field's text, either the picker's yyyy-MM-dd form or the
        // stored user_dob.
        parameters.put("dob", birthDateField.getText().toString().trim());

        ApiClient.getService(this).editProfile(parameters).enqueue(new Callback<UserResult>() {
            @Override
            public void onResponse(Call<UserResult> call, Response<UserResult> response) {
                hideProgress();
                UserResult result = response.body();

                // Retrofit returns a null body for non-2xx replies, and the HTTP status message is
                // shown in that case.
                if (response == null || result == null) {
                    errorMessage.setText(response.message());
                    errorMessage.setVisibility(View.VISIBLE);
                    return;
                }

                // On success the next step is opened and this activity finishes, so Back does not
                // return to the form.
                if (result.isSuccess()) {
                    Intent intent = new Intent(SignUpDetailActivity.this, UpdateIDCardDetailsActivity.class);
                    startActivity(intent);
                    finish();

                } else {
                    String message = result.getMessage();
                    errorMessage.setText(message);
                    errorMessage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<UserResult> call, Throwable t) {
                // This branch covers transport or parsing failures, and the exception message is
                // shown to the user.
                AppLog.logVerbose("onFailure " + t.getMessage());
                hideProgress();
                errorMessage.setText(t.getMessage());
                errorMessage.setVisibility(View.VISIBLE);
            }
        });
    }
}
