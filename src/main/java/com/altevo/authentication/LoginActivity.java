/*
 * Signs a user in with e-mail and password or with Facebook, then opens a server session. The
 * e-mail path runs onClick, getValidationError and login; the Facebook path runs onClick, either
 * an existing access token or the Facebook LoginManager, then fetchFacebookProfile and
 * loginWithFacebook. A successful server reply goes to onLoginSuccess, which caches the profile in
 * shared preferences and calls authenticate. Response code 12 calls authenticate directly.
 * authenticate posts the credentials to springSecurityCheck, stores the returned Set-Cookie header
 * and moves on to VerifyOTPActivity or StartActivity. The facebookUser field carries the Facebook
 * profile between these steps, and the e-mail saved in preferences is what authenticate sends as
 * the user name.
 */
package com.altevo.authentication;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevo.BaseActivity;
import com.altevo.BoteApp;
import com.altevo.StartActivity;
import com.altevo.listener.FinishListener;
import com.altevo.home.HomeActivity;
import com.altevo.network.ApiClient;
import com.altevo.network.result.FacebookUserBean;
import com.altevo.network.result.InnerDrivingLicense;
import com.altevo.network.result.InnerUser;
import com.altevo.network.result.InnerVehicle;
import com.altevo.network.result.UserResult;
import com.altevo.panama.R;
import com.altevo.settings.HTMLContentActivity;
import com.altevo.utils.AppLog;
import com.altevo.utils.DialogUtils;
import com.altevo.utils.NoUnderlineSpan;
import com.altevo.utils.SharedPreferencesHelper;
import com.altevo.utils.StyledTypefaceSpan;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for all five buttons, and its onStoragePermissionGranted resumes
 * Facebook sign-in once setStorageListener(this) has registered it in onCreate.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, FinishListener {
    private ImageView backButton, forgotPasswordButton;
    private EditText emailField, passwordField;
    private TextView signInButton, signUpButton, facebookLoginButton, footerText;
    private SharedPreferencesHelper preferences;
    /**
     * Receives Facebook login results through onActivityResult and passes them to the callback set
     * up in registerFacebookCallback.
     */
    private CallbackManager callbackManager;
    /**
     * Only onActivityResult checks this code: a RESULT_OK reply with the fb_login extra restarts
     * Facebook sign-in.
     */
    private final int LOGIN_REQUEST_CODE = 102;

    /**
     * Order matters here: preferences must be read before initViews, which uses them for the
     * language, and callbackManager must exist before any onActivityResult, which calls it without
     * a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        preferences = BoteApp.getInstance().getPrefs();
        // The is_login flag is written by onLoginSuccess, so a user who is already signed in goes
        // straight to HomeActivity and this screen finishes.
        if (preferences.getBoolean("is_login")) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }

        initViews();
        registerFacebookCallback();
        setStorageListener(this);
    }

    void initViews() {
        signInButton = (TextView) findViewById(R.id.tvSignIn);
        signUpButton = (TextView) findViewById(R.id.tvSignUp);
        facebookLoginButton = (TextView) findViewById(R.id.tvLoginFB);
        backButton = (ImageView) findViewById(R.id.ivBack);
        footerText = (TextView) findViewById(R.id.tvFooter);
        forgotPasswordButton = (ImageView) findViewById(R.id.ivForgotPassword);

        signInButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);
        facebookLoginButton.setOnClickListener(this);

        emailField = (EditText) findViewById(R.id.edEmail);
        passwordField = (EditText) findViewById(R.id.edPassword);

        // Only the exact code "en" counts as English, and every other language code uses the
        // second set of span offsets.
        boolean isEnglish = preferences.getString("language_code").equals("en");

        // The terms link sits at a different character range of the footer text per language
        Typeface titleTypeface = Typeface.createFromAsset(getAssets(), String.format("fonts/%s.otf", getString(R.string.font_bold)));
        // Both ranges must fit within the footer string, or setSpan throws
        // IndexOutOfBoundsException. With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at the end of a
        // range joins the span and text inserted at its start does not.
        SpannableStringBuilder SS = new SpannableStringBuilder(footerText.getText().toString());
        if (isEnglish) {
            // The bold typeface in the theme colour and the 1.1x size span cover the same range,
            // so the terms words stand out as a single block.
            SS.setSpan(new StyledTypefaceSpan("", titleTypeface, ContextCompat.getColor(this, R.color.colorAppTheme)), 42, 60, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            SS.setSpan(new RelativeSizeSpan(1.1f), 42, 60, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            SS.setSpan(new StyledTypefaceSpan("", titleTypeface, ContextCompat.getColor(this, R.color.colorAppTheme)), 58, 80, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            SS.setSpan(new RelativeSizeSpan(1.1f), 58, 80, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        // Overriding onClick makes the styled range tappable. A tap opens HTMLContentActivity with
        // the terms title and page_id "2".
        NoUnderlineSpan ul = new NoUnderlineSpan() {
            @Override
            public void onClick(View widget) {
                Intent webIntent = new Intent(LoginActivity.this, HTMLContentActivity.class);
                webIntent.putExtra("title", getString(R.string.menu_terms_conditions));
                webIntent.putExtra("page_id", "2");
                startActivity(webIntent);
            }
        };

        // The clickable span repeats the styling offsets so that the tappable area matches the
        // highlighted words. Changing one language's range means editing both places.
        if (!isEnglish) {
            SS.setSpan(ul, 58, 80, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            SS.setSpan(ul, 42, 60, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        }
        // Without LinkMovementMethod, the TextView never passes taps to the span's onClick.
        footerText.setMovementMethod(LinkMovementMethod.getInstance());
        footerText.setText(SS);

        if (BoteApp.debugMode) {
            emailField.setText("tester@mail.example");
            passwordField.setText("password");

        }
    }

    /**
     * Buttons are matched by identity against the fields set in initViews. onActivityResult and
     * onStoragePermissionGranted also call this method with facebookLoginButton to restart
     * Facebook sign-in.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(signInButton)) {
            // An empty string means every check passed, and only then is the network call made.
            String error = getValidationError();
            if (!TextUtils.isEmpty(error)) {
                DialogUtils.showAlertDialog(this, null, error, getString(R.string.ok), null, null);
            } else {
                login();
            }
        } else if (v.equals(signUpButton)) {
            startActivity(new Intent(this, SignUpActivity.class));
        } else if (v.equals(backButton)) {
            finish();
        } else if (v.equals(forgotPasswordButton)) {
            startActivity(new Intent(this, ForgotPasswordActivity.class));
        } else if (v.equals(facebookLoginButton)) {
            // When requestStoragePermission returns true nothing more happens here, and
            // onStoragePermissionGranted later re-enters this branch.
            if (!requestStoragePermission()) {
                if (!DialogUtils.isNetworkUnavailable(this)) {
                    // This progress indicator stays up until a Facebook callback,
                    // fetchFacebookProfile or the server reply hides it.
                    showProgress(getString(R.string.progress_msg_signin));
                    // A current token that already holds both permissions skips the Facebook
                    // dialog. Otherwise the permissions are requested, and the result comes back
                    // through onActivityResult to the callback in registerFacebookCallback.
                    if (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().contains("public_profile") && AccessToken.getCurrentAccessToken().getPermissions().contains("email")) {
                        fetchFacebookProfile();
                    } else {
                        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
                    }
                }
            }
        }
    }

    /**
     * Checks run in order and the first failure wins; for example, an empty e-mail gives
     * alert_email_address even when the password is also empty. Values are trimmed first, so
     * spaces alone count as empty, and the password's length is not checked.
     */
    public String getValidationError() {
        String errorMessage = "";
        if (TextUtils.isEmpty(emailField.getText().toString().trim()))
            errorMessage = getString(R.string.alert_email_address);
        else if (!DialogUtils.isValidEmail(emailField))
            errorMessage = getString(R.string.alert_valid_email);
        else if (TextUtils.isEmpty(passwordField.getText().toString().trim()))
            errorMessage = getString(R.string.alert_password);

        return errorMessage;
    }

    /**
     * Skips the request entirely when DialogUtils.isNetworkUnavailable returns true. The trimmed
     * password sent here is read again from the field by authenticate on the code-12 path.
     */
    void login() {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_signin));

            final SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
            Map<String, String> parameters = new HashMap<>();
            parameters.put("email", emailField.getText().toString().trim());
            parameters.put("password", passwordField.getText().toString().trim());
            parameters.put("platform", "A");
            parameters.put("deviceId", DialogUtils.getDeviceId(this));
            parameters.put("notificationToken", prefs.getString("device_token"));
            parameters.put("lang", prefs.getString("language_code"));
            ApiClient.getService(this).login(parameters).enqueue(new Callback<UserResult>() {
                @Override
                public void onResponse(Call<UserResult> call, Response<UserResult> response) {
                    UserResult userRes = response.body();
                    if ((response != null) && (userRes != null)) {
                        // Progress stays visible on success, because onLoginSuccess ends in
                        // authenticate, whose reply hides it.
                        if (userRes.isSuccess()) {
                            onLoginSuccess(userRes, false);
                        } else {
                            hideProgress();
                            // For response code 12 the typed e-mail is saved first, because
                            // authenticate reads the user name only from preferences. The country
                            // code and contact number come from the reply data, and
                            // authenticate(false, false) then leads to VerifyOTPActivity.
                            if (userRes.getResponseCode() == 12) {
                                prefs.putString("email", emailField.getText().toString().trim());
                                prefs.putString("country_code", userRes.getData().getCountryCode());
                                prefs.putString("contact_number", userRes.getData().getContactNumber());
                                authenticate(false, false);
                            } else {
                                // Any other unsuccessful code shows the server's own message.
                                String message = userRes.getMessage();
                                DialogUtils.showAlertDialog(LoginActivity.this, null, message, getString(R.string.ok), null, null);
                            }
                        }
                    } else {
                        // A reply without a parsable body shows the HTTP status message instead.
                        hideProgress();
                        DialogUtils.showAlertDialog(LoginActivity.this, null, response.message(), getString(R.string.ok), null, null);
                    }
                }

                // Transport failures, such as no connection or a timeout, show the throwable's
                // message.
                @Override
                public void onFailure(Call<UserResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    hideProgress();
                    String message = t.getMessage();
                    DialogUtils.showAlertDialog(LoginActivity.this, null, message, getString(R.string.ok), null, null);
                }
            });
        }
    }

    /**
     * isUserAlreadyRegistered picks the next screen, and isLoginByFacebook picks the password
     * source: the typed password, or the Facebook access token in facebookUser, which
     * fetchFacebookProfile must have filled first. The user name is always the e-mail in
     * preferences, so every caller stores it before calling.
     */
    void authenticate(final boolean isUserAlreadyRegistered, final boolean isLoginByFacebook) {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_signup));

            Map<String, String> parameters = new HashMap<>();
            final SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
            parameters.put("j_username", prefs.getString("email"));
            if (!isLoginByFacebook) {
                parameters.put("j_password", passwordField.getText().toString().trim());
            } else {
                parameters.put("j_password", facebookUser.getAccessToken());
            }

            AppLog.logDebugAlways("User Name: j_password value " + prefs.getString("email"));
            ApiClient.getUnversionedService(this).springSecurityCheck(parameters).enqueue(new Callback<Void>() {

                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    hideProgress();
                    // OkHttp's Headers.get returns the last value for a name, so if several
                    // Set-Cookie headers arrive only the last one is kept.
                    String sessionCookie = response.headers().get("Set-Cookie");
                    // The 401 check comes before the cookie check, so a 401 reply that also sets a
                    // cookie still counts as a failure.
                    if (response.code() == 401) {
                        DialogUtils.showAlertDialog(LoginActivity.this, null, "Something went wrong", getString(R.string.ok), null, null);
                    } else if (sessionCookie != null) {
                        // The cookie is stored as app_cookie. For example, the code-12 paths call
                        // authenticate(false, …) and reach VerifyOTPActivity with is_request_code
                        // true, while onLoginSuccess calls authenticate(true, …) and reaches
                        // StartActivity with CLEAR_TOP.
                        BoteApp.getInstance().getPrefs().putString("app_cookie", sessionCookie);
                        if (!isUserAlreadyRegistered) {
                            Intent intent = new Intent(LoginActivity.this, VerifyOTPActivity.class);
                            intent.putExtra("is_request_code", true);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(LoginActivity.this, StartActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        // Finishing in both branches means that pressing back on the next screen
                        // does not return to this login form.
                        finish();
                    } else {
                        // Any reply that is neither a 401 nor carries a cookie is reported as bad
                        // credentials.
                        DialogUtils.showAlertDialog(LoginActivity.this, null, "Invalid username or password.", getString(R.string.ok), null, null);
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    hideProgress();
                    String message = t.getMessage();
                    DialogUtils.showAlertDialog(LoginActivity.this, null, message, getString(R.string.ok), null, null);
                }
            });
        }
    }

    /**
     * Shared state: fetchFacebookProfile fills it, loginWithFacebook and authenticate read its
     * token and e-mail, and it is passed whole to MobileNumberActivity on code 17.
     */
    private FacebookUserBean facebookUser = new FacebookUserBean();

    /**
     * Must run before any Facebook login result arrives. onCreate calls it once, and each
     * LoginManager call here and in onClick delivers its result to this callback.
     */
    void registerFacebookCallback() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AppLog.logVerbose("getAccessToken " + loginResult.getAccessToken());
                // Permissions are checked again because the user can decline e-mail in the dialog.
                // In that case the request is made again rather than going on without it.
                if (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().contains("public_profile") && AccessToken.getCurrentAccessToken().getPermissions().contains("email")) {
                    fetchFacebookProfile();
                } else {
                    LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("email", "public_profile"));
                }
            }

            @Override
            public void onCancel() {
                // Hides the progress indicator that onClick showed before the dialog opened.
                hideProgress();
                DialogUtils.showAlertDialog(LoginActivity.this, "", "You have cancelled Facebook Dialog.", getString(R.string.ok), "", null);
            }

            @Override
            public void onError(FacebookException exception) {
                AppLog.logDebugAlways("getMessage " + exception.getMessage());
                hideProgress();
                DialogUtils.showAlertDialog(LoginActivity.this, "", exception.getMessage(), getString(R.string.ok), "", null);
                exception.printStackTrace();
            }
        });
    }

    /**
     * The profile request runs only when DialogUtils.isNetworkUnavailable returns false. It uses
     * the current access token and sends the result through the callback, which ends in
     * loginWithFacebook or an error dialog.
     */
    public void fetchFacebookProfile() {
        if (!DialogUtils.isNetworkUnavailable(LoginActivity.this)) {
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject me, GraphResponse response) {
                    AppLog.logVerbose("Response " + response);
                    // A failed request has no profile, only an error.
                    if (me == null) {
                        hideProgress();
                        DialogUtils.showAlertDialog(LoginActivity.this, "", response.getError().getErrorMessage(), getString(R.string.ok), "", null);
                        return;
                    }
                    // Every field starts as null, so optional keys that are missing from the
                    // profile reach facebookUser as null.
                    String fbUserId = null, email = null, gender = null, name = null, firstName = null, lastName = null, country = null, profilePicUrl = null, birthday = null, fbToken = null;
                    try {
                        // The token is taken from the current AccessToken, not from the Graph
                        // reply, and is later sent both to loginWithFacebook and as the password
                        // in authenticate.
                        fbToken = AccessToken.getCurrentAccessToken().getToken();
                        fbUserId = me.getString("id");
                        if (me.has("email")) {
                            email = me.getString("email");
                        } else {
                            // Accounts without a shared e-mail get an address derived from their id
                            email = fbUserId + "@mail.example";
                        }
                        // JSONObject.getString throws when a key is missing, so gender, name,
                        // first_name and last_name are required here. If any is absent, the catch
                        // below skips loginWithFacebook and shows the error.
                        gender = me.getString("gender");
                        name = me.getString("name");
                        firstName = me.getString("first_name");
                        lastName = me.getString("last_name");
                        if (me.has("location")) {
                            // A missing name inside location also throws JSONException and ends in
                            // the catch below.
                            String location = me.getJSONObject("location").getString("name");
                            String[] locParts = location.split(",");
                            // The country is the last comma-separated part, trimmed. For example,
                            // "Lyon, France" gives "France", and a value without a comma is kept
                            // whole.
                            country = locParts[locParts.length - 1].trim();
                        }
                        if (me.has("picture")) {
                            // The URL sits two levels deep, at picture.data.url, in the shape
                            // produced by the picture field requested below.
                            profilePicUrl = me.getJSONObject("picture").getJSONObject("data").getString("url");
                        }
                        if (me.has("birthday")) {
                            birthday = me.getString("birthday");
                        }

                        AppLog.logVerbose("profilePicUrl " + profilePicUrl);
                        AppLog.logVerbose("countryName " + country);
                        AppLog.logVerbose("name " + name);
                        AppLog.logVerbose("gender " + gender);
                        AppLog.logVerbose("email " + email);
                        AppLog.logVerbose("fbUserId " + fbUserId);
                        AppLog.logVerbose("birthday " + birthday);

                        // facebookUser is filled before loginWithFacebook runs, because that call
                        // and authenticate read the token from it.
                        facebookUser.setAccessToken(fbToken);
                        facebookUser.setId(fbUserId);
                        facebookUser.setEmail(email);
                        facebookUser.setGender(gender);
                        facebookUser.setCountry(country);
                        facebookUser.setPictureUrl(profilePicUrl);
                        facebookUser.setName(name);
                        facebookUser.setBirthday(birthday);
                        facebookUser.setFirstName(firstName);
                        facebookUser.setLastName(lastName);
                        loginWithFacebook();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideProgress();
                        DialogUtils.showAlertDialog(LoginActivity.this, "", e.getMessage(), getString(R.string.ok), "", null);
                    }
                }
            });
            Bundle parameters = new Bundle();
            // The callback can only read fields listed here. It uses id, email, gender, name,
            // first_name, last_name, location, picture and birthday, and picture.width(500) sets
            // the requested image width.
            parameters.putString("fields", "id,name,first_name,last_name,gender,updated_time,birthday,link,email,cover,picture.width(500),location");
            request.setParameters(parameters);
            // Runs off the main thread, and its callback then carries on with the flow.
            request.executeAsync();
        }
    }

    /**
     * The result is passed to callbackManager before LOGIN_REQUEST_CODE is checked, so Facebook
     * results reach registerFacebookCallback whatever their request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LOGIN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    if (extras.containsKey("fb_login")) {
                        onClick(facebookLoginButton);
                    }
                }
            }
        }
    }

    /**
     * Called once storage permission is granted. It repeats the Facebook button tap that
     * requestStoragePermission stopped.
     */
    @Override
    public void onStoragePermissionGranted() {
        AppLog.logVerbose("Login onStoragePermissionGranted");
        onClick(facebookLoginButton);
    }

    /**
     * Sends only the Facebook access token with the device id, push token and language, and the
     * server identifies the user from the token.
     */
    void loginWithFacebook() {
        if (!DialogUtils.isNetworkUnavailable(this)) {
            showProgress(getString(R.string.progress_msg_signin));

            final SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
            Map<String, String> parameters = new HashMap<>();
            parameters.put("accessToken", facebookUser.getAccessToken());
            parameters.put("deviceId", DialogUtils.getDeviceId(this));
            parameters.put("notificationToken", prefs.getString("device_token"));
            parameters.put("lang", prefs.getString("language_code"));
            ApiClient.getService(this).loginWithFacebook(parameters).enqueue(new Callback<UserResult>() {
                @Override
                public void onResponse(Call<UserResult> call, Response<UserResult> response) {
                    UserResult userRes = response.body();
                    if ((response != null) && (userRes != null)) {
                        if (userRes.isSuccess()) {
                            // true marks the Facebook path, so authenticate later sends the access
                            // token as the password.
                            onLoginSuccess(userRes, true);
                        } else {
                            hideProgress();
                            // For response code 17 the profile e-mail is saved and
                            // MobileNumberActivity opens with the whole facebookUser. This screen
                            // stays open, and progress has already been hidden.
                            if (userRes.getResponseCode() == 17) {
                                prefs.putString("email", facebookUser.getEmail());
                                Intent intent = new Intent(LoginActivity.this, MobileNumberActivity.class);
                                intent.putExtra("facebook_user_info", facebookUser);
                                startActivity(intent);
                            } else if (userRes.getResponseCode() == 12) {
                                prefs.putString("email", facebookUser.getEmail());
                                prefs.putString("country_code", userRes.getData().getCountryCode());
                                prefs.putString("contact_number", userRes.getData().getContactNumber());
                                authenticate(false, true);
                            } else {
                                String message = userRes.getMessage();
                                DialogUtils.showAlertDialog(LoginActivity.this, null, message, getString(R.string.ok), null, null);
                            }
                        }
                    } else {
                        hideProgress();
                        DialogUtils.showAlertDialog(LoginActivity.this, null, response.message(), getString(R.string.ok), null, null);
                    }
                }

                @Override
                public void onFailure(Call<UserResult> call, Throwable t) {
                    AppLog.logVerbose("onFailure " + t.getMessage());
                    hideProgress();
                    String message = t.getMessage();
                    DialogUtils.showAlertDialog(LoginActivity.this, null, message, getString(R.string.ok), null, null);
                }
            });
        }
    }

    /**
     * Copies the user, driving licence and vehicle details from the reply into preferences, then
     * opens the session. is_login is set first, and onCreate checks it on later launches.
     */
    void onLoginSuccess(UserResult userRes, boolean isFacebook) {
        SharedPreferencesHelper prefs = BoteApp.getInstance().getPrefs();
        prefs.putBoolean("is_login", true);
        InnerUser user = userRes.getData();
        prefs.putString("user_profile_pic", user.getProfilePic());
        prefs.putString("first_name", user.getFirstName());
        prefs.putString("last_name", user.getLastName());
        prefs.putString("email", user.getEmail());
        prefs.putInt("user_id", user.getId());
        prefs.putString("average_rating", user.getAverageRating());
        prefs.putString("contact_number", user.getContactNumber());
        prefs.putString("user_gender", user.getGender());
        prefs.putString("user_nationality", user.getNationality());
        prefs.putString("user_city", user.getCity());
        prefs.putString("user_state", user.getState());
        prefs.putString("user_id_card_image", user.getIdCard());
        prefs.putString("user_id_card_number", user.getIdCardNumber());
        prefs.putString("user_id_card_expiry_date", user.getIdCardExpiryDate());
        prefs.putString("user_dob", user.getDob());
        // isPass is stored as is_password, separate from the login state.
        prefs.putBoolean("is_password", user.isPass());

        AppLog.logDebugAlways("PREF_USER_PROFILE_PIC " + prefs.getString("user_profile_pic"));

        InnerDrivingLicense drivingLicense = user.getDrivingLicense();
        // Licence keys are written only when the reply includes a licence. Otherwise this method
        // leaves them untouched.
        if (drivingLicense != null) {
            prefs.putInt("license_id", drivingLicense.getId());
            prefs.putString("license_image", drivingLicense.getDrivingLicenceImage());
            prefs.putString("license_name", drivingLicense.getFullName());
            prefs.putString("license_number", drivingLicense.getLicenceNumber());
            prefs.putString("license_expiry_date", drivingLicense.getExpirationDate());
        }

        InnerVehicle vehicle = user.getVehicle();
        if (vehicle != null) {
            prefs.putInt("vehicle_id", vehicle.getId());
            prefs.putString("vehicle_model", vehicle.getModel());
            prefs.putString("vehicle_brand_name", vehicle.getBrandName());
            prefs.putString("vehicle_plate_number", vehicle.getPlateNumber());
            // Capacity is stored as text by string concatenation; for example, 4 becomes "4".
            prefs.putString("vehicle_capacity", vehicle.getCapacity() + "");
            prefs.putString("vehicle_front_image", vehicle.getFrontImage());
            prefs.putString("vehicle_full_image", vehicle.getFullImage());
            prefs.putString("vehicle_back_image", vehicle.getBackImage());
            prefs.putString("vehicle_side_image", vehicle.getSideImage());
            prefs.putInt("vehicle_car_type_id", vehicle.getCarTypeId());
            prefs.putInt("vehicle_make_year", vehicle.getMakeYear());
        }

        // true marks an already-registered user, so a cookie in the reply leads to StartActivity
        // rather than OTP verification.
        authenticate(true, isFacebook);
    }
}
