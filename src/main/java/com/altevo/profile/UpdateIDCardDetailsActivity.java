/*
 * Collects ID card details (image, number and expiry date) either as a sign-up step or as an edit,
 * chosen by the "from_screen" extra. With "my_profile" or "home", the fields are filled from
 * preferences, the step indicator is hidden, and a successful save stores the values, sends an
 * "id_card_detail_updated" local broadcast and closes. With no extra, a successful save asks
 * whether to add vehicle details and moves on to UpdateVehicleDetailsActivity or LoginActivity.
 * Done validates the form, uploads a newly picked image first when there is one, and then sends
 * the details through updateIdCard.
 */
package com.altevo.profile;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.authentication.LoginActivity;
import com.altevo.listener.TextEntryListener;
import com.altevo.network.ApiClient;
import com.altevo.network.result.UserResult;
import com.altevo.network.s3.AmazonS3Uploader;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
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

public class UpdateIDCardDetailsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleText;
    private LinearLayout indexLayout;
    private TextView indexText;
    private TextView doneButton;
    private TextView errorMessage;
    private EditText idNumberField;
    private EditText expiryDateField;
    private ImageView idCardImage;

    /**
     * Last expiry date chosen in the picker, with a zero-based month; an expiryDay of 0 means the
     * picker has not been opened yet.
     */
    private int expiryDay;
    private int expiryMonth;
    private int expiryYear;

    private String imagePath;
    private int requestCode = 94;
    /**
     * Image name sent as the photo; it is empty until it is filled from preferences or built in
     * uploadIdCardImage.
     */
    private String idCardImageName = "";
    /**
     * Any non-null value other than "my_profile" or "home" keeps the sign-up look, and a
     * successful response then neither saves nor navigates.
     */
    private String fromScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_id_card_details);
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            if (bundle.containsKey("from_screen")) {
                fromScreen = bundle.getString("from_screen");
            }
        }

        // fromScreen must be read before this call, because initActionBar and initViews both
        // branch on it.
        initViews();
    }

    void initViews() {
        initActionBar();
        errorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        errorMessage.setVisibility(View.GONE);

        idNumberField = (EditText) findViewById(R.id.edIdNumber);
        expiryDateField = (EditText) findViewById(R.id.edExpiryDate);
        expiryDateField.setOnClickListener(this);
        doneButton = (TextView) findViewById(R.id.tvDone);
        doneButton.setOnClickListener(this);

        idCardImage = (ImageView) findViewById(R.id.ivIDCard);
        idCardImage.setOnClickListener(this);

        // In debug mode the number and expiry fields start with sample values.
        if (BoteApp.debugMode) {
            idNumberField.setText("123456789");
            expiryDateField.setText("2018-07-01");
        }

        if (fromScreen != null && (fromScreen.equals("my_profile") ||
                fromScreen.equals("home"))) {
            SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
            // Keeping the saved name lets validation pass and lets updateIdCard resend it when no
            // new image is picked.
            idCardImageName = prefs.getString("user_id_card_image");

            Picasso.with(UpdateIDCardDetailsActivity.this)
                    .load(BoteApp.getInstance().getIdCardPhotoUrl() +
                            prefs.getString("user_id_card_image"))
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_placeholder)
                    .into(idCardImage);

            idNumberField.setText(prefs.getString("user_id_card_number"));
            expiryDateField.setText(prefs.getString("user_id_card_expiry_date"));

            doneButton.setText(R.string.btn_update);
        }
    }

    void initActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.tvActionBarTitle);
        titleText.setText(getString(R.string.title_activity_sign_up_detail));

        indexText = (TextView) findViewById(R.id.tvIndex);
        // The step indicator shows 4 in the sign-up flow and is hidden below when editing.
        indexText.setText("4");

        if (fromScreen == null) {
            return;
        }

        if (fromScreen.equals("my_profile") || fromScreen.equals("home")) {
            titleText.setText(R.string.title_update_id_card);

            indexLayout = (LinearLayout) findViewById(R.id.llIndex);
            indexLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(doneButton)) {
            String error = validateForm();

            if (!TextUtils.isEmpty(error)) {
                errorMessage.setText(error);
                errorMessage.setVisibility(View.VISIBLE);
            } else {
                // A newly picked image is uploaded first, and the upload's success callback then
                // calls updateIdCard.
                if (imagePath != null) {
                    uploadIdCardImage();
                } else {
                    updateIdCard();
                }
            }
        } else if (v.equals(expiryDateField)) {
            showExpiryDatePicker();
        } else if (v.equals(idCardImage)) {
            Intent intent = new Intent(UpdateIDCardDetailsActivity.this,
                    GetPictureActivity.class);
            // Unlike the profile photo request, this one passes the "shape" extra with "rect".
            intent.putExtra("shape", "rect");
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with a null intent leaves imagePath and the shown image unchanged.
        if (requestCode == this.requestCode) {
            if (data != null) {
                imagePath = data.getExtras().getString("image_path");
                Picasso.with(UpdateIDCardDetailsActivity.this).load("file://" + imagePath).into(idCardImage);
                AppLog.logVerbose("image_path " + imagePath);

                if (errorMessage.getText().equals(getString(R.string.alert_id_card_image))) {
                    errorMessage.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Opens on today's date the first time and on the last chosen date after that, and only today
     * or later can be picked. The date is written as year-month-day with the month plus one, so
     * monthOfYear 6 and day 1 in 2018 give "2018-07-01".
     */
    public void showExpiryDatePicker() {

        Calendar myCalendar = Calendar.getInstance();
        Calendar todayCalendar = Calendar.getInstance();

        // The first time the picker opens on today's date
        if (expiryDay == 0) {
            expiryYear = todayCalendar.get(Calendar.YEAR);
            expiryMonth = todayCalendar.get(Calendar.MONTH);
            expiryDay = todayCalendar.get(Calendar.DAY_OF_MONTH);
        } else {
            myCalendar.set(Calendar.YEAR, expiryYear);
            myCalendar.set(Calendar.MONTH, expiryMonth);
            myCalendar.set(Calendar.DATE, expiryDay);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        expiryYear = year;
                        expiryMonth = monthOfYear;
                        expiryDay = dayOfMonth;

                        expiryDateField.setText(year + "-" + String.format("%02d", monthOfYear + 1)
                                + "-" + String.format("%02d", dayOfMonth));

                        if (errorMessage.getText().equals(getString(R.string.alert_expiry_date_id))) {
                            errorMessage.setVisibility(View.GONE);
                        }
                    }
                }, expiryYear, expiryMonth, expiryDay);
        // Today's time in milliseconds is the earliest date allowed, so a card that has already
        // expired cannot be entered through the picker.
        datePickerDialog.getDatePicker().setMinDate(todayCalendar.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Requires an image (either a newly picked path or a saved name), then a non-blank number,
     * then a non-blank expiry date. It returns the first failure's message, or an empty string
     * when all pass.
     */
    public String validateForm() {
        String error = "";

        if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(idCardImageName)) {
            error = getString(R.string.alert_id_card_image);
            return error;
        }

        String idNumber = idNumberField.getText().toString().trim();

        if (TextUtils.isEmpty(idNumber)) {
            error = getString(R.string.alert_id_number);
            return error;
        }

        String expiryDate = expiryDateField.getText().toString().trim();

        if (TextUtils.isEmpty(expiryDate)) {
            error = getString(R.string.alert_expiry_date_id);
        }

        return error;
    }

    /**
     * Builds a name the same way as the profile photo, user id, then "_", then the time in
     * milliseconds, then "_IMG.png", and uploads under "ID_card_photo/". Both callbacks switch to
     * the UI thread before they touch views or start the request.
     */
    void uploadIdCardImage() {
        showProgress(getString(R.string.progress_msg_update_detail));

        long timestamp = new Date().getTime();
        idCardImageName = BoteApp.getInstance().getPrefs().getInt("user_id")
                + "_" + timestamp + "_IMG.png";

        AmazonS3Uploader amazonS3Uploader = new AmazonS3Uploader(UpdateIDCardDetailsActivity.this);
        amazonS3Uploader.setFilePath(imagePath);
        amazonS3Uploader.setKey("ID_card_photo/" + idCardImageName);
        amazonS3Uploader.setListener(new TextEntryListener() {
            @Override
            public void onEntered(String key) {
                AppLog.logVerbose("amazonS3Client onSuccess " + key);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateIdCard();
                    }
                });
            }

            @Override
            public void onCleared(String error) {
                AppLog.logVerbose("amazonS3Client onError " + error);
                // Shows the failure so the user can tap done again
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

    void updateIdCard() {
        // No request is made when the network is unavailable.
        if (DialogUtils.isNetworkUnavailable(this)) {
            return;
        }

        showProgress(getString(R.string.progress_msg_update_detail));

        if (errorMessage.getVisibility() == View.VISIBLE) {
            errorMessage.setVisibility(View.GONE);
        }

        // The photo field carries either the saved name or the one just built for the upload.
        Map<String, String> params = new HashMap<>();
        final SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        params.put("id", prefs.getInt("user_id") + "");
        params.put("photo", idCardImageName);
        params.put("number", idNumberField.getText().toString().trim());
        params.put("expiryDate", expiryDateField.getText().toString().trim());

        ApiClient.getService(this).editProfileId(params).enqueue(new Callback<UserResult>() {
            @Override
            public void onResponse(Call<UserResult> call, Response<UserResult> response) {
                hideProgress();
                UserResult result = response.body();
                if (response != null && result != null) {
                    if (result.isSuccess()) {
                        // A null fromScreen marks the sign-up flow.
                        if (fromScreen == null) {
                            showDriverRegistrationDialog();
                        } else if (fromScreen.equals("my_profile") || fromScreen.equals("home")) {
                            // The stored values are read from the views after success, so a later
                            // edit screen is filled with what was sent.
                            prefs.putString("user_id_card_image", idCardImageName);
                            prefs.putString("user_id_card_number",
                                    idNumberField.getText().toString().trim());
                            prefs.putString("user_id_card_expiry_date",
                                    expiryDateField.getText().toString().trim());

                            Intent intent = new Intent("id_card_detail_updated");
                            LocalBroadcastManager.getInstance(UpdateIDCardDetailsActivity.this)
                                    .sendBroadcast(intent);
                            finish();
                        }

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
                // A transport failure only logs and hides progress; no message is shown.
                AppLog.logVerbose("onFailure " + t.getMessage());
                hideProgress();
            }
        });
    }

    /**
     * Yes opens the vehicle details screen; No returns to LoginActivity. Both close this screen so
     * back does not return to it.
     */
    void showDriverRegistrationDialog() {
        DialogUtils.showAlertDialog(UpdateIDCardDetailsActivity.this,
                getString(R.string.dialog_driver_registration_title),
                getString(R.string.dialog_driver_registration_message),
                getString(R.string.btn_yes), getString(R.string.btn_no),
                new ToggleCallback() {
                    @Override
                    public void onFirst() {
                        Intent intent = new Intent(UpdateIDCardDetailsActivity.this,
                                UpdateVehicleDetailsActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onSecond() {
                        Intent intent = new Intent(UpdateIDCardDetailsActivity.this,
                                LoginActivity.class);
                        // With CLEAR_TOP, if LoginActivity is already in the task, the activities
                        // above it are removed rather than a second copy being stacked on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
    }
}
