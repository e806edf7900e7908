/*
 * Runs the first sign-up step: a form with phone, country calling code, email and password, plus a
 * Facebook alternative. The form path goes from validateInput to signUp, which posts a
 * registration. It then calls login(false), which posts the same email and password for a session
 * cookie; the cookie is stored as "app_cookie" before VerifyOTPActivity opens. The Facebook path
 * runs the SDK login, then loadFacebookProfile filling the shared facebookUser, then
 * signInWithFacebook, then saveUserData writing the returned profile to preferences, then
 * login(true) with the Facebook email and token. Failures are reported in the errorMessage view or
 * in an alert dialog, and both paths share the progress indicator that network steps show and
 * their callbacks hide.
 */
package com.altevo.authentication;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.listener.CountryListener;
import com.altevo.listener.FinishListener;
import com.altevo.dialog.CountryDialog;
import com.altevo.db.model.Country;
import com.altevo.network.ApiClient;
import com.altevo.network.result.FacebookUserBean;
import com.altevo.network.result.InnerDrivingLicense;
import com.altevo.network.result.InnerUser;
import com.altevo.network.result.InnerVehicle;
import com.altevo.network.result.SimpleResult;
import com.altevo.network.result.UserResult;
import com.altevo.panama.R;
import com.altevo.settings.HTMLContentActivity;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.NoUnderlineSpan;
import com.altevo.utils.SharedPreferencesHelper;
import com.altevo.utils.StyledTypefaceSpan;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for the back button, both action buttons and the country code
 * field, and onClick tells them apart by reference.
 */
public class SignUpActivity extends BaseActivity implements View.OnClickListener, FinishListener {

    private ImageView backButton;
    private TextView actionBarTitle;
    private TextView stepIndex;
    private TextView signUpButton;
    private TextView facebookButton;
    private TextView errorMessage;
    private TextView footerView;
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText phoneField;
    private EditText countryCodeField;

    /**
     * Created in initFacebook. onActivityResult must forward every result to it, or the
     * LoginManager callback registered there never fires.
     */
    private com.facebook.CallbackManager callbackManager;
    /**
     * Compared in onActivityResult: a result with this request code, RESULT_OK and an "fb_login"
     * extra restarts the Facebook sign-in through onClick.
     */
    private final int fbLoginRequestCode = 102;
    /**
     * Shared across the Facebook steps. loadFacebookProfile fills it, signInWithFacebook and
     * login(true) read its token and email, and it is passed whole to MobileNumberActivity. It
     * starts empty, so those readers depend on a profile having loaded first.
     */
    private FacebookUserBean facebookUser = new FacebookUserBean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // initViews must follow setContentView, because every findViewById in it depends on the
        // inflated layout.
        initViews();
        initFacebook();
        // Registers this activity for storage permission results. onStoragePermissionGranted
        // re-enters onClick(facebookButton), so a Facebook tap that waited on the permission
        // resumes once it is granted.
        setStorageListener(this);
    }

    /**
     * Binds views and attaches the shared textWatcher to four inputs. The country code field gets
     * a click listener that opens a picker instead. It also preselects the country and turns part
     * of the footer into a terms link.
     */
    void initViews() {
        initActionBar();

        facebookButton= (TextView)findViewById(R.id.tvFacebook);
        signUpButton = (TextView) findViewById(R.id.tvSignUp);
        errorMessage = (TextView) findViewById(R.id.tvErrorMessage);
        errorMessage.setVisibility(View.GONE);
        footerView = (TextView) findViewById(R.id.tvFooter);

        emailField= (EditText)findViewById(R.id.edEmail);
        phoneField = (EditText) findViewById(R.id.edPhoneNumber);
        passwordField= (EditText)findViewById(R.id.edPassword);
        confirmPasswordField= (EditText)findViewById(R.id.edConfirmPassword);
        countryCodeField= (EditText)findViewById(R.id.edCountryCode);
        // One watcher instance serves all four fields; afterTextChanged tells them apart by
        // comparing the Editable it receives with each field's getText().
        emailField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        confirmPasswordField.addTextChangedListener(textWatcher);
        phoneField.addTextChangedListener(textWatcher);

        facebookButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        countryCodeField.setOnClickListener(this);

        // The SIM country ISO code may come back in lowercase, for example "in". setCountryByCode
        // compares ignoring case, so it still matches a stored "IN". An empty result, such as with
        // no SIM, falls back to "US".
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        String countryCode= telephonyManager.getSimCountryIso();
        AppLog.logVerbose("Country Code telephonyManager "+countryCode);

        if(!TextUtils.isEmpty(countryCode)){
            setCountryByCode(countryCode);
        }else {
            setCountryByCode("US");
        }

        // In debug mode the form is prefilled and setCountryByCode("IN") runs last. It therefore
        // overrides the SIM-based choice above and rewrites the country_code and country_id
        // preferences.
        if(BoteApp.debugMode) {
            phoneField.setText("5550100123");
            countryCodeField.setText("+91");
            emailField.setText("tester@mail.example");
            passwordField.setText("PASSWORD_PLACEHOLDER");
            confirmPasswordField.setText("PASSWORD_PLACEHOLDER");

            setCountryByCode("IN");
        }

        String fontName = getString(R.string.font_bold);
        // The font file name comes from a string resource: a value "X" loads the asset
        // "fonts/X.otf". Typeface.createFromAsset throws a RuntimeException if that asset is
        // absent.
        Typeface boldFont = Typeface.createFromAsset(getAssets(), String.format("fonts/%s.otf", fontName));

        // All three spans cover characters 42 to 59 of the footer text (the end index 60 is
        // exclusive), so that run becomes bold, theme-coloured, 10% larger and clickable.
        // SpannableStringBuilder throws IndexOutOfBoundsException if the footer text is shorter
        // than 60 characters, so these offsets must stay in step with the footer text.
        SpannableStringBuilder builder = new SpannableStringBuilder(footerView.getText().toString());
        builder.setSpan(new StyledTypefaceSpan("", boldFont, ContextCompat.getColor(this,R.color.colorAppTheme)), 42, 60, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(1.10f), 42, 60, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // A tap on the span opens HTMLContentActivity with the terms title and page_id "2".
        builder.setSpan(new NoUnderlineSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(SignUpActivity.this, HTMLContentActivity.class);
                intent.putExtra("title", getString(R.string.menu_terms_conditions));
                intent.putExtra("page_id", "2");
                startActivity(intent);
            }
        }, 42, 60, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Without LinkMovementMethod the TextView would not deliver taps to the clickable span.
        footerView.setMovementMethod(LinkMovementMethod.getInstance());
        footerView.setText(builder);
    }

    /**
     * Sets up the action bar. The back button is routed to onClick, which calls finish(), and the
     * step indicator shows "1".
     */
    void initActionBar() {
        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(this);

        actionBarTitle = (TextView) findViewById(R.id.tvActionBarTitle);
        actionBarTitle.setText(getString(R.string.title_activity_sign_up));

        stepIndex = (TextView)findViewById(R.id.tvIndex);
        stepIndex.setText("1");
    }

    @Override
    public void onClick(View v) {

        if(v.equals(facebookButton)) {
            // Facebook sign-in proceeds only when requestStoragePermission() returns false and the
            // network is available; otherwise nothing happens here. onStoragePermissionGranted
            // later calls this branch again. The progress shown next is hidden in the Facebook and
            // server callbacks.
            if (!requestStoragePermission() && !DialogUtils.isNetworkUnavailable(this)) {
                showProgress(getString(R.string.progress_msg_signin));
                // already logged in
                if (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().contains("public_profile") && AccessToken.getCurrentAccessToken().getPermissions().contains("email")) {
                    loadFacebookProfile();
                } else {
                    LoginManager.getInstance().logInWithReadPermissions(SignUpActivity.this, Arrays.asList("email", "public_profile"));
                }
            }
        }
        else if(v.equals(signUpButton)) {
            // An empty result means the input passed, and only then is the request sent. Any other
            // value is shown in the error view instead.
            String msg = validateInput();
            AppLog.logVerbose("tvSignIn onClick message "+msg);
            if(!TextUtils.isEmpty(msg)) {
                errorMessage.setText(msg);
                errorMessage.setVisibility(View.VISIBLE);
            }else {
                signUp();
            }
        }
        else if(v.equals(backButton)) {
            finish();
        }
        else if(v.equals(countryCodeField)) {
            showCountryPicker();
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins, so only one message shows at a time.
     * The order is phone present, phone length, email present, email format, password present,
     * password length, then confirmation. Returns "" when every check passes. For example, phone
     * "12345" with everything else filled yields alert_valid_mobile_number before the email is
     * looked at.
     */
    public String validateInput() {
        String msg = "";

        if(TextUtils.isEmpty(phoneField.getText().toString().trim())) {
            msg = getString(R.string.alert_mobile_number);
        }else if(phoneField.getText().toString().length()<6 ||
                phoneField.getText().toString().length()>13) {
            msg = getString(R.string.alert_valid_mobile_number);
        }
        else if(TextUtils.isEmpty(emailField.getText().toString().trim())) {
            msg = getString(R.string.alert_email_address);
        }
        else if(!DialogUtils.isValidEmail(emailField)) {
            msg = getString(R.string.alert_valid_email);
        }else if(TextUtils.isEmpty(passwordField.getText().toString().trim())) {
            msg = getString(R.string.alert_password);
        }else if(passwordField.getText().toString().trim().length()<6) {
            msg = getString(R.string.alert_min_password);
        }else if(!passwordField.getText().toString().trim().equals(confirmPasswordField.getText().toString().trim())) {
            msg = getString(R.string.alert_confirm_password_not_match);
        }

        return msg;
    }

    /**
     * Sends a registration and, on success, chains into login(false) with the same credentials. It
     * does nothing when the network check fails, and it relies on validateInput having already
     * passed.
     */
    void signUp() {

        if(!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_signup));

            // Clears any earlier validation or server error before the new request.
            if(errorMessage.getVisibility() == View.VISIBLE) {
                errorMessage.setVisibility(View.GONE);
            }

            final SharedPreferencesHelper prefs= BoteApp.getInstance().getPrefs();
            Map<String, String> map = new HashMap<>();

            map.put("email", emailField.getText().toString().trim());
            map.put("contactNumber", phoneField.getText().toString().trim());
            map.put("countryCode", countryCodeField.getText().toString().trim());
            map.put("password", passwordField.getText().toString().trim());
            map.put("verifyPassword", confirmPasswordField.getText().toString().trim());
            // Besides the form values, the server receives a fixed platform "A", the device id,
            // and the push token and language code read from preferences.
            map.put("platform", "A");
            map.put("deviceId",DialogUtils.getDeviceId(this));
            map.put("notificationToken", prefs.getString("device_token"));
            map.put("lang", prefs.getString("language_code"));

            ApiClient.getService(this)
                    .register(map)
                    .enqueue(new retrofit2.Callback<SimpleResult>() {
                        @Override
                        public void onResponse(retrofit2.Call<SimpleResult> call, retrofit2.Response<SimpleResult> response) {
                            SimpleResult responseBody = response.body();
                            // On success, the entered email, phone and country code are kept in
                            // preferences and login(false) follows. The progress stays up because
                            // login shows it again. On a server refusal its message is shown; with
                            // no body, the HTTP status message is shown.
                            if(response!=null && responseBody!=null) {
                                if (responseBody.isSuccess()) {
                                    prefs.putString("email", emailField.getText().toString().trim());
                                    prefs.putString("contact_number", phoneField.getText().toString().trim());
                                    prefs.putString("country_code", countryCodeField.getText().toString().trim());
                                    login(false);
                                } else {
                                    hideProgress();
                                    String msg = responseBody.getMessage();
                                    errorMessage.setText(msg);
                                    errorMessage.setVisibility(View.VISIBLE);
                                }
                            } else {
                                hideProgress();
                                errorMessage.setText(response.message());
                                errorMessage.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFailure(retrofit2.Call<SimpleResult> call, Throwable t) {
                            AppLog.logVerbose("onFailure "+t.getMessage());
                            hideProgress();
                            errorMessage.setText(t.getMessage());
                            errorMessage.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Exchanges credentials for a session cookie. isLoginByFacebook picks the source: false reads
     * the form fields after registration, and true reads facebookUser after saveUserData.
     */
    void login(boolean isLoginByFacebook) {

        if(!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_signup));

            Map<String, String> map = new HashMap<>();
            // Uses the unversioned service and the "j_username"/"j_password" keys, with the same
            // trimmed email and password that were just registered, or after a Facebook sign-in
            // the Facebook email and access token.
            map.put("j_username", isLoginByFacebook ? facebookUser.getEmail() : emailField.getText().toString().trim());
            map.put("j_password", isLoginByFacebook ? facebookUser.getAccessToken() : passwordField.getText().toString().trim());

            // Success is judged only by a Set-Cookie header in the response, not by the status
            // code. The cookie is saved as "app_cookie", the flow moves to VerifyOTPActivity, and
            // this screen finishes so back does not return to it.
            ApiClient.getUnversionedService(this)
                    .springSecurityCheck(map)
                    .enqueue(new retrofit2.Callback<Void>() {
                        @Override
                        public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
                            hideProgress();
                            String cookie = response.headers().get("Set-Cookie");

                            AppLog.logDebugAlways("cookie "+(cookie != null ? "received" : "missing"));
                            if(cookie!=null) {
                                BoteApp.getInstance().getPrefs().putString("app_cookie", cookie);

                                Intent intent = new Intent(SignUpActivity.this, VerifyOTPActivity.class);
                                startActivity(intent);
                                finish();

                            }else {
                                //login failure
                                errorMessage.setText("Invalid username or password.");
                                errorMessage.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onFailure(retrofit2.Call<Void> call, Throwable t) {
                            AppLog.logVerbose("onFailure " + t.getMessage());
                            hideProgress();
                            errorMessage.setText(t.getMessage());
                            errorMessage.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Shows the country dialog. A selection writes the calling code into the field as given,
     * without the "+" that setCountryByCode adds. It also updates the same country_code and
     * country_id preferences that setCountryByCode writes.
     */
    private void showCountryPicker() {
        CountryDialog countryDialog= CountryDialog.newInstance(null,this);
        countryDialog.show(getSupportFragmentManager(),"COUNTRY_PICKER");
        // set listener
        countryDialog.setListener(new CountryListener(){
            @Override
            public void onCountrySelected(String countryId, String name, String code, String callingCode) {
                countryCodeField.setText(""+callingCode);
                BoteApp.getInstance().getPrefs().putString("country_code", code);
                BoteApp.getInstance().getPrefs().putString("country_id", countryId);
            }
        });
    }

    /**
     * Reads every Country row and looks for the one whose code matches cc ignoring case, for
     * example "us" against "US". A match sets the field to "+" plus its calling code and stores
     * its code and id. Each match overwrites the field and preferences, while no match leaves them
     * as they were. A SQLException is printed and otherwise ignored.
     */
    void setCountryByCode(String cc) {
        try {
            List<Country> dbList = new ArrayList<>();
            dbList = BoteApp.getInstance().getDatabase().queryAll(Country.class);

            if(cc != null && dbList != null) {
                for(Country country : dbList) {
                    if(country.getCode().toLowerCase().equals(cc.toLowerCase())) {
                        countryCodeField.setText("+"+country.getCallingCode());

                        BoteApp.getInstance().getPrefs().putString("country_code", country.getCode());
                        BoteApp.getInstance().getPrefs().putString("country_id", ""+country.getId());
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the LoginManager callback for this activity. It must run before any Facebook login
     * starts, and results reach it only through callbackManager in onActivityResult.
     */
    void initFacebook() {
        callbackManager= com.facebook.CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new com.facebook.FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AppLog.logVerbose("getAccessToken "+loginResult.getAccessToken());
                // already logged in
                if(AccessToken.getCurrentAccessToken()!=null && AccessToken.getCurrentAccessToken().getPermissions().contains("public_profile") && AccessToken.getCurrentAccessToken().getPermissions().contains("email")) {
                    loadFacebookProfile();
                }
                else {
                    LoginManager.getInstance().logInWithReadPermissions(SignUpActivity.this, Arrays.asList("email","public_profile"));
                }
            }

            @Override
            public void onCancel() {
                // Cancel and error both hide the progress shown by onClick before showing an
                // alert.
                hideProgress();
                DialogUtils.showAlertDialog(SignUpActivity.this, "", "You have cancelled Facebook Dialog.",
                        getString(R.string.ok), "", null);
            }

            @Override
            public void onError(FacebookException error) {
                AppLog.logVerbose("getMessage "+error.getMessage());
                hideProgress();
                DialogUtils.showAlertDialog(SignUpActivity.this, "", error.getMessage(),
                        getString(R.string.ok), "", null);
                error.printStackTrace();
            }
        });

    }

    /**
     * Asks the Graph API for the current user's profile, fills facebookUser and passes on to
     * signInWithFacebook. The request runs asynchronously, and the progress started in onClick
     * stays up until a callback hides it.
     */
    public void loadFacebookProfile() {
        if(!DialogUtils.isNetworkUnavailable(this)) {
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, com.facebook.GraphResponse response) {
                    AppLog.logVerbose("Response "+response);
                    // A failed request has no profile, only an error.
                    if(object == null) {
                        hideProgress();
                        DialogUtils.showAlertDialog(SignUpActivity.this, "", response.getError().getErrorMessage(),
                                getString(R.string.ok), "", null);
                        return;
                    }

                    try {
                        String name;
                        String profilePicUrl = null;
                        String gender;
                        String fbToken, fbUserId;
                        String email;
                        String countryName = null;
                        String birthday = null;
                        String firstName, lastName;
                        // The token is read again from the current AccessToken, the same one the
                        // request above used.
                        fbToken = AccessToken.getCurrentAccessToken().getToken();
                        fbUserId = object.getString("id");

                        if(object.has("email")) {
                            email = object.getString("email");
                        }else {
                            email = fbUserId+"@mail.example";
                        }
                        // getString throws JSONException when a key is absent, so a profile
                        // missing gender, name, first_name or last_name ends in the catch below,
                        // which shows the error, and signInWithFacebook is never called.
                        gender = object.getString("gender");
                        name = object.getString("name");
                        firstName = object.getString("first_name");
                        lastName = object.getString("last_name");

                        if(object.has("location")) {
                            JSONObject locationObject = object.getJSONObject("location");
                            String locationStr = locationObject.getString("name");
                            // The last comma-separated part of the location name is taken as the
                            // country: "Springfield, Illinois, United States" gives "United
                            // States", and a name with no comma is used whole.
                            String[] parts = locationStr.split(",");
                            countryName = parts[parts.length-1].trim();
                        }

                        // The picture URL sits at picture.data.url; picture.width(500) in the
                        // requested fields asks for that size.
                        if(object.has("picture")) {
                            JSONObject pictureObject = object.getJSONObject("picture");
                            JSONObject pictureData = pictureObject.getJSONObject("data");
                            profilePicUrl = pictureData.getString("url");
                        }

                        if(object.has("birthday")) {
                            birthday =object.getString("birthday");
                        }

                        AppLog.logVerbose("profilePicUrl "+profilePicUrl);
                        AppLog.logVerbose("countryName "+countryName);
                        AppLog.logVerbose("name "+name);
                        AppLog.logVerbose("gender "+gender);
                        AppLog.logVerbose("fbToken "+(TextUtils.isEmpty(fbToken) ? "missing" : "received"));
                        AppLog.logVerbose("email "+email);
                        AppLog.logVerbose("fbUserId "+fbUserId);
                        AppLog.logVerbose("birthday "+birthday);

                        // The setters run only after every read above has succeeded, so a failed
                        // parse leaves facebookUser as it was before this call.
                        facebookUser.setAccessToken(fbToken);
                        facebookUser.setId(fbUserId);
                        facebookUser.setEmail(email);
                        facebookUser.setGender(gender);
                        facebookUser.setCountry(countryName);
                        facebookUser.setPictureUrl(profilePicUrl);
                        facebookUser.setName(name);
                        facebookUser.setBirthday(birthday);
                        facebookUser.setFirstName(firstName);
                        facebookUser.setLastName(lastName);

                        signInWithFacebook();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideProgress();
                        DialogUtils.showAlertDialog(SignUpActivity.this, "", e.getMessage(),
                                getString(R.string.ok), "", null);
                    }

                }
            });

            Bundle params = new Bundle();
            // The requested fields cover everything read above. email, location, picture and
            // birthday are checked with has() before they are read.
            params.putString("fields", "id,name,first_name,last_name,gender,updated_time,birthday,link,email,cover,picture.width(500),location"); // Parámetros que pedimos a facebook
            request.setParameters(params);
            request.executeAsync();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to callbackManager first so the SDK login can complete. Separately, a
        // result carrying an "fb_login" extra under fbLoginRequestCode starts the Facebook flow
        // again through onClick.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if(requestCode == fbLoginRequestCode && resultCode == RESULT_OK) {

            Bundle bundle = data.getExtras();
            if(bundle!=null && bundle.containsKey("fb_login")) {
                onClick(facebookButton);
            }
        }
    }

    @Override
    public void onStoragePermissionGranted() {
        // now, user has given a permissions
        AppLog.logVerbose("Login onStoragePermissionGranted");
        onClick(facebookButton);
    }

    /**
     * Sends the Facebook token, device id, push token and language to the server. Success stores
     * the profile via saveUserData, which then logs in for a cookie. Response code 17 opens
     * MobileNumberActivity with facebookUser, and any other refusal shows the server message in a
     * dialog.
     */
    void signInWithFacebook() {

        if(!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_signin));
            SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
            Map<String, String> loginMap = new HashMap<>();

            loginMap.put("accessToken", facebookUser.getAccessToken());
            loginMap.put("deviceId", DialogUtils.getDeviceId(this));
            loginMap.put("notificationToken", prefs.getString("device_token"));
            loginMap.put("lang", prefs.getString("language_code"));

            ApiClient.getService(this).loginWithFacebook(loginMap).enqueue(new retrofit2.Callback<UserResult>() {
                @Override
                public void onResponse(retrofit2.Call<UserResult> call, retrofit2.Response<UserResult> response) {
                    UserResult responseBody = response.body();
                    if (response != null && responseBody != null) {
                        if (responseBody.isSuccess()) {
                            saveUserData(responseBody);
                        } else {

                            hideProgress();
                            // Only code 17 leads to MobileNumberActivity. finish() is not called,
                            // so this activity stays underneath.
                            if(responseBody.getResponseCode() == 17) {

                                Intent intent = new Intent(SignUpActivity.this, MobileNumberActivity.class);
                                intent.putExtra("facebook_user_info", facebookUser);
                                startActivity(intent);
                            }else {
                                String msg = responseBody.getMessage();
                                DialogUtils.showAlertDialog(SignUpActivity.this, null, msg, getString(R.string.ok), null, null);
                            }
                        }
                    } else {
                        hideProgress();
                        DialogUtils.showAlertDialog(SignUpActivity.this, null, response.message(), getString(R.string.ok), null, null);
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<UserResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    hideProgress();
                    DialogUtils.showAlertDialog(SignUpActivity.this, null, t.getMessage(), getString(R.string.ok), null, null);
                }
            });
        }
    }

    /**
     * Copies the server user, its driving license and its vehicle into preferences, then calls
     * login(true). Ids, car type and make year use putInt, while vehicle capacity is turned into a
     * string with + "".
     */
    void saveUserData(UserResult user) {
        SharedPreferencesHelper prefs= BoteApp.getInstance().getPrefs();
        // "is_login" is set before the profile fields are written, and the method ends by calling
        // login() with the Facebook email and token.
        prefs.putBoolean("is_login", true);

        InnerUser data = user.getData();
        prefs.putString("user_profile_pic", data.getProfilePic());
        prefs.putString("first_name", data.getFirstName());
        prefs.putString("last_name", data.getLastName());
        prefs.putString("email", data.getEmail());
        prefs.putInt("user_id", data.getId());
        prefs.putString("average_rating", data.getAverageRating());
        prefs.putString("contact_number", data.getContactNumber());
        prefs.putString("user_gender", data.getGender());
        prefs.putString("user_nationality", data.getNationality());
        prefs.putString("user_city", data.getCity());
        prefs.putString("user_state", data.getState());
        prefs.putString("user_id_card_image", data.getIdCard());
        prefs.putString("user_id_card_number", data.getIdCardNumber());
        prefs.putString("user_id_card_expiry_date", data.getIdCardExpiryDate());
        prefs.putString("user_dob", data.getDob());
        prefs.putBoolean("is_password", data.isPass());

        InnerDrivingLicense license= data.getDrivingLicense();
        prefs.putInt("license_id", license.getId());
        prefs.putString("license_image", license.getDrivingLicenceImage());
        prefs.putString("license_name", license.getFullName());
        prefs.putString("license_number", license.getLicenceNumber());
        prefs.putString("license_expiry_date", license.getExpirationDate());

        InnerVehicle vehicle= data.getVehicle();
        prefs.putInt("vehicle_id", vehicle.getId());
        prefs.putString("vehicle_model", vehicle.getModel());
        prefs.putString("vehicle_brand_name", vehicle.getBrandName());
        prefs.putString("vehicle_plate_number", vehicle.getPlateNumber());
        prefs.putString("vehicle_capacity", vehicle.getCapacity() + "");
        prefs.putString("vehicle_front_image", vehicle.getFrontImage());
        prefs.putString("vehicle_full_image", vehicle.getFullImage());
        prefs.putString("vehicle_back_image", vehicle.getBackImage());
        prefs.putString("vehicle_side_image", vehicle.getSideImage());
        prefs.putInt("vehicle_car_type_id", vehicle.getCarTypeId());
        prefs.putInt("vehicle_make_year", vehicle.getMakeYear());

        login(true);
    }

    /**
     * Hides the error only when the edited field is non-empty and the message shown is the one
     * that field's own check produces, so edits do not hide an unrelated error. It uses INVISIBLE,
     * which keeps the layout space, while signUp uses GONE.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable e) {

            if(e.toString().trim().length()!=0) {
                // Only alert_mobile_number is cleared here; a length error stays until the next
                // validation.
                if(phoneField.getText() == e) {
                    if(errorMessage.getText().equals(getString(R.string.alert_mobile_number))) {
                        errorMessage.setVisibility(View.INVISIBLE);
                    }
                }
                else if(emailField.getText() == e) {
                    if(errorMessage.getText().equals(getString(R.string.alert_email_address))) {
                        errorMessage.setVisibility(View.INVISIBLE);
                    }else if(DialogUtils.isValidEmail(emailField) && errorMessage.getText().equals(getString(R.string.alert_valid_email))) {
                        errorMessage.setVisibility(View.INVISIBLE);
                    }
                }
                else if(passwordField.getText() == e) {
                    if(errorMessage.getText().equals(getString(R.string.alert_password))) {
                        errorMessage.setVisibility(View.INVISIBLE);
                    }
                }
                else if(confirmPasswordField.getText() == e) {
                    // The mismatch error clears only on edits to the confirmation field and only
                    // once both trimmed passwords are equal.
                    if(errorMessage.getText().equals(getString(R.string.alert_confirm_password_not_match)) && passwordField.getText().toString().trim().equals(confirmPasswordField.getText().toString().trim())) {
                        errorMessage.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    };
}
