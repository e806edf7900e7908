/*
 * Lets the user change their password. Tapping the change button checks the three fields locally
 * and shows the first problem inline, or sends the trimmed old and new passwords to the server.
 * One TextWatcher shared by all three fields hides the inline error while the user types, but only
 * when the message on screen is the one that the edit fixes. A successful reply appears in a
 * dialog whose OK closes the screen; a failed reply appears inline and keeps the form.
 */
package com.altevo.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.altevo.BaseActivity;
import com.altevo.network.ApiClient;
import com.altevo.network.result.SimpleResult;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.ToggleCallback;

import java.util.HashMap;
import java.util.Map;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleView;
    private TextView errorMessageView;
    private TextView changeButton;

    /**
     * Their trimmed text is what validateForm checks and what submitPasswordChange sends.
     */
    private EditText oldPasswordField, newPasswordField, confirmPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initViews();
    }

    void initViews() {
        initActionBar();

        errorMessageView = (TextView) findViewById(R.id.tvErrorMessage);
        // Starts hidden; it shows only after a failed check, a server error or a network failure.
        errorMessageView.setVisibility(View.GONE);

        changeButton = (TextView) findViewById(R.id.tvChangePassword);
        oldPasswordField = (EditText) findViewById(R.id.edOldPassword);
        newPasswordField = (EditText) findViewById(R.id.edNewPassword);
        confirmPasswordField = (EditText) findViewById(R.id.edConfirmPassword);

        changeButton.setOnClickListener(this);

        // The same watcher instance serves all three fields and tells them apart by comparing the
        // Editable it receives with each field's text by identity.
        oldPasswordField.addTextChangedListener(passwordWatcher);
        newPasswordField.addTextChangedListener(passwordWatcher);
        confirmPasswordField.addTextChangedListener(passwordWatcher);
    }

    void initActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tvActionBarTitle);
        titleView.setText(getString(R.string.title_activity_change_password));
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backButton)) {
            finish();
        } else if (view.equals(changeButton)) {
            String errorMessage = validateForm();
            if (!TextUtils.isEmpty(errorMessage)) {
                errorMessageView.setText(errorMessage);
                errorMessageView.setVisibility(View.VISIBLE);
            } else {
                submitPasswordChange();
            }
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins; an empty string means the form is
     * valid. All values are trimmed first, so a new password " abc12 " counts as 5 characters and
     * fails the 6-character minimum, while "abcdef" with confirmation "abcdeg" fails the match
     * check.
     */
    public String validateForm() {
        String errorMessage = "";
        if (TextUtils.isEmpty(oldPasswordField.getText().toString().trim())) {
            errorMessage = getString(R.string.alert_current_password);
        } else if (TextUtils.isEmpty(newPasswordField.getText().toString().trim())) {
            errorMessage = getString(R.string.alert_new_password);
        } else if (newPasswordField.getText().toString().trim().length() < 6) {
            errorMessage = getString(R.string.alert_min_new_password);
        } else if (!newPasswordField.getText().toString().trim()
                .equals(confirmPasswordField.getText().toString().trim())) {
            errorMessage = getString(R.string.alert_new_password_not_match);
        }
        return errorMessage;
    }

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // An edit that leaves only whitespace never hides an error, which matches validateForm
            // treating trimmed empty text as missing.
            if (editable.toString().trim().length() != 0) {
                // Reference comparison is used on purpose, to find which field's Editable fired
                // this callback.
                if (oldPasswordField.getText() == editable) {
                    if (errorMessageView.getText().equals(getString(R.string.alert_current_password))) {
                        // INVISIBLE keeps the error view's space in the layout, whereas the
                        // initial state and a new submit use GONE.
                        errorMessageView.setVisibility(View.INVISIBLE);
                    }
                } else if (newPasswordField.getText() == editable) {
                    if (errorMessageView.getText().equals(getString(R.string.alert_new_password))) {
                        errorMessageView.setVisibility(View.INVISIBLE);
                    } else if (newPasswordField.getText().toString().trim().length() >= 6) {
                        if (errorMessageView.getText().equals(getString(R.string.alert_min_new_password))) {
                            errorMessageView.setVisibility(View.INVISIBLE);
                        }
                    }
                } else if (confirmPasswordField.getText() == editable) {
                    // The mismatch error clears only while typing in the confirmation field, and
                    // only once it equals the new password; edits to the new password field leave
                    // it shown.
                    if (errorMessageView.getText().equals(getString(R.string.alert_new_password_not_match))) {
                        if (newPasswordField.getText().toString().trim().equals(confirmPasswordField.getText().toString().trim())) {
                            errorMessageView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }
    };

    /**
     * Submit password change request to server
     */
    void submitPasswordChange() {
        // Skipped entirely when the activity is reported invalid. Otherwise the progress indicator
        // is shown and any earlier inline error is hidden before the request goes out.
        if (!DialogUtils.isActivityInvalid(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));

            if (errorMessageView.getVisibility() == View.VISIBLE) {
                errorMessageView.setVisibility(View.GONE);
            }

            Map<String, String> map = new HashMap<>();
            // Passwords are trimmed exactly as in validateForm, so the server gets the same values
            // that passed the checks.
            map.put("oldPassword", oldPasswordField.getText().toString().trim());
            map.put("newPassword", newPasswordField.getText().toString().trim());

            ApiClient.getService(this).changePassword(map).enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    // The progress indicator is hidden first on any HTTP response; a null body, as
                    // Retrofit gives for non-2xx codes, then leaves the screen unchanged.
                    hideProgress();
                    SimpleResult simpleResult = response.body();
                    if (response != null && simpleResult != null) {
                        //if success
                        if (simpleResult.isSuccess()) {
                            String message = simpleResult.getMessage();
                            DialogUtils.showAlertDialog(ChangePasswordActivity.this, null, message, getString(R.string.ok), null, new ToggleCallback() {
                                @Override
                                public void onFirst() {
                                    // The screen closes only after the user confirms the success
                                    // message.
                                    finish();
                                }

                                @Override
                                public void onSecond() {

                                }
                            });
                        } else {
                            String errorMsg = simpleResult.getMessage();
                            // A server rejection shows its message inline, and the fields keep
                            // their contents so the user can correct them.
                            errorMessageView.setText(errorMsg);
                            errorMessageView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    // A network failure shows its message inline. The form stays as it is.
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    errorMessageView.setText(t.getMessage());
                    errorMessageView.setVisibility(View.VISIBLE);
                    hideProgress();
                }
            });
        }
    }
}
