/*
 * Screen for requesting a password-reset email. Pressing Done checks the email field: a blank
 * field and a badly formed address each get their own message in the error text. A valid address
 * is sent with the saved language code as an asynchronous Retrofit request, with a progress
 * indicator shown meanwhile. The server's message, the HTTP message or the failure text all appear
 * in that same error view. As the user types, a text watcher hides the validation messages but
 * leaves other messages visible. The back button closes the screen.
 */
package com.altevo.authentication;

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
import com.altevo.network.result.SimpleResult;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.SharedPreferencesHelper;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener{

    private TextView titleText;
    private ImageView backButton;
    private TextView errorMessage;
    private EditText emailField;
    private TextView doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        // This must come after setContentView, because the view lookups inside it need the
        // inflated layout.
        initEmailViews();
    }

    void initEmailViews() {
        initActionBar();
        errorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        // Starts as GONE so that it takes no space until a message is set.
        errorMessage.setVisibility(View.GONE);
        emailField = (EditText) findViewById(R.id.edEmail);
        emailField.addTextChangedListener(emailWatcher);
        doneButton = (TextView) findViewById(R.id.tvDone);
        doneButton.setOnClickListener(this);
    }

    void initActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.tvActionBarTitle);
        titleText.setText(getString(R.string.title_activity_forgot_password));
    }

    @Override
    public void onClick(View v) {
        // Both clicks go to this one handler, which tells them apart by comparing against the
        // stored views.
        if(v.equals(backButton)){
            finish();
        }else if(v.equals(doneButton)){
            String message=getEmailError();
            AppLog.logVerbose("onClick message "+message);
            if (!TextUtils.isEmpty(message)) {
                errorMessage.setText(message);
                errorMessage.setVisibility(View.VISIBLE);
            }else{
                requestPasswordReset();
            }
        }
    }
    /**
     * Returns an empty string when the input is acceptable, and onClick treats empty as valid.
     * Blank or whitespace-only input yields the "enter email" message. Otherwise
     * DialogUtils.isValidEmail decides whether the "valid email" message is used.
     */
    public String getEmailError()
    {
        String message="";
        String text = emailField.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            message = getString(R.string.alert_email_address);
        } else if (!DialogUtils.isValidEmail(emailField)) {
            message = getString(R.string.alert_valid_email);
        }
        return message;
    }

    /**
     * Hides only the two validation messages, so a server or network message stays until the next
     * request.
     */
    private TextWatcher emailWatcher= new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Blank input returns early, so an error already showing stays visible while the field
            // is empty.
            if(s.toString().trim().length()==0)
                return;
            // Identity check that the edited text belongs to the email field.
            if (emailField.getText() == s) {
                // The "enter email" message goes away once any non-blank text exists. The "valid
                // email" message goes away only once the address passes validation. INVISIBLE
                // keeps the view's space in the layout.
                if (errorMessage.getText().equals(getString(R.string.alert_email_address))) {

                    errorMessage.setVisibility(View.INVISIBLE);
                }else if(DialogUtils.isValidEmail(emailField))
                {
                    if(errorMessage.getText().equals(getString(R.string.alert_valid_email)))
                        errorMessage.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    void requestPasswordReset(){
        // The request runs only when isNetworkUnavailable returns false; otherwise this method
        // does nothing visible.
        if(!DialogUtils.isNetworkUnavailable(this)){
            showProgress(getString(R.string.progress_msg_loading_data));
            // Clears a previous message so the old text doesn't stay on screen during the new
            // request.
            if(errorMessage.getVisibility() == View.VISIBLE){
                errorMessage.setVisibility(View.GONE);
            }

            Map<String,String> map = new HashMap<>();
            SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
            // The email is sent trimmed, the same way getEmailError checked it, together with the
            // language_code stored in the app preferences.
            map.put("email",emailField.getText().toString().trim());
            map.put("lang", prefs.getString("language_code"));
            Call<SimpleResult> call = ApiClient.getService(this).sendResetPasswordLink(map);
            // enqueue runs the call in the background, and Retrofit on Android delivers these
            // callbacks on the main thread, so they may update views directly.
            call.enqueue(new Callback<SimpleResult>() {
                @Override
                public void onResponse(Call<SimpleResult> call, Response<SimpleResult> response) {
                    // Runs first in both callbacks so the progress indicator never stays up after
                    // the call ends.
                    hideProgress();
                    SimpleResult result = response.body();
                    // A response with no parsed body, such as a non-2xx reply, shows the HTTP
                    // message. Success and failure both show the server's message the same way.
                    if(response != null && result != null){
                        String message = "";
                        if(result.isSuccess()){
                            message = result.getMessage();
                            errorMessage.setText(message);
                            errorMessage.setVisibility(View.VISIBLE);
                        }
                        else{
                            message = result.getMessage();
                            errorMessage.setText(message);
                            errorMessage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        errorMessage.setText(response.message());
                        errorMessage.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onFailure(Call<SimpleResult> call, Throwable t) {
                    hideProgress();
                    AppLog.logVerbose("onFailure "+t.getMessage());
                    // Shows the exception's own message, for example a connection error, in the
                    // same view as the validation errors.
                    errorMessage.setText(t.getMessage());
                    errorMessage.setVisibility(View.VISIBLE);
                }
            });
        }
    }

}
