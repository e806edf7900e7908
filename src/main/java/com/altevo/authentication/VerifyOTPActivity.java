/*
 * Verifies the user's phone number with a one-time code as step 2 of sign-up, pre-filling the
 * number from stored preferences. requestOtp asks the server to send a code when the launching
 * intent carries is_request_code true and whenever resend is tapped, and it shows the server's
 * message either way. Continue sends the typed code through verifyOtp. On success the returned
 * user fields are saved to preferences, where SignUpDetailActivity reads them to pre-fill its
 * form, and this screen is replaced by that activity. requestOtp prefixes the stored country code
 * to the number, while verifyOtp sends the field's text alone.
 */
package com.altevo.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.network.ApiClient;
import com.altevo.network.result.InnerUser;
import com.altevo.network.result.UserResult;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.SharedPreferencesHelper;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerifyOTPActivity extends BaseActivity implements View.OnClickListener{

    private ImageView backButton;
    private TextView actionBarTitle, stepIndex, errorMessage;
    private TextView resendButton, continueButton;
    private EditText otpField, phoneField;
    private String countryCode;
    /**
     * This flag stays false unless the launching intent sets is_request_code, and it decides
     * whether a code is requested as soon as the views are ready.
     */
    private boolean requestCodeOnStart = false;

    /**
     * The watcher hides the code alert once any non-blank code is typed.
     */
    private TextWatcher otpTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().trim().length() == 0) {
                return;
            }
            if (otpField.getText() == s) {
                if (errorMessage.getText().equals(getString(R.string.alert_verification_code))) {
                    errorMessage.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);

        // The extras are optional, and a missing key leaves the flag false.
        Bundle args = getIntent().getExtras();
        if (args != null && args.containsKey("is_request_code")) {
            requestCodeOnStart = args.getBoolean("is_request_code");
        }

        initViews();
    }

    void initViews() {
        // setup action bar
        setupActionBar();
        errorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        errorMessage.setVisibility(View.GONE);
        continueButton = (TextView) findViewById(R.id.tvContinue);
        resendButton = (TextView) findViewById(R.id.tvReSend);
        resendButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        otpField = (EditText) findViewById(R.id.edOTP);
        phoneField = (EditText) findViewById(R.id.edPhoneNumber);

        SharedPreferencesHelper prefsHelper = BoteApp.getInstance().getPrefs();
        // The country code is read once here and is used only when building requestOtp's phone
        // parameter.
        countryCode = prefsHelper.getString("country_code");

        phoneField.setText(prefsHelper.getString("contact_number"));
        otpField.addTextChangedListener(otpTextWatcher);

        if(BoteApp.debugMode) {
            otpField.setText("11111111");
        }

        // requestOtp reads phoneField and countryCode, so it must run after both are set above.
        if (requestCodeOnStart) {
            requestOtp();
        }
    }

    void setupActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        actionBarTitle = (TextView) findViewById(R.id.tvActionBarTitle);
        actionBarTitle.setText(getString(R.string.title_activity_veryfy_mobile_number));
        stepIndex = (TextView) findViewById(R.id.tvIndex);
        stepIndex.setText("2");
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)){
            finish();
        } else if (v.equals(continueButton)) {
            // Only emptiness is checked here, and the code's length and format are left to the
            // server.
            if (TextUtils.isEmpty(otpField.getText().toString().trim())) {
                errorMessage.setText(R.string.alert_verification_code);
                errorMessage.setVisibility(View.VISIBLE);
            } else {
                verifyOtp();
            }
        } else if (v.equals(resendButton)) {
            requestOtp();
        }
    }

    void verifyOtp() {
        // When offline, the method returns without showing progress or sending anything.
        if(DialogUtils.isNetworkUnavailable(this)) {
            return;
        }

        showProgress(getString(R.string.progress_msg_verify_otp));
        if (errorMessage.getVisibility() == View.VISIBLE) {
            errorMessage.setVisibility(View.GONE);
        }
        Map<String, String> parameters = new HashMap<>();
        SharedPreferencesHelper prefsHelper = BoteApp.getInstance().getPrefs();
        // The phone is sent without the country-code prefix that requestOtp adds, along with the
        // stored language code.
        parameters.put("code", otpField.getText().toString().trim());
        parameters.put("phone", phoneField.getText().toString().trim());
        parameters.put("lang", prefsHelper.getString("language_code"));

        ApiClient.getService(this).verifyCode(parameters).enqueue(new Callback<UserResult>() {
            @Override
            public void onResponse(Call<UserResult> call, Response<UserResult> response) {
                hideProgress();
                UserResult result = response.body();

                if (response == null || result == null) {
                    setTextAndShow(errorMessage, response.message());
                    return;
                }

                if (result.isSuccess()) {
                    // These values are what SignUpDetailActivity pre-fills. user_dob is reset to
                    // empty, so its birth-date field starts blank. user_id later names the S3
                    // photo key and is sent as id to editProfile.
                    SharedPreferencesHelper prefsHelper = BoteApp.getInstance().getPrefs();
                    InnerUser innerUser = result.getData();
                    prefsHelper.putString("email", innerUser.getEmail());
                    prefsHelper.putInt("user_id", innerUser.getId());
                    prefsHelper.putString("user_profile_pic", innerUser.getProfilePic());
                    prefsHelper.putString("first_name", innerUser.getFirstName());
                    prefsHelper.putString("last_name", innerUser.getLastName());
                    prefsHelper.putString("user_dob", "");
                    prefsHelper.putString("user_gender", innerUser.getGender());

                    Intent intent = new Intent(VerifyOTPActivity.this, SignUpDetailActivity.class);
                    startActivity(intent);
                    // This screen finishes, so Back from the detail step does not return here.
                    finish();

                } else {
                    String message = result.getMessage();
                    errorMessage.setText(message);
                    errorMessage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<UserResult> call, Throwable t) {
                AppLog.logVerbose("onFailure " + t.getMessage());
                hideProgress();
                setTextAndShow(errorMessage, t.getMessage());
            }
        });
    }

    void requestOtp() {
        if(DialogUtils.isNetworkUnavailable(this)) {
            return;
        }

        showProgress(getString(R.string.progress_msg_loading_data));
        if (errorMessage.getVisibility() == View.VISIBLE) {
            errorMessage.setVisibility(View.GONE);
        }
        Map<String, String> parameters = new HashMap<>();
        SharedPreferencesHelper prefsHelper = BoteApp.getInstance().getPrefs();
        // The stored country code is prepended to the typed number. For example, a code "+1" and
        // field "5550100" send "+15550100".
        parameters.put("phone", countryCode + phoneField.getText().toString().trim());
        parameters.put("lang", prefsHelper.getString("language_code"));

        ApiClient.getService(this).requestCode(parameters).enqueue(new Callback<UserResult>() {
            @Override
            public void onResponse(Call<UserResult> call, Response<UserResult> response) {
                hideProgress();
                UserResult result = response.body();

                if (response == null || result == null) {
                    setTextAndShow(errorMessage, response.message());
                    return;
                }

                // Both branches show the server's message in the error view, so a success notice
                // appears there as well.
                if (result.isSuccess()) {
                    String message = result.getMessage();
                    setTextAndShow(errorMessage, message);

                } else {
                    String message = result.getMessage();
                    setTextAndShow(errorMessage, message);
                }
            }

            @Override
            public void onFailure(Call<UserResult> call, Throwable t) {
                AppLog.logVerbose("onFailure " + t.getMessage());
                hideProgress();
                // The exception's message, which may be null, is shown as is.
                String message = t.getMessage();
                setTextAndShow(errorMessage, message);
            }
        });
    }
}
