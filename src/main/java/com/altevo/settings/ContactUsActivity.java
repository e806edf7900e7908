/*
 * Sends feedback with the sender's name. The send button checks that both fields are non-empty
 * after trimming, then posts the trimmed name and message. A successful reply shows a dialog whose
 * OK closes the screen; a rejection, an empty body or a network failure shows its message in the
 * inline error view. Errors stay visible while the user types, until the next valid submit hides
 * them.
 */
package com.altevo.settings;

import android.os.Bundle;
import android.text.TextUtils;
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

public class ContactUsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleView;
    private TextView errorMessageView;
    private ImageView sendButton;

    /**
     * Both values are trimmed before the check and before sending.
     */
    private EditText nameField, messageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        initViews();
    }

    void initViews() {
        initActionBar();

        errorMessageView = (TextView) findViewById(R.id.tvErrorMessage);
        errorMessageView.setVisibility(View.GONE);

        nameField = (EditText) findViewById(R.id.edName);
        messageField = (EditText) findViewById(R.id.edFeedback);

        sendButton = (ImageView) findViewById(R.id.ivSend);
        sendButton.setOnClickListener(this);
    }

    void initActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tvActionBarTitle);
        titleView.setText(getString(R.string.title_activity_contact_us));
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backButton)) {
            finish();
        } else if (view.equals(sendButton)) {
            String errorMessage = validateForm();
            if (!TextUtils.isEmpty(errorMessage)) {
                errorMessageView.setText(errorMessage);
                errorMessageView.setVisibility(View.VISIBLE);
            } else {
                submitFeedback();
            }
        }
    }

    /**
     * The name is checked before the message, so only the first missing field is reported;
     * whitespace-only text counts as missing, and an empty string means valid.
     */
    public String validateForm() {
        String errorMessage = "";
        if (TextUtils.isEmpty(nameField.getText().toString().trim())) {
            errorMessage = getString(R.string.alert_feedback_name);
        } else if (TextUtils.isEmpty(messageField.getText().toString().trim())) {
            errorMessage = getString(R.string.alert_feedback_message);
        }
        return errorMessage;
    }

    /**
     * Submit feedback to server
     */
    void submitFeedback() {
        // Skipped when the activity is reported invalid; otherwise progress is shown and an error
        // left over from the last attempt is hidden before sending.
        if (!DialogUtils.isActivityInvalid(this)) {
            showProgress(getString(R.string.progress_msg_loading_data));

            if (errorMessageView.getVisibility() == View.VISIBLE) {
                errorMessageView.setVisibility(View.GONE);
            }

            Map<String, String> map = new HashMap<>();
            map.put("name", nameField.getText().toString().trim());
            map.put("message", messageField.getText().toString().trim());

            ApiClient.getService(this).submitFeedback(map).enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    hideProgress();
                    SimpleResult simpleResult = response.body();
                    // An unsuccessful HTTP status gives a null body in Retrofit and lands in the
                    // else branch below, which shows the HTTP status message.
                    if (response != null && simpleResult != null) {
                        //if success
                        if (simpleResult.isSuccess()) {
                            String message = simpleResult.getMessage();
                            DialogUtils.showAlertDialog(ContactUsActivity.this, null, message, getString(R.string.ok), null, new ToggleCallback() {
                                @Override
                                public void onFirst() {
                                    // Only the user's OK on the success dialog closes the screen.
                                    finish();
                                }

                                @Override
                                public void onSecond() {

                                }
                            });
                        } else {
                            String errorMsg = simpleResult.getMessage();
                            // A server rejection shows its message inline and keeps what the user
                            // typed.
                            errorMessageView.setText(errorMsg);
                            errorMessageView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        errorMessageView.setText(response.message());
                        errorMessageView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    // On a network failure the throwable's message is shown inline, and the
                    // progress indicator is hidden after it.
                    errorMessageView.setText(t.getMessage());
                    errorMessageView.setVisibility(View.VISIBLE);
                    hideProgress();
                }
            });
        }
    }
}
